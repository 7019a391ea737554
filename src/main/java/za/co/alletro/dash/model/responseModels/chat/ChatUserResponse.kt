/*
 * Wraps one ChatUser under details, which stays null until something assigns it.
 */
package za.co.alletro.dash.model.responseModels.chat

class ChatUserResponse {

    var details : ChatUser ?= null

}
