/*
 * Serializable wrapper around a nullable list of HomeModel entries under details.
 */
package za.co.alletro.dash.model.responseModels.home

import java.io.Serializable

class HomeResponse : Serializable {

    var details : List<HomeModel> ?= null


}
