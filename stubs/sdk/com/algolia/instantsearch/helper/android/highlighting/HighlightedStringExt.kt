// Stand-in for Algolia InstantSearch Android (helper, android): a highlighted text as a spanned
// string, its highlighted parts styled.
package com.algolia.instantsearch.helper.android.highlighting

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.CharacterStyle
import android.text.style.StyleSpan
import com.algolia.instantsearch.core.highlighting.HighlightedString

fun HighlightedString.toSpannedString(attribute: CharacterStyle = StyleSpan(Typeface.BOLD)): SpannedString {
    val builder = SpannableStringBuilder()
    tokens.forEach { token ->
        val start = builder.length
        builder.append(token.content)
        if (token.highlighted) {
            builder.setSpan(CharacterStyle.wrap(attribute), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
    return SpannedString(builder)
}
