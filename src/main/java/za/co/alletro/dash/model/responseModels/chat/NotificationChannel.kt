/*
 * Holds an id and a type string, both of which default to empty.
 */
package za.co.alletro.dash.model.responseModels.chat

class NotificationChannel {

    var id : String  =""
    var type : String  =""

}
