/*
 * Mutable holder for one coupon code, which is an empty string until set.
 */
package za.co.alletro.dash.model.requestModels

open class ApplyCouponRequest {
    var couponCode: String = ""
}
