/*
 * Pairs an order ID with a cancellation reason; both default to empty strings.
 */
package za.co.alletro.dash.model.requestModels.orders

open class CancelOrderRequest {
    var orderID: String = ""
    var cancelReason: String = ""
}
