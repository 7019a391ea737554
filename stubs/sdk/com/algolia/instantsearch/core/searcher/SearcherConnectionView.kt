// Stand-in for Algolia InstantSearch Android (core): shows each new response of a searcher in a view,
// through a presenter.
package com.algolia.instantsearch.core.searcher

import com.algolia.instantsearch.core.connection.Connection
import com.algolia.instantsearch.core.connection.ConnectionImpl

fun <R, T> Searcher<R>.connectView(view: (T) -> Unit, presenter: (R?) -> T): Connection =
    SearcherConnectionView(this, view, presenter)

internal class SearcherConnectionView<R, T>(
    private val searcher: Searcher<R>,
    private val view: (T) -> Unit,
    private val presenter: (R?) -> T
) : ConnectionImpl() {

    private val callback: (R?) -> Unit = { response -> view(presenter(response)) }

    override fun connect() {
        super.connect()
        searcher.response.subscribe(callback)
    }

    override fun disconnect() {
        super.disconnect()
        searcher.response.unsubscribe(callback)
    }
}
