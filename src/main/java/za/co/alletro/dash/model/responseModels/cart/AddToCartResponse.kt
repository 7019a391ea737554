/*
 * Holds an add-to-cart status, message and an integer isAvailable value that starts at zero.
 */
package za.co.alletro.dash.model.responseModels.cart

open class AddToCartResponse {
    var status: String = ""
    var message: String = ""
    var isAvailable: Int = 0
}
