/*
 * Mutable holder for a delivery address, a contact's name and phone numbers, and instructions,
 * tied to a numeric booking ID; every text field starts as an empty string.
 */
package za.co.alletro.dash.model.requestModels.checkout

open class ShippingInfoRequest {
    var bookingID: Long = 0
    var line1: String = ""
    var line2: String = ""
    var city: String = ""
    var state: String = ""
    var country: String = ""
    var addressType: String = ""
    /**
     * Coordinates are kept as strings, so no numeric form or range is checked here.
     */
    var latitude: String = ""
    var longitude: String = ""
    var instructions: String = ""
    var fname: String = ""
    var lname: String = ""
    var phone: String = ""
    var altphone: String = ""
    var suburb: String = ""
    var postcode: String = ""
}
