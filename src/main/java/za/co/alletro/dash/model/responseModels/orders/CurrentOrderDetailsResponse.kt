/*
 * Wraps a nullable OrderDetailsResponse with status and message strings.
 */
package za.co.alletro.dash.model.responseModels.orders

class CurrentOrderDetailsResponse {
    var details : OrderDetailsResponse ?= null
    var status : String= ""
    var message : String = ""
}
