// Stand-in for the Stream Chat Android SDK (livedata): whether and when ChatDomain retries a failed
// call.
package io.getstream.chat.android.livedata.utils

import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.client.errors.ChatError

interface RetryPolicy {
    fun shouldRetry(client: ChatClient, attempt: Int, error: ChatError): Boolean

    /** Milliseconds to wait before the given attempt. */
    fun retryTimeout(client: ChatClient, attempt: Int, error: ChatError): Int
}
