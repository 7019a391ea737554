// Stand-in for Algolia InstantSearch Android (helper): a hit carrying Algolia's _highlightResult,
// from which the highlighted form of an attribute is read.
package com.algolia.instantsearch.helper.highlighting

import com.algolia.instantsearch.core.highlighting.HighlightedString
import com.algolia.search.model.Attribute
import kotlinx.serialization.json.JsonObject

interface Highlightable {
    val _highlightResult: JsonObject?

    /** The attribute's highlighted value ({"<attribute>": {"value": "...<em>..</em>..."}}), or null. */
    fun getHighlight(key: Attribute, preTag: String = "<em>", postTag: String = "</em>"): HighlightedString? {
        val value = _highlightResult?.getObjectOrNull(key.raw)?.getPrimitiveOrNull("value")?.contentOrNull ?: return null
        return HighlightedString.parse(value, preTag, postTag)
    }
}
