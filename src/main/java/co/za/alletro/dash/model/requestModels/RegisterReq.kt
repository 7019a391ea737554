/*
 * Collects registration data (names, email, password, phones, referral codes, device and address
 * details) as mutable strings, each empty until a caller sets it.
 */
package co.za.alletro.dash.model.requestModels

open class RegisterReq {
    var altEmail:String=""
    var altPhone:String=""
    var device_app_version: String = ""
    var device_id:String =""
    var device_name:String =""
    var device_os:String =""
    var device_token:String =""
    var email:String=""
    var facebook_id:String =""
    var firstName:String=""
    var google_id:String =""
    var ip_address:String=""
    var lat:String=""
    var long:String=""
    var password:String=""
    var phone:String=""
    /**
     * Both reffrer_code and ref_code exist; they are separate fields with no link between them in
     * this class.
     */
    var reffrer_code:String=""
    var surname:String=""
    var user_agent:String=""
    var address1: String= ""
    var address2: String = ""
    var suburb : String = ""
    var city: String = ""
    var state: String = ""
    var country: String = ""
    var postcode : String = ""
    var ref_code: String = ""
}
