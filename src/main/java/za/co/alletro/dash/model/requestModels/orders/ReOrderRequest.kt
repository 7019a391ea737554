/*
 * Names an order together with a store ID and a mall ID, each an empty string by default.
 */
package za.co.alletro.dash.model.requestModels.orders

open class ReOrderRequest {
    var orderID: String = ""
    var storeID: String = ""
    var mallID: String = ""
}
