/*
 * Describes one date slot with raw and display dates, integer open and weekday values, and time
 * strings.
 */
package za.co.alletro.dash.model.responseModels.cart

open class AvailableDateSlotResponse {
    var date: String = ""
    var displayDate: String = ""
    var is_open: Int = 0
    var day_of_week: Int = 0
    var start_time: String = ""
    var end_time: String = ""
}
