/*
 * Mutable holder pairing a checkout ID with an order ID, both empty strings until set.
 */
package za.co.alletro.dash.model.requestModels.checkout

open class NotifyReq {
    var checkoutID: String = ""
    var orderID: String = ""
}
