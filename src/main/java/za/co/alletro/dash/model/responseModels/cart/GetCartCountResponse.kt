/*
 * Holds a status, message and an integer count that starts at zero.
 */
package za.co.alletro.dash.model.responseModels.cart

open class GetCartCountResponse {
    var status: String = ""
    var message: String = ""
    var count: Int = 0
}
