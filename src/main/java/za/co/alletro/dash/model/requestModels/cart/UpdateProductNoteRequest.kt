/*
 * Holds the productID, type and textnote strings, each empty until a caller sets it.
 */
package za.co.alletro.dash.model.requestModels.cart

open class UpdateProductNoteRequest {

    var productID: String = ""

    var type: String = ""

    var textnote: String = ""
}
