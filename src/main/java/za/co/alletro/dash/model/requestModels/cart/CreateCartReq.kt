/*
 * Mutable holder for the type, name and mallID strings, all empty at first.
 */
package za.co.alletro.dash.model.requestModels.cart

open class CreateCartReq {
    var type: String = ""

    var name: String = ""

    var mallID: String = ""
}
