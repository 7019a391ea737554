/*
 * Wraps a status and message with cart details that start null.
 */
package za.co.alletro.dash.model.responseModels.cart

open class GetCartResponse {
    var status: String = ""
    var message: String = ""
    var details: CartModel? = null
}
