/*
 * Holds an order's full detail: money amounts, product lists, time window and delivery address,
 * defaulting to zero or empty.
 */
package za.co.alletro.dash.model.responseModels.orders

import za.co.alletro.dash.model.responseModels.Product

class OrderDetailsResponse {
    var deliveryCharge: Int = 0
    var discountAmount: Double = 0.0
    var netAmount: Double = 0.0
    /**
     * Both product lists start null, unlike every other field, so readers must null-check them.
     */
    var products: List<Product>? = null
    var productsList: List<Product>? = null
    var subTotal: Double = 0.0
    var ID = ""
    var date = ""
    var startTime = ""
    var endTime = ""
    var address1 = ""
    var address2 = ""
    var city = ""
    var postalCode = ""
}
