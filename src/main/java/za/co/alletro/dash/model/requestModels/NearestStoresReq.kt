/*
 * Holds lat and long as strings rather than numbers; both start empty.
 */
package za.co.alletro.dash.model.requestModels

open class NearestStoresReq {
    var lat: String = ""

    var long: String = ""
}
