/*
 * Mutable profile reply holder; only details starts null, and every other field starts empty or
 * newly built.
 */
package za.co.alletro.dash.model.responseModels.profile

import za.co.alletro.dash.model.responseModels.checkout.ContactDetail

open class GetProfileResponse {

    /**
     * Callers must null-check before use.
     */
    var details: UserProfileResponse? = null

    var CustomerAddresses: List<UserAddress> = ArrayList()

    var contact_detail: ContactDetail = ContactDetail()

    var loyaltyCardNumber: String = ""
    var status: String = ""
    var message: String = ""
    var session: String = ""

}
