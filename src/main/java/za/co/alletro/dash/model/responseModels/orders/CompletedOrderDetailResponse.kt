/*
 * Wraps a nullable CompletedOrder with status and message strings.
 */
package za.co.alletro.dash.model.responseModels.orders

class CompletedOrderDetailResponse {
    var order : CompletedOrder ?=null
    var status : String = ""
    var message : String = ""
}
