/*
 * Carries a message and status string plus a nullable list of user addresses.
 */
package za.co.alletro.dash.model.responseModels

import za.co.alletro.dash.model.responseModels.profile.UserAddress

open class GetAddressesResponse {
    var message: String = ""
    var status: String = ""
    var details: List<UserAddress>? = null
}
