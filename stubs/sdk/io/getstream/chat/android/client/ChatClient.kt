// Stand-in for the Stream Chat Android SDK (client): a connection of one user to the in-process chat
// service, which every ChatClient in the process shares.
package io.getstream.chat.android.client

import android.content.Context
import io.getstream.chat.android.client.call.Call
import io.getstream.chat.android.client.call.ServiceCall
import io.getstream.chat.android.client.channel.ChannelClient
import io.getstream.chat.android.client.errors.ChatError
import io.getstream.chat.android.client.logger.ChatLoggerHandler
import io.getstream.chat.android.client.models.User
import io.getstream.chat.android.client.notifications.handler.ChatNotificationHandler
import io.getstream.chat.android.client.utils.Result
import java.util.UUID

class ChatClient internal constructor(
    val apiKey: String,
    val appContext: Context,
    private val logger: ChatLoggerHandler?,
    val notificationHandler: ChatNotificationHandler?
) {

    private var currentUser: User? = null
    private var connectionId: String? = null

    class Builder(private val apiKey: String, private val appContext: Context) {
        private var logger: ChatLoggerHandler? = null
        private var notificationHandler: ChatNotificationHandler? = null

        fun loggerHandler(loggerHandler: ChatLoggerHandler): Builder = apply { logger = loggerHandler }

        fun notifications(notificationsHandler: ChatNotificationHandler): Builder =
            apply { notificationHandler = notificationsHandler }

        /** The built client becomes ChatClient.instance(). */
        fun build(): ChatClient {
            require(apiKey.isNotBlank()) { "apiKey is not defined" }
            return ChatClient(apiKey, appContext.applicationContext ?: appContext, logger, notificationHandler)
                .also { current = it }
        }
    }

    companion object {
        private var current: ChatClient? = null

        @JvmStatic
        fun instance(): ChatClient =
            current ?: throw IllegalStateException("ChatClient.Builder.build() must be called before ChatClient.instance()")
    }

    /**
     * Unlike the SDK, which opens a connection to Stream's servers, this only registers the user
     * with the in-process ChatService and makes up a random connection id locally.
     */
    fun connectUser(user: User, token: String): Call<ConnectionData> = ServiceCall {
        val connected = currentUser
        when {
            user.id.isBlank() -> failed("user id is empty")
            token.isBlank() -> failed("token of user ${user.id} is empty")
            connected != null && connected.id != user.id -> failed("client is connected as ${connected.id}")
            else -> {
                if (connected == null) {
                    currentUser = ChatService.connect(user)
                    connectionId = UUID.randomUUID().toString()
                    logger?.logI("Chat:Client", "connected ${user.id}")
                }
                Result(ConnectionData(ChatService.user(user.id), connectionId!!))
            }
        }
    }

    fun disconnect() {
        currentUser?.let { ChatService.disconnect(it.id) }
        currentUser = null
        connectionId = null
    }

    /**
     * The token is only kept in ChatService's memory; unlike the SDK, nothing is sent to a server
     * or push provider.
     */
    fun addDevice(token: String): Call<Unit> = ServiceCall { withUser { ChatService.addDevice(it.id, token) } }

    fun channel(cid: String): ChannelClient =
        ChannelClient(cid.substringBefore(':'), cid.substringAfter(':', ""), this)

    fun getCurrentUser(): User? = currentUser?.let { ChatService.user(it.id) }

    internal fun <T : Any> withUser(action: (User) -> Result<T>): Result<T> {
        val user = currentUser ?: return failed("no user is connected")
        val result = action(user)
        if (!result.isSuccess) logger?.logE("Chat:Client", result.error().message.orEmpty())
        return result
    }

    private fun <T : Any> failed(message: String): Result<T> {
        logger?.logE("Chat:Client", message)
        return Result<T>(ChatError(message))
    }
}

data class ConnectionData(val user: User, val connectionId: String)
