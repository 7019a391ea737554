/*
 * Mutable holder for one email string, which stays empty until a caller sets it.
 */
package za.co.alletro.dash.model.requestModels

open class ForgotPasswordRequest {
    var email: String = ""
}
