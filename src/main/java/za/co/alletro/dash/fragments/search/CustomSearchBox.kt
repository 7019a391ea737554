/*
 * Lets Algolia InstantSearch drive and read an appcompat SearchView. The searcher side fills
 * onQueryChanged and onQuerySubmitted, and it calls setText to push text into the field. The one
 * listener set in init forwards each change or submit to those callbacks first and to the screen's
 * listener second.
 */
package za.co.alletro.dash.fragments.search

import androidx.appcompat.widget.SearchView

import com.algolia.instantsearch.core.searchbox.SearchBoxView

/**
 * Algolia search-box view over an appcompat SearchView: every change and submit goes to the
 * connected searcher (onQueryChanged / onQuerySubmitted) and then to the screen's listener.
 */
class CustomSearchBox(
    val searchView: SearchView,
    private val queryTextListener: QueryTextListener
) : SearchBoxView {

    interface QueryTextListener {
        fun onQueryTextSubmit(query: String?)
        fun onQueryTextChange(query: String?)
    }

    /**
     * Both are null until set. Until then, edits reach only the screen's listener.
     */
    override var onQueryChanged: ((String?) -> Unit)? = null
    override var onQuerySubmitted: ((String?) -> Unit)? = null

    init {
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                onQuerySubmitted?.invoke(query)
                queryTextListener.onQueryTextSubmit(query)
                // Returning false leaves the default submit action to the SearchView.
                return false
            }

            override fun onQueryTextChange(query: String?): Boolean {
                onQueryChanged?.invoke(query)
                queryTextListener.onQueryTextChange(query)
                return false
            }
        })
    }

    override fun setText(text: String?, submitQuery: Boolean) {
        // setQuery changes the field's text, which fires onQueryTextChange and so reaches both
        // listeners. With submitQuery true, it also submits.
        searchView.setQuery(text, submitQuery)
    }
}
