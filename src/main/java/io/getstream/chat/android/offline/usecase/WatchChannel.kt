/*
 * Looks up the controller for a checked channel id, starts watching the channel in the background
 * when a positive message limit is given, and returns a call that yields that controller.
 */
package io.getstream.chat.android.offline.usecase

import io.getstream.chat.android.client.call.Call
import io.getstream.chat.android.client.call.CoroutineCall
import io.getstream.chat.android.client.utils.Result
import io.getstream.chat.android.livedata.utils.validateCid
import io.getstream.chat.android.offline.ChatDomainImpl
import io.getstream.chat.android.offline.channel.ChannelController
import kotlinx.coroutines.launch

class WatchChannel(private val domainImpl: ChatDomainImpl) {

    fun invoke(cid: String, messageLimit: Int): Call<ChannelController> {
        validateCid(cid)
        val channelController = domainImpl.channel(cid)
        // A limit of zero or less skips the watch, and the controller is still returned. The
        // launched job is not awaited, so the returned result does not wait for watch to finish.
        if (messageLimit > 0) {
            domainImpl.scope.launch {
                channelController.watch(messageLimit)
            }
        }
        return CoroutineCall(domainImpl.scope) { Result(channelController) }
    }
}
