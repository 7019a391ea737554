/*
 * Holds booking IDs in a mutable list that starts empty rather than null.
 */
package za.co.alletro.dash.model.responseModels.cart

open class BookSlotResponse {
    var bookingID = mutableListOf<Int>()
}
