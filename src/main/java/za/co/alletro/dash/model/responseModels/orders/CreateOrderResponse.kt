/*
 * Reports a created order's integer ID and amount with status and message.
 */
package za.co.alletro.dash.model.responseModels.orders

class CreateOrderResponse {
    var orderAmount : Double = 0.0
    var orderID : Int = 0
    var status : String= ""
    var message : String = ""
}
