// Stand-in for the Stream Chat Android SDK (client): a query filter, tested against the values a
// channel or member has for each field name.
package io.getstream.chat.android.client.api.models

class FilterObject internal constructor(private val test: ((String) -> Collection<Any?>) -> Boolean) {

    internal fun matches(fieldValues: (String) -> Collection<Any?>): Boolean = test(fieldValues)
}
