/*
 * Groups a user's contact, device and referral fields with completed-order figures, all mutable
 * and defaulting to empty strings or zero.
 */
package za.co.alletro.dash.model.responseModels.checkout

class ContactDetail {


    var altEmail : String =""
    var altPhone : String =""
    var device_app_version : String =""
    var device_name : String =""
    var device_os : String =""
    var device_token : String =""
    var email : String =""
    var fname : String =""
    var guide_status : String =""
    var ownRefCode : String =""
    var phone : String =""
    var sname : String =""
    var usedRefCode : String =""

    var completedorderID : Int = 0
    var coupon_code : String =""
    var textbefore : String =""
    var fbshare : String =""
    var ref_link : String =""
    /**
     * distance_saved is the only nullable field here, so readers must treat null as well as an
     * empty string as no value.
     */
    var distance_saved: String? = ""
    var time_saved : String =""

}
