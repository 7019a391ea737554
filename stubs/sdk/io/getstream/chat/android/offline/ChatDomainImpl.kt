// Stand-in for the Stream Chat Android SDK (offline): the ChatDomain of one ChatClient, its channel
// controllers and the coroutine scope its calls run in (the main thread).
package io.getstream.chat.android.offline

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.client.ChatService
import io.getstream.chat.android.client.api.models.FilterObject
import io.getstream.chat.android.client.api.models.QuerySort
import io.getstream.chat.android.client.call.Call
import io.getstream.chat.android.client.call.CoroutineCall
import io.getstream.chat.android.client.errors.ChatError
import io.getstream.chat.android.client.models.Channel
import io.getstream.chat.android.client.models.Message
import io.getstream.chat.android.client.utils.Result
import io.getstream.chat.android.livedata.ChatDomain
import io.getstream.chat.android.livedata.controller.QueryChannelsController
import io.getstream.chat.android.livedata.controller.QueryChannelsControllerImpl
import io.getstream.chat.android.livedata.usecase.UseCaseHelper
import io.getstream.chat.android.offline.channel.ChannelController
import io.getstream.chat.android.offline.usecase.WatchChannel
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay

/**
 * This stub keeps offlineEnabled and userPresence but acts on neither, unlike the SDK, where they
 * turn on keeping chat data on the device and user presence updates.
 */
class ChatDomainImpl internal constructor(
    internal val client: ChatClient,
    internal val appContext: Context,
    internal val offlineEnabled: Boolean,
    internal val userPresence: Boolean
) : ChatDomain() {

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override val useCases = UseCaseHelper(this)

    private val channels = ConcurrentHashMap<String, ChannelController>()
    private val totalUnreadCount = MutableLiveData<Int>()

    init {
        ChatService.subscribe { refreshUnreadCount() }
        refreshUnreadCount()
    }

    internal fun currentUserId(): String? = client.getCurrentUser()?.id

    fun channel(cid: String): ChannelController = channels.getOrPut(cid) { ChannelController(cid, this) }

    override fun queryChannels(filter: FilterObject, sort: QuerySort<Channel>, limit: Int, messageLimit: Int): Call<QueryChannelsController> =
        CoroutineCall(scope) {
            if (currentUserId() == null) {
                Result<QueryChannelsController>(ChatError("no user is connected"))
            } else {
                val controller = QueryChannelsControllerImpl(filter, limit, messageLimit, this)
                controller.query()
                Result<QueryChannelsController>(controller)
            }
        }

    override fun watchChannel(cid: String, messageLimit: Int): Call<ChannelController> =
        WatchChannel(this).invoke(cid, messageLimit)

    /** Sends through the client, retrying a failure as retryPolicy says. */
    override fun sendMessage(message: Message): Call<Message> = CoroutineCall(scope) {
        var attempt = 1
        var result = client.channel(message.cid).sendMessage(message).execute()
        while (!result.isSuccess && retryPolicy.shouldRetry(client, attempt, result.error())) {
            delay(retryPolicy.retryTimeout(client, attempt, result.error()).toLong())
            attempt++
            result = client.channel(message.cid).sendMessage(message).execute()
        }
        result
    }

    internal fun totalUnreadCount(): Call<LiveData<Int>> = CoroutineCall(scope) { Result<LiveData<Int>>(totalUnreadCount) }

    private fun refreshUnreadCount() {
        totalUnreadCount.publish(currentUserId()?.let { ChatService.totalUnreadCount(it) } ?: 0)
    }
}

/** Sets the value at once on the main thread, else posts it there. */
internal fun <T> MutableLiveData<T>.publish(value: T) {
    if (Looper.myLooper() == Looper.getMainLooper()) this.value = value else postValue(value)
}
