/*
 * Holds one ordered product line: price, quantity, category IDs, image URL and name.
 */
package za.co.alletro.dash.model.responseModels.orders

open class OrderItem {
    var price: Double = 0.0
    var productID: Int = 0
    var quantity: Int = 0
    var categoryID: List<Int> = ArrayList()
    var imageURL: String = ""
    var name: String = ""
}
