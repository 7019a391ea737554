// Stand-in for the Stream Chat Android SDK (offline): the replies to one message, loaded page by
// page from the newest back.
package io.getstream.chat.android.offline.thread

import io.getstream.chat.android.client.ChatService
import io.getstream.chat.android.client.models.Message
import io.getstream.chat.android.client.utils.Result

class ThreadController internal constructor(val cid: String, val threadId: String) {

    private val loaded = mutableListOf<Message>()

    /** Loads up to `limit` replies older than those loaded so far; gives all loaded replies, oldest first. */
    @Synchronized
    fun loadOlderMessages(limit: Int = 30): Result<List<Message>> {
        val replies = ChatService.replies(cid, threadId)
        val oldestLoaded = loaded.firstOrNull()
        val older = if (oldestLoaded == null) replies else replies.takeWhile { it.id != oldestLoaded.id }
        loaded.addAll(0, older.takeLast(limit))
        return Result(loaded.toList())
    }
}
