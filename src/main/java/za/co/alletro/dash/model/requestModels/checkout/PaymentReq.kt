/*
 * Holds an order ID and an order amount; the amount is a Double, inferred from 0.0.
 */
package za.co.alletro.dash.model.requestModels.checkout

open class PaymentReq {
    var orderID: String = ""
    var orderAmount = 0.0
}
