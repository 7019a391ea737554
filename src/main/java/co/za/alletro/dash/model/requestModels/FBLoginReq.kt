/*
 * Holds the data for a login keyed by facebook_id as mutable strings, each starting empty, so
 * callers fill only the fields they have.
 */
package co.za.alletro.dash.model.requestModels

open class FBLoginReq {
    var device_app_version: String = ""
    var device_id:String =""
    var device_name:String =""
    var device_os:String =""
    var device_token:String =""
    var email:String=""
    var facebook_id:String=""
    var ip_address:String=""
    /**
     * lat and long are strings, not numbers.
     */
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
