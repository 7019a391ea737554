/*
 * Update reply holder carrying only status and message strings, both empty by default.
 */
package za.co.alletro.dash.model.responseModels.profile

open class UpdateProfileResponse {

    var status: String = ""
    var message: String = ""
}
