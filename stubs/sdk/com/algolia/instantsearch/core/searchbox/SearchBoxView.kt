// Stand-in for Algolia InstantSearch Android (core): a search box the app provides; it reports its
// text as typed and as submitted.
package com.algolia.instantsearch.core.searchbox

interface SearchBoxView {
    var onQueryChanged: ((String?) -> Unit)?
    var onQuerySubmitted: ((String?) -> Unit)?

    fun setText(text: String?, submitQuery: Boolean = false)
}
