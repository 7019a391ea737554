// Stand-in for Algolia InstantSearch Android (core): a value that tells its subscribers when it is
// set.
package com.algolia.instantsearch.core.subscription

class SubscriptionValue<T>(initialValue: T) {

    private val subscriptions = mutableSetOf<(T) -> Unit>()

    var value: T = initialValue
        set(value) {
            field = value
            subscriptions.toList().forEach { it(value) }
        }

    fun subscribe(subscription: (T) -> Unit) {
        subscriptions += subscription
    }

    fun unsubscribe(subscription: (T) -> Unit) {
        subscriptions -= subscription
    }
}
