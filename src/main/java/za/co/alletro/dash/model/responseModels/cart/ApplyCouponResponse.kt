/*
 * Reports a coupon result with new subtotal, discount and whether delivery becomes free.
 */
package za.co.alletro.dash.model.responseModels.cart

open class ApplyCouponResponse {
    var status: String = ""
    var message: String = ""
    var newSubTotal: Double = 0.0
    var discount: Double = 0.0
    var freeDelivery:Boolean = false
}
