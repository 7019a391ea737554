/*
 * Binds one suggestion row, showing the highlighted query when there is one and the plain query
 * otherwise. A tap hides the keyboard and then passes the plain query, not the highlighted one, to
 * the callback.
 */
package za.co.alletro.dash.adapters.search

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.algolia.instantsearch.helper.android.highlighting.toSpannedString
import za.co.alletro.dash.R
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.model.requestModels.search.SuggestionItem

/**
 * SuggestionViewHolder binds suggestions items data to RV with click listener
 */
class SuggestionViewHolder (
    val view: View,
    private val clickCallBack: (String) -> Unit): RecyclerView.ViewHolder(view) {

    fun bind(suggestion: SuggestionItem.Suggestion) {
        // A null highlightedQuery falls back to the unstyled query text.
        view.findViewById<TextView>(R.id.suggestionName).text =
            suggestion.highlightedQuery?.toSpannedString() ?: suggestion.query
        view.setOnClickListener {
            Functions.hideKeyPad(view.context, view)
            clickCallBack(suggestion.query)
        }
    }

}
