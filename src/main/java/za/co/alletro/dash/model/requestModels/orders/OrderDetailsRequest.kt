/*
 * Holds only an order ID, empty by default; unlike the open request classes, it is final.
 */
package za.co.alletro.dash.model.requestModels.orders

class OrderDetailsRequest {
    var orderID: String = ""
}
