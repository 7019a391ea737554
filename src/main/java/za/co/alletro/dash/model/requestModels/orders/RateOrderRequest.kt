/*
 * Holds an order ID with separate shopper, driver and overall ratings and comments, plus a tip.
 */
package za.co.alletro.dash.model.requestModels.orders

open class RateOrderRequest {
    var orderID: String = ""
    /**
     * Ratings default to 0, and no range is enforced here.
     */
    var shopperRating: Int = 0
    var shopperComment: String = ""
    var driverRating: Int = 0
    var driverComment: String = ""
    var overallRating: Int = 0
    var overallComment: String = ""
    var tip: Int = 0
}
