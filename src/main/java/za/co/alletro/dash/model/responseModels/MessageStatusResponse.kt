/*
 * Holds only a message and a status string, each defaulting to empty.
 */
package za.co.alletro.dash.model.responseModels

open class MessageStatusResponse {
    var message:String = ""
    var status:String = ""
}
