/*
 * Mutable address record; ids start at zero and text fields start empty, except streetNumber,
 * which starts null.
 */
package za.co.alletro.dash.model.responseModels.profile

open class UserAddress {

    var addressID: Int = 0
    var addressTypeID: Int = 0
    var streetNumber: String? = null
    var addressType: String = ""
    var company: String = ""
    var address1: String = ""
    var address2: String = ""
    var city: String = ""
    var state: String = ""
    var country: String = ""
    var postcode: String = ""
    var building: String = ""
    var latitude: String = ""
    var longitude: String = ""
    var suburb: String = ""
    /**
     * Kept as a String rather than a Boolean, empty by default.
     */
    var IsDefault: String = ""
    var mallID: String = ""

}
