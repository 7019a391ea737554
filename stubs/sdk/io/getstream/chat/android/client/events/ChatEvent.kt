// Stand-in for the Stream Chat Android SDK (client): the events the chat service sends about a
// channel.
package io.getstream.chat.android.client.events

import io.getstream.chat.android.client.models.Message
import io.getstream.chat.android.client.models.User
import java.util.Date

/**
 * createdAt is the local time this event object is built, whereas the SDK takes an event's time
 * from the server.
 */
sealed class ChatEvent(val type: String, val cid: String) {
    val createdAt: Date = Date()
}

class NotificationAddedToChannelEvent(cid: String, val user: User) : ChatEvent("notification.added_to_channel", cid)

class NewMessageEvent(cid: String, val user: User, val message: Message) : ChatEvent("message.new", cid)

class TypingStartEvent(cid: String, val user: User) : ChatEvent("typing.start", cid)

class TypingStopEvent(cid: String, val user: User) : ChatEvent("typing.stop", cid)

class MessageReadEvent(cid: String, val user: User) : ChatEvent("message.read", cid)

class UserStartWatchingEvent(cid: String, val user: User) : ChatEvent("user.watching.start", cid)

class UserStopWatchingEvent(cid: String, val user: User) : ChatEvent("user.watching.stop", cid)
