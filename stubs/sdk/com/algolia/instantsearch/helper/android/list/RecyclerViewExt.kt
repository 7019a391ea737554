// Stand-in for Algolia InstantSearch Android (helper, android): keeps a list scrolled to its top as
// new results arrive.
package com.algolia.instantsearch.helper.android.list

import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.autoScrollToStart(adapter: RecyclerView.Adapter<*>) {
    adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            if (positionStart == 0) scrollToPosition(0)
        }
    })
}
