/*
 * Mutable user record mixing counters, nullable strings and a nested shipping address, each with a
 * default value.
 */
package za.co.alletro.dash.model.responseModels.profile

import co.za.alletro.dash.model.responseModels.ShippingAddressData

open class UserModel {

    var customerID: Int = 0
    var distance_saved: Double = 0.0
    var latitude: String? = null
    var longitude: String? = null
    var money_spent: Double = 0.0
    var user_agent: String? = null
    var fname: String = ""
    var sname: String = ""
    var email: String = ""
    var phone: String = ""
    var altPhone: String = ""
    var device_app_version: String = ""
    var time_saved: String = ""
    /**
     * Nullable yet defaults to an empty string, so both null and empty can occur.
     */
    var image_url: String? = ""
    var login_type: String = ""
    var lastLogin: String = ""
    var guide_status: String = ""
    var order_count: String = ""
    /**
     * Nullable, but starts as a new ShippingAddressData.
     */
    var shipping_address_data: ShippingAddressData? = ShippingAddressData()
    var session: String = ""
}
