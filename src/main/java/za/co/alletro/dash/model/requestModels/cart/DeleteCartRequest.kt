/*
 * Identifies a cart by an Int cartID and a type string, which default to zero and empty.
 */
package za.co.alletro.dash.model.requestModels.cart

open class DeleteCartRequest {

    var cartID: Int = 0

    var type: String = ""

}
