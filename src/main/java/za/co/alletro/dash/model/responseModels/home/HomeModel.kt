/*
 * Serializable group of products with category, store and vendor IDs.
 */
package za.co.alletro.dash.model.responseModels.home

import java.io.Serializable
import za.co.alletro.dash.model.responseModels.Product

class HomeModel : Serializable {

    var ID : String =""
    var name : String =""
    var oldCategoryID : Int =0
    /**
     * The out projection lets a list of any Product subtype be assigned.
     */
    var products : List<out Product> ? = null
    var storeID : Int =0
    var requiredVendorID : Int? =0
}
