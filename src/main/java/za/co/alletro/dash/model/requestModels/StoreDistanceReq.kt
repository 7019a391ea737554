/*
 * Holds a cartID string with a Double distance and an Int duration, both of which start at zero.
 */
package za.co.alletro.dash.model.requestModels

open class StoreDistanceReq {
    var cartID: String = ""

    var distance: Double = 0.0

    var duration: Int = 0
}
