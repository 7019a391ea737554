/*
 * Holds an Int cartID, a Long timeslot, coordinate strings, and allowExpensiveSubs, which is typed
 * Int from its zero default.
 */
package za.co.alletro.dash.model.requestModels.cart

open class BookSlotReq {

    var cartID: Int = 0

    var timeslot: Long = 0

    var latitude: String = ""

    var longitude: String = ""

    var allowExpensiveSubs = 0


}
