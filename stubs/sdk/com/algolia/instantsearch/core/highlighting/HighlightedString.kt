// Stand-in for Algolia InstantSearch Android (core): a text split into plain and highlighted parts.
package com.algolia.instantsearch.core.highlighting

data class HighlightedString(val original: String, val tokens: List<HighlightToken>) {

    data class HighlightToken(val content: String, val highlighted: Boolean)

    companion object {
        /** Splits a text whose highlighted parts are wrapped in preTag and postTag, e.g. "<em>app</em>le". */
        fun parse(text: String, preTag: String, postTag: String): HighlightedString {
            val tokens = mutableListOf<HighlightToken>()
            var rest = text
            while (rest.isNotEmpty()) {
                val start = rest.indexOf(preTag)
                val end = if (start < 0) -1 else rest.indexOf(postTag, start + preTag.length)
                if (start < 0 || end < 0) {
                    tokens += HighlightToken(rest, false)
                    break
                }
                if (start > 0) tokens += HighlightToken(rest.substring(0, start), false)
                tokens += HighlightToken(rest.substring(start + preTag.length, end), true)
                rest = rest.substring(end + postTag.length)
            }
            return HighlightedString(text, tokens)
        }
    }
}
