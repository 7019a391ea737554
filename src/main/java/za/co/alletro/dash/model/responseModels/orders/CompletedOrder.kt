/*
 * Describes a finished order: a nullable list of detail breakdowns plus status, driver, shopper,
 * delivery window, date and location strings.
 */
package za.co.alletro.dash.model.responseModels.orders

class CompletedOrder {

        var orderDetails : List<CompletedOrderDetails>?= null
        var orderID : String = ""
        var status : String = ""
        var driver : String = ""
        var shopper : String = ""
        var deliveryFrom : String = ""
        var deliveryTo : String = ""
        var date : String = ""
        var deliveryDate : String = ""
        var deliveryLocation : String = ""

}
