// Stand-in for the Stream Chat Android SDK (client): a Call whose work is a suspending task run in
// the given scope.
package io.getstream.chat.android.client.call

import io.getstream.chat.android.client.errors.ChatError
import io.getstream.chat.android.client.utils.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class CoroutineCall<T : Any>(
    private val scope: CoroutineScope,
    private val suspendingTask: suspend () -> Result<T>
) : Call<T> {

    override fun execute(): Result<T> = runBlocking { run() }

    override fun enqueue(callback: Call.Callback<T>) {
        scope.launch { callback.onResult(run()) }
    }

    private suspend fun run(): Result<T> = try {
        suspendingTask()
    } catch (e: Exception) {
        Result<T>(ChatError(e.message, e))
    }
}
