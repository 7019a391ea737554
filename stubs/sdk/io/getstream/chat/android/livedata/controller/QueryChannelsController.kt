// Stand-in for the Stream Chat Android SDK (livedata): the channels matching a query, kept up to
// date as the chat service changes.
package io.getstream.chat.android.livedata.controller

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.getstream.chat.android.client.ChatService
import io.getstream.chat.android.client.api.models.FilterObject
import io.getstream.chat.android.client.models.Channel
import io.getstream.chat.android.offline.ChatDomainImpl
import io.getstream.chat.android.offline.publish

interface QueryChannelsController {
    val channels: LiveData<List<Channel>>
    val loading: LiveData<Boolean>
    val endOfChannels: LiveData<Boolean>
}

internal class QueryChannelsControllerImpl(
    private val filter: FilterObject,
    private val limit: Int,
    private val messageLimit: Int,
    private val domainImpl: ChatDomainImpl
) : QueryChannelsController {

    override val channels = MutableLiveData<List<Channel>>()
    override val loading = MutableLiveData(false)
    override val endOfChannels = MutableLiveData(false)

    init {
        ChatService.subscribe { refresh() }
    }

    /** Runs the query; later changes in the service refresh the channels without a new load. */
    fun query() {
        loading.publish(true)
        val found = refresh()
        endOfChannels.publish(found.size < limit)
        loading.publish(false)
    }

    private fun refresh(): List<Channel> {
        val userId = domainImpl.currentUserId() ?: return emptyList()
        return ChatService.queryChannels(userId, filter, 0, limit, messageLimit).also { channels.publish(it) }
    }
}
