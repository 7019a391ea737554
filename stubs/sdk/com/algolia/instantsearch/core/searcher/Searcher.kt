// Stand-in for Algolia InstantSearch Android (core): runs searches for a query text and holds the
// latest response.
package com.algolia.instantsearch.core.searcher

import com.algolia.instantsearch.core.subscription.SubscriptionValue
import kotlinx.coroutines.Job

interface Searcher<R> {
    val response: SubscriptionValue<R?>

    fun setQuery(text: String?)

    fun searchAsync(): Job
}
