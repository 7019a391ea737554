package za.co.alletro.dash.model.responseModels.nearestMall

/**
 * The nearest mall: distance to it, driving duration, the IDs of its stores and its location.
 */
open class MallModel {
    /**
     * Numbers default to 0 when missing, so 0 can mean "unset".
     */
    var ID: Int = 0
    var distance: Double = 0.0
    var duration: Int = 0
    var storeIDs: List<Int>? = null
    var latitude: Double = 0.0
    var longitude: Double = 0.0
}
