/*
 * Login reply holder whose details starts as a fresh UserModel rather than null.
 */
package za.co.alletro.dash.model.responseModels.profile

class LoginResponse {

    var status: String = ""
    var message: String = ""
    var details: UserModel = UserModel()
}
