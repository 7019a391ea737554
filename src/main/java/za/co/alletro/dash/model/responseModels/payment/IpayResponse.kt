/*
 * Holds a payment reply's status and details strings, both empty by default.
 */
package za.co.alletro.dash.model.responseModels.payment

open class IpayResponse {
    var status = ""
    var details = ""
}
