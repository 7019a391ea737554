// Stand-in for the Stream Chat Android SDK (client): the app's handler of chat notifications, given
// to ChatClient.Builder.notifications.
package io.getstream.chat.android.client.notifications.handler

import android.content.Context

/**
 * Unlike the SDK's handler, this stub shows no notifications.
 */
open class ChatNotificationHandler(val context: Context, val config: NotificationConfig = NotificationConfig())
