// Stand-in for the Stream Chat Android SDK (livedata): the chat state of the connected user as
// LiveData, kept up to date from the in-process chat service.
package io.getstream.chat.android.livedata

import android.content.Context
import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.client.api.models.FilterObject
import io.getstream.chat.android.client.api.models.QuerySort
import io.getstream.chat.android.client.call.Call
import io.getstream.chat.android.client.errors.ChatError
import io.getstream.chat.android.client.models.Channel
import io.getstream.chat.android.client.models.Message
import io.getstream.chat.android.livedata.controller.QueryChannelsController
import io.getstream.chat.android.livedata.usecase.UseCaseHelper
import io.getstream.chat.android.livedata.utils.RetryPolicy
import io.getstream.chat.android.offline.ChatDomainImpl
import io.getstream.chat.android.offline.channel.ChannelController

abstract class ChatDomain internal constructor() {

    class Builder(private val client: ChatClient, private val appContext: Context) {
        private var offlineEnabled = false
        private var userPresence = false

        /**
         * Only recorded: this stub keeps nothing on the device, unlike the SDK, which then stores
         * chat data locally.
         */
        fun offlineEnabled(): Builder = apply { offlineEnabled = true }

        fun userPresenceEnabled(): Builder = apply { userPresence = true }

        /** The built domain becomes ChatDomain.instance(). */
        fun build(): ChatDomain =
            ChatDomainImpl(client, appContext, offlineEnabled, userPresence).also { current = it }
    }

    companion object {
        private var current: ChatDomain? = null

        @JvmStatic
        fun instance(): ChatDomain =
            current ?: throw IllegalStateException("ChatDomain.Builder.build() must be called before ChatDomain.instance()")
    }

    /** By default a failed call is not retried. */
    @set:JvmName("assignRetryPolicy")
    var retryPolicy: RetryPolicy = object : RetryPolicy {
        override fun shouldRetry(client: ChatClient, attempt: Int, error: ChatError) = false
        override fun retryTimeout(client: ChatClient, attempt: Int, error: ChatError) = 0
    }

    fun setRetryPolicy(retryPolicy: RetryPolicy) {
        this.retryPolicy = retryPolicy
    }

    abstract val useCases: UseCaseHelper

    abstract fun queryChannels(
        filter: FilterObject,
        sort: QuerySort<Channel>,
        limit: Int = 30,
        messageLimit: Int = 1
    ): Call<QueryChannelsController>

    abstract fun watchChannel(cid: String, messageLimit: Int): Call<ChannelController>

    abstract fun sendMessage(message: Message): Call<Message>
}
