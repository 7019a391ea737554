// Stand-in for Algolia InstantSearch Android (helper): searches with the text of a search box, as it
// is typed and when it is submitted.
package com.algolia.instantsearch.helper.searchbox

import com.algolia.instantsearch.core.connection.Connection
import com.algolia.instantsearch.core.connection.ConnectionImpl
import com.algolia.instantsearch.core.searchbox.SearchBoxView
import com.algolia.instantsearch.core.searcher.Searcher

class SearchBoxConnector(val searcher: Searcher<*>) : ConnectionImpl() {

    internal fun search(text: String?) {
        if (!isConnected) return
        searcher.setQuery(text)
        searcher.searchAsync()
    }
}

fun SearchBoxConnector.connectView(view: SearchBoxView): Connection = SearchBoxConnectionView(this, view)

internal class SearchBoxConnectionView(
    private val connector: SearchBoxConnector,
    private val view: SearchBoxView
) : ConnectionImpl() {

    override fun connect() {
        super.connect()
        // Searches on every keystroke with no debounce, unlike the library's default.
        view.onQueryChanged = { connector.search(it) }
        view.onQuerySubmitted = { connector.search(it) }
    }

    override fun disconnect() {
        super.disconnect()
        view.onQueryChanged = null
        view.onQuerySubmitted = null
    }
}
