/*
 * Shows search suggestion hits in a RecyclerView and reports the tapped suggestion's query text
 * through clickCallBack. Hits from the search library arrive in setHits, which copies them into
 * suggestionsList. getItemCount and onBindViewHolder both read that list, and every row's holder
 * receives the same callback.
 */
package za.co.alletro.dash.adapters.search

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.algolia.instantsearch.core.hits.HitsView
import za.co.alletro.dash.R
import za.co.alletro.dash.model.requestModels.search.SuggestionItem

/**
 * SuggestionAdapter binds suggestions items data to RV with click listener.
 * then passing clicked item name to Activity
 */
class SuggestionAdapter (
    private val clickCallBack: (String) -> Unit
) : ListAdapter<SuggestionItem.Suggestion, SuggestionViewHolder>(Companion),
    HitsView<SuggestionItem.Suggestion> {

    /**
     * Owned by the adapter and replaced as a whole on each update, never edited item by item.
     */
    private val suggestionsList: MutableList<SuggestionItem.Suggestion> = mutableListOf()

    fun setSuggestionsData(suggestionsList: MutableList<SuggestionItem.Suggestion>) {
        // The parameter has the same name as the field, so this. selects the field; clearing first
        // means an empty hit list empties the view and earlier results never stay behind.
        this.suggestionsList.clear()
        this.suggestionsList.addAll(suggestionsList)
        // Rebinds every row, since no per-item change is computed on this path.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):  SuggestionViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_search_suggestion, parent, false)
        return  SuggestionViewHolder(view, clickCallBack)
    }

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        holder.bind(suggestionsList[position])
    }

    override fun getItemCount(): Int = suggestionsList.size

    /**
     * Hits go to suggestionsList, the list that getItemCount and onBindViewHolder read.
     */
    override fun setHits(hits: List<SuggestionItem.Suggestion>) {
        setSuggestionsData(hits.toMutableList())
    }

    companion object : DiffUtil.ItemCallback<SuggestionItem.Suggestion>() {
        override fun areItemsTheSame(
            oldItem: SuggestionItem.Suggestion,
            newItem: SuggestionItem.Suggestion
        ): Boolean {
            // Two suggestions count as the same item whenever they share a runtime class; their
            // contents then match only when the query strings are equal.
            return oldItem::class == newItem::class
        }

        override fun areContentsTheSame(
            oldItem: SuggestionItem.Suggestion,
            newItem: SuggestionItem.Suggestion
        ): Boolean {
            return oldItem.query == newItem.query
        }
    }
}
