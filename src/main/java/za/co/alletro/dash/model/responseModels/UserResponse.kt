/*
 * Holds a user's profile, contact, location and referral details as mutable properties, with every
 * string starting empty and both address objects starting null until assigned.
 */
package za.co.alletro.dash.model.responseModels

import co.za.alletro.dash.model.responseModels.BillingAddressData
import co.za.alletro.dash.model.responseModels.ShippingAddressData

open class UserResponse {
    var login_type: String = ""
    var billing_address_data: BillingAddressData? =null
    var shipping_address_data:ShippingAddressData? = null
    var email: String = ""
    var fname: String = ""
    var guide_status: String = ""
    var lastLogin: String = ""
    var latitude: String = ""
    var longitude: String = ""
    var money_spent: String = ""
    var order_count: String = ""
    var ownRefCode: String = ""
    var phone: String = ""
    var session: String = ""
    var sname: String = ""
    var usedRefCode: String = ""
    var user_agent: String = ""
    /**
     * Unlike the other strings, both image URLs are nullable, so readers must handle null as well
     * as an empty string.
     */
    var image_url: String? = ""
    var mobile_image_url: String? = ""
    var coupon_code = ""
    var textbefore=""
    var fbshare=""
    var ref_link =""

    var  time_saved=""
    var distance_saved=""
}
