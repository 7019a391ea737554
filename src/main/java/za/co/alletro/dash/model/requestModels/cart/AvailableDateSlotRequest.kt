/*
 * cartID is nullable but starts as an empty string, while mallID is an Int that defaults to zero.
 */
package za.co.alletro.dash.model.requestModels.cart

open class AvailableDateSlotRequest {

    var cartID: String? = ""

    var mallID: Int = 0
}
