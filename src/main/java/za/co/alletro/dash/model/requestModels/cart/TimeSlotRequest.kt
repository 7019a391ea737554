/*
 * Holds cartID, mallID, storeID and date, all as strings that default to empty.
 */
package za.co.alletro.dash.model.requestModels.cart

open class TimeSlotRequest {


    var cartID: String = ""

    var mallID: String = ""

    var storeID: String = ""

    var date: String = ""
}
