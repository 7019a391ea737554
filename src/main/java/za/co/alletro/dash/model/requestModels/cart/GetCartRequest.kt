/*
 * Holds the customerID and type strings, both empty until assigned.
 */
package za.co.alletro.dash.model.requestModels.cart

open class GetCartRequest {

    var customerID: String = ""

    var type: String = ""

}
