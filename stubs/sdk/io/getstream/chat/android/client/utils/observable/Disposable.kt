// Stand-in for the Stream Chat Android SDK (client): a subscription, stopped by dispose.
package io.getstream.chat.android.client.utils.observable

interface Disposable {
    fun dispose()
}
