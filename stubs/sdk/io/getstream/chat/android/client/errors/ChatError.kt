// Stand-in for the Stream Chat Android SDK (client): the error a failed call carries.
package io.getstream.chat.android.client.errors

open class ChatError(val message: String? = null, val cause: Throwable? = null) {
    override fun toString(): String = "ChatError(message=$message, cause=$cause)"
}
