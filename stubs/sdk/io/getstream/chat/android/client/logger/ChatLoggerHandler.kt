// Stand-in for the Stream Chat Android SDK (client): where the client's log lines go, given to
// ChatClient.Builder.loggerHandler.
package io.getstream.chat.android.client.logger

interface ChatLoggerHandler {
    fun logI(tag: Any, message: String)
    fun logE(tag: Any, message: String)
}
