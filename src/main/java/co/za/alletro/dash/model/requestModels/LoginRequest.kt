/*
 * Holds the fields of a login by email and password, also carrying facebook_id, google_id, device
 * and address details, as mutable strings that default to empty.
 */
package co.za.alletro.dash.model.requestModels

open class LoginRequest {
    var device_id:String =""
    var device_name:String=""
    var device_os:String=""
    var email:String=""
    /**
     * Named ip here, where the other request holders use ip_address.
     */
    var ip:String=""
    var password:String=""
    var session:String=""
    var user_agent:String=""
    var device_app_version:String=""
    var lat:String=""
    var long:String=""
    var facebook_id:String=""
    var google_id:String=""
    var device_token:String=""
    var address1: String= ""
    var address2: String = ""
    var suburb : String = ""
    var city: String = ""
    var state: String = ""
    var country: String = ""
    var postcode : String = ""
}
