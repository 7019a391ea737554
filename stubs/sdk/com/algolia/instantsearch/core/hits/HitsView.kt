// Stand-in for Algolia InstantSearch Android (core): a view that shows a list of hits.
package com.algolia.instantsearch.core.hits

interface HitsView<T> {
    fun setHits(hits: List<T>)
}
