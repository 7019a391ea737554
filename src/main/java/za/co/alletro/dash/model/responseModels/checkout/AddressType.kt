/*
 * Holds an integer ID, zero by default, and a name string.
 */
package za.co.alletro.dash.model.responseModels.checkout

class AddressType {

    var ID : Int = 0
    var name : String = ""

}
