/*
 * Gathers login data tied to google_id, plus device and address details, as mutable strings that
 * all default to empty rather than null.
 */
package co.za.alletro.dash.model.requestModels

/**
 * Open and built with no arguments; set each field after construction.
 */
open class GoogleLoginReq {
    var device_app_version: String = ""
    var device_id:String =""
    var device_name:String =""
    var device_os:String =""
    var device_token:String =""
    var email:String=""
    var google_id:String=""
    var ip_address:String=""
    var lat:String=""
    var long:String=""
    var name:String=""
    var user_agent:String=""
    var address1: String= ""
    var address2: String = ""
    var suburb : String = ""
    var city: String = ""
    var state: String = ""
    var country: String = ""
    var postcode : String = ""
    var image_url : String = ""
}
