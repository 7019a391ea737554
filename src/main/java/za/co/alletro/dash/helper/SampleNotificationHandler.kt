package za.co.alletro.dash.helper

import android.content.Context

import io.getstream.chat.android.client.notifications.handler.ChatNotificationHandler
import io.getstream.chat.android.client.notifications.handler.NotificationConfig

/**
 * The app's handler of chat push notifications, built with the config that names the Firebase
 * message, channel id and channel type keys.
 */
class SampleNotificationHandler(
    context: Context,
    notificationConfig: NotificationConfig
) : ChatNotificationHandler(context, notificationConfig)
