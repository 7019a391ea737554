/*
 * Abstract TextWatcher base that subclasses extend, overriding only the callbacks they need; as
 * written, any of the three callbacks a subclass leaves un-overridden throws a RuntimeException
 * when the text changes.
 */
package za.co.alletro.dash.adapters.custom

import android.text.Editable
import android.text.TextWatcher

abstract class TextWatcherAdapter : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        throw RuntimeException("Source removed")
    }

    override fun onTextChanged(
        charSequence: CharSequence,
        start: Int,
        before: Int,
        count: Int
    ) {
        throw RuntimeException("Source removed")
    }

    override fun afterTextChanged(s: Editable) {
        throw RuntimeException("Source removed")
    }
}
