/*
 * Mutable holder for one cart entry: product, quantity, type, substitute choice and quantity,
 * note, and owning IDs.
 */
package za.co.alletro.dash.model.requestModels.cart

open class AddToCartRequest {

    var cartID: String = ""

    var productID: String = ""

    var quantity: Int = 0

    var type: String = ""

    var substitute_productID: String = ""

    var substitute_option: String = ""

    var product_note: String = ""

    var substitute_productQty: Int = 0

    /**
     * mallID is an Int here, while storeID, cartID and customerID stay strings.
     */
    var mallID: Int = 0

    var storeID: String = ""


    var customerID: String = ""
}
