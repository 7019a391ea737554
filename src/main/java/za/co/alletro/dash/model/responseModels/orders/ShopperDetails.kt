/*
 * Holds a shopper's name and phone, both empty strings by default.
 */
package za.co.alletro.dash.model.responseModels.orders

open class ShopperDetails {
    var Name: String = ""
    var Phone: String = ""
}
