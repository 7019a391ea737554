/*
 * Holds one nullable MallModel under details plus a message string.
 */
package za.co.alletro.dash.model.responseModels.nearestMall

class NearestMallResponse {

    var details : MallModel ?= null
    var message : String = ""
}
