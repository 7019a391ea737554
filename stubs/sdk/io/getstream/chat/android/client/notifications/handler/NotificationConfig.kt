// Stand-in for the Stream Chat Android SDK (client): the push payload keys of chat notifications.
package io.getstream.chat.android.client.notifications.handler

data class NotificationConfig(
    val firebaseMessageIdKey: String = "message_id",
    val firebaseChannelIdKey: String = "channel_id",
    val firebaseChannelTypeKey: String = "channel_type"
)
