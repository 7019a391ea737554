package za.co.alletro.dash.model.requestModels.search

import com.algolia.instantsearch.core.highlighting.HighlightedString
import com.algolia.instantsearch.helper.highlighting.Highlightable
import com.algolia.search.model.Attribute
import com.algolia.search.model.ObjectID
import com.algolia.search.model.indexing.Indexable
import kotlinx.serialization.json.JsonObject

/**
 * Only a holder for the nested Suggestion type; it keeps no state of its own.
 */
class SuggestionItem {

    /**
     * A query suggestion hit; highlightedQuery is null when the hit carries no highlight for it.
     */
    data class Suggestion(
        val query: String,
        override val objectID: ObjectID,
        override val _highlightResult: JsonObject?
    ) : Indexable, Highlightable {

        /**
         * Worked out again on every read. "query" must match the name of the attribute in the
         * index.
         */
        val highlightedQuery: HighlightedString?
            get() = getHighlight(Attribute("query"))
    }
}
