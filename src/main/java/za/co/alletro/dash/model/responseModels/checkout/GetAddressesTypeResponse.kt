/*
 * Carries a nullable list of AddressType entries alongside message and status strings.
 */
package za.co.alletro.dash.model.responseModels.checkout

class GetAddressesTypeResponse {

    var details : List<AddressType>?=null
    var message : String = ""
    var status : String = ""

}
