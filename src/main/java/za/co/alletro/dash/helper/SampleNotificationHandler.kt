package za.co.alletro.dash.helper

import android.content.Context
import android.content.Intent

import com.google.gson.Gson

import io.getstream.chat.android.client.notifications.handler.ChatNotificationHandler
import io.getstream.chat.android.client.notifications.handler.NotificationConfig

import za.co.alletro.dash.model.responseModels.chat.NotificationChannel
import za.co.alletro.dash.ui.DashboardActivity

/**
 * A tap on a new-message notification opens the dashboard with action OPEN_ACTIVITY_1 and the
 * channel as JSON, which DashboardActivity turns into the chat screen.
 */
class SampleNotificationHandler(
    private val context: Context,
    notificationConfig: NotificationConfig
) : ChatNotificationHandler(context, notificationConfig) {

    override fun getNewMessageIntent(messageId: String, channelType: String, channelId: String): Intent {
        val channel = NotificationChannel()
        channel.id = channelId
        channel.type = channelType
        val intent = Intent(context, DashboardActivity::class.java)
        intent.action = "OPEN_ACTIVITY_1"
        intent.putExtra("channel", Gson().toJson(channel))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }
}
