// Stand-in for the Stream Chat Android SDK (offline): one watched channel's messages, typing users
// and reads as LiveData, kept up to date from the in-process chat service.
package io.getstream.chat.android.offline.channel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.getstream.chat.android.client.ChatService
import io.getstream.chat.android.client.models.Channel
import io.getstream.chat.android.client.models.ChannelUserRead
import io.getstream.chat.android.client.models.Message
import io.getstream.chat.android.client.models.TypingEvent
import io.getstream.chat.android.client.utils.Result
import io.getstream.chat.android.offline.ChatDomainImpl
import io.getstream.chat.android.offline.publish
import io.getstream.chat.android.offline.thread.ThreadController

class ChannelController internal constructor(val cid: String, private val domainImpl: ChatDomainImpl) {

    private val _messages = MutableLiveData<List<Message>>(emptyList())
    private val _typing = MutableLiveData(TypingEvent(cid, emptyList()))
    private val _reads = MutableLiveData<List<ChannelUserRead>>(emptyList())

    val messages: LiveData<List<Message>> = _messages
    val typing: LiveData<TypingEvent> = _typing
    val reads: LiveData<List<ChannelUserRead>> = _reads

    @Volatile
    private var watching = false
    @Volatile
    private var firstShownId: String? = null
    private val threads = mutableMapOf<String, ThreadController>()

    init {
        ChatService.subscribe { event -> if (watching && event.cid == cid) refresh() }
    }

    /** Starts watching: the last `limit` messages are shown, and every later one is added. */
    fun watch(limit: Int = 30): Result<Channel> {
        val result = domainImpl.client.channel(cid).watch().execute()
        if (result.isSuccess) {
            firstShownId = result.data().messages.takeLast(limit).firstOrNull()?.id
            watching = true
            refresh()
        }
        return result
    }

    @Synchronized
    fun getThread(parentId: String): ThreadController =
        threads.getOrPut(parentId) { ThreadController(cid, parentId) }

    /** Publishes only what changed, as the SDK's state does: an event that changes nothing shows no new value. */
    private fun refresh() {
        val userId = domainImpl.currentUserId() ?: return
        val all = ChatService.messages(cid)
        val first = all.indexOfFirst { it.id == firstShownId }
        _messages.publishChange(if (first < 0) all else all.drop(first))
        _typing.publishChange(TypingEvent(cid, ChatService.typing(cid, userId)))
        _reads.publishChange(ChatService.reads(cid))
    }

    private fun <T> MutableLiveData<T>.publishChange(value: T) {
        if (value != this.value) publish(value)
    }
}
