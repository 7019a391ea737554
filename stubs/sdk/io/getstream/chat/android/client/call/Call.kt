// Stand-in for the Stream Chat Android SDK (client): a request that is run now (execute) or with its
// result handed to a callback on the main thread (enqueue).
package io.getstream.chat.android.client.call

import android.os.Handler
import android.os.Looper
import io.getstream.chat.android.client.errors.ChatError
import io.getstream.chat.android.client.utils.Result

interface Call<T : Any> {

    fun execute(): Result<T>

    fun enqueue(callback: Callback<T>)

    fun enqueue(callback: (Result<T>) -> Unit = {}) {
        enqueue(object : Callback<T> {
            override fun onResult(result: Result<T>) = callback(result)
        })
    }

    interface Callback<T : Any> {
        fun onResult(result: Result<T>)
    }
}

/**
 * Runs its work against the in-process chat service on the calling thread; enqueue posts the result
 * to the main thread, as the SDK delivers callbacks there.
 */
internal class ServiceCall<T : Any>(private val work: () -> Result<T>) : Call<T> {

    override fun execute(): Result<T> = try {
        work()
    } catch (e: Exception) {
        Result<T>(ChatError(e.message, e))
    }

    /**
     * The work runs before enqueue returns, unlike the SDK's background request.
     */
    override fun enqueue(callback: Call.Callback<T>) {
        val result = execute()
        Handler(Looper.getMainLooper()).post { callback.onResult(result) }
    }
}
