/*
 * Holds the customer, product, quantity and type; quantity defaults to zero and the strings to
 * empty.
 */
package za.co.alletro.dash.model.requestModels.cart

open class RemoveFromCartRequest {

    var customerID: String = ""

    var productID: String = ""

    var quantity: Int = 0

    var type: String = ""
}
