/*
 * Holds a cart's totals, fees, coupon and alcohol-warning details and a product list that starts
 * null rather than empty.
 */
package za.co.alletro.dash.model.responseModels.cart

import za.co.alletro.dash.model.responseModels.Product

open class CartModel {
    var cartID: Int = 0
    var coupon_discount: Double = 0.0
    var deal_savings: Int = 0
    var coupon_code: String? = null

    /*
    for alcohol warning alerts
     * */
    var hasAlcoholItem: Boolean = false
    /**
     * Starts null and is set separately from hasAlcoholItem, so readers should check both.
     */
    var alcoholMessage: AlcoholMessage? = null

    var cart_total: Double = 0.0
    var delivery_fee: Double = 0.0
    var net_total: Double = 0.0
    var leave_at_my_door: String = ""
    var service_fee: Double = 0.0

    var products: MutableList<Product>? = null

}
