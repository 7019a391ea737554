/*
 * Mutable holder of the email, otp and newPassword strings, all empty by default.
 */
package za.co.alletro.dash.model.requestModels

open class ResetPasswordRequest {
    var email: String = ""

    var otp: String = ""

    var newPassword: String = ""
}
