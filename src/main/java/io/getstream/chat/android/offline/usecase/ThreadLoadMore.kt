/*
 * Checks the channel id and the thread's parent id, then returns a call that, when run on the
 * domain scope, loads older messages into that thread through its thread controller.
 */
package io.getstream.chat.android.offline.usecase

import io.getstream.chat.android.client.call.Call
import io.getstream.chat.android.client.call.CoroutineCall
import io.getstream.chat.android.client.models.Message
import io.getstream.chat.android.livedata.utils.validateCid
import io.getstream.chat.android.offline.ChatDomainImpl
import io.getstream.chat.android.offline.thread.ThreadController

class ThreadLoadMore(private val domainImpl: ChatDomainImpl) {
    fun invoke(cid: String, parentId: String, messageLimit: Int): Call<List<Message>> {
        validateCid(cid)
        // Invalid input throws here, while invoke runs, before any call object exists.
        require(parentId.isNotEmpty()) { "parentId can't be empty" }
        val threadController: ThreadController = domainImpl.channel(cid).getThread(parentId)
        return CoroutineCall(domainImpl.scope) { threadController.loadOlderMessages(messageLimit) }
    }
}
