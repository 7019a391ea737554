/*
 * Holds a timestamp, available time and delivery window strings, plus stream number, mall and mall
 * time lists that each start empty.
 */
package za.co.alletro.dash.model.responseModels.cart

open class TimeSlotResponse {
    var timestamp: Long = 0
    var stream_number = mutableListOf<Int>()
    var time_available: Double = 0.0
    var mall_time = mutableListOf<Double>()
    var mall = mutableListOf<Int>()
    var delivery_from: String = ""
    var delivery_to: String = ""
}
