// Stand-in for the Stream Chat Android SDK (client): the chat models handed to and from the service.
package io.getstream.chat.android.client.models

import java.util.Date

data class User(
    var id: String = "",
    var extraData: MutableMap<String, Any> = mutableMapOf(),
    var online: Boolean = false
)

data class Attachment(
    var imageUrl: String? = null,
    var type: String? = null
)

data class Message(
    var id: String = "",
    var cid: String = "",
    var text: String = "",
    var createdAt: Date? = null,
    var user: User = User(),
    var attachments: MutableList<Attachment> = mutableListOf(),
    var parentId: String? = null
)

data class Member(var user: User)

data class ChannelUserRead(var user: User, var lastRead: Date? = null)

data class Channel(
    var cid: String = "",
    var id: String = "",
    var type: String = "",
    var messages: List<Message> = listOf(),
    var members: List<Member> = listOf(),
    var read: List<ChannelUserRead> = listOf(),
    var unreadCount: Int? = null,
    var lastMessageAt: Date? = null,
    var extraData: MutableMap<String, Any> = mutableMapOf()
)

/** Who, other than the current user, is typing in the channel. */
data class TypingEvent(val channelId: String, val users: List<User>)
