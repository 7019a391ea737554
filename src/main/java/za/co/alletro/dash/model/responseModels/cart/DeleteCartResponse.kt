/*
 * Holds a status and message for a cart deletion, both starting empty.
 */
package za.co.alletro.dash.model.responseModels.cart

open class DeleteCartResponse {
    var status: String = ""
    var message: String = ""
}
