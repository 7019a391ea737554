/*
 * Holds a chat user's ID, token and name, each defaulting to empty.
 */
package za.co.alletro.dash.model.responseModels.chat

class ChatUser {

    var userID : String = ""
    var token : String = ""
    var name : String = ""
}
