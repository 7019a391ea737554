/*
 * Profile payload pairing an optional address with an optional list of UserModel entries.
 */
package za.co.alletro.dash.model.responseModels.profile

open class UserProfileResponse {

    var address: UserAddress? = null

    var profile: List<UserModel>? = null
}
