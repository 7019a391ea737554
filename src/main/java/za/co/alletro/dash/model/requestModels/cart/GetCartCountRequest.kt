/*
 * Holds only a type string, which stays empty until the caller sets it.
 */
package za.co.alletro.dash.model.requestModels.cart

open class GetCartCountRequest {

    var type: String = ""
}
