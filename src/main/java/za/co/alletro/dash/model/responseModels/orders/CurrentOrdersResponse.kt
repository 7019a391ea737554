/*
 * Carries a nullable list of Order entries with status and message strings.
 */
package za.co.alletro.dash.model.responseModels.orders

class CurrentOrdersResponse {
    var orders : List<Order>? = null
    var status : String= ""
    var message : String = ""
}
