// Stand-in for the Stream Chat Android SDK (client): one channel as seen by the user of a ChatClient.
package io.getstream.chat.android.client.channel

import android.os.Handler
import android.os.Looper
import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.client.ChatService
import io.getstream.chat.android.client.api.models.FilterObject
import io.getstream.chat.android.client.api.models.QuerySort
import io.getstream.chat.android.client.call.Call
import io.getstream.chat.android.client.call.ServiceCall
import io.getstream.chat.android.client.events.ChatEvent
import io.getstream.chat.android.client.models.Channel
import io.getstream.chat.android.client.models.Member
import io.getstream.chat.android.client.models.Message
import io.getstream.chat.android.client.utils.observable.Disposable

class ChannelClient internal constructor(
    val channelType: String,
    val channelId: String,
    private val client: ChatClient
) {

    val cid: String
        get() = "$channelType:$channelId"

    /** Creates the channel (or adds to an existing one) with the given member ids and extra data such as "name". */
    fun create(memberIds: List<String>, extraData: Map<String, Any>): Call<Channel> =
        ServiceCall { client.withUser { ChatService.createChannel(cid, it.id, memberIds, extraData) } }

    fun watch(): Call<Channel> = ServiceCall { client.withUser { ChatService.watch(cid, it.id) } }

    fun sendMessage(message: Message): Call<Message> =
        ServiceCall { client.withUser { ChatService.sendMessage(it.id, message.copy(cid = cid)) } }

    /**
     * The sort is ignored and members keep the order they were added in, unlike the SDK, which
     * sorts by it.
     */
    fun queryMembers(offset: Int, limit: Int, filter: FilterObject, sort: QuerySort<Member>): Call<List<Member>> =
        ServiceCall { client.withUser { ChatService.queryMembers(cid, it.id, filter, offset, limit) } }

    fun keystroke(): Call<ChatEvent> = ServiceCall { client.withUser { ChatService.keystroke(cid, it.id) } }

    fun stopTyping(): Call<ChatEvent> = ServiceCall { client.withUser { ChatService.stopTyping(cid, it.id) } }

    fun markRead(): Call<Unit> = ServiceCall { client.withUser { ChatService.markRead(cid, it.id) } }

    /** Hands this channel's events to the listener on the main thread, until the result is disposed. */
    fun subscribe(listener: (event: ChatEvent) -> Unit): Disposable {
        val main = Handler(Looper.getMainLooper())
        val relay: (ChatEvent) -> Unit = { event ->
            if (event.cid == cid) {
                if (Looper.myLooper() == Looper.getMainLooper()) listener(event) else main.post { listener(event) }
            }
        }
        ChatService.subscribe(relay)
        return object : Disposable {
            override fun dispose() = ChatService.unsubscribe(relay)
        }
    }
}
