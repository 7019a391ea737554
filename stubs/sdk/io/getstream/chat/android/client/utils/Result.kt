// Stand-in for the Stream Chat Android SDK (client): the outcome of a call, either data or a ChatError.
package io.getstream.chat.android.client.utils

import io.getstream.chat.android.client.errors.ChatError

class Result<T : Any> private constructor(private val data: T?, private val error: ChatError?) {

    constructor(data: T) : this(data, null)
    constructor(error: ChatError) : this(null, error)

    val isSuccess: Boolean
        get() = data != null

    val isError: Boolean
        get() = error != null

    fun data(): T = checkNotNull(data) { "Result is not successful. Check isSuccess before reading data()." }

    fun error(): ChatError = checkNotNull(error) { "Result is successful. Check isError before reading error()." }

    override fun toString(): String = if (isSuccess) "Result(data=$data)" else "Result(error=$error)"
}
