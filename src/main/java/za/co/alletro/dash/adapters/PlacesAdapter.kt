/*
 * Feeds an AutoCompleteTextView with Places autocomplete predictions. The filter's
 * performFiltering runs on a worker thread, sends the typed text and waits up to 60 seconds for
 * the predictions. It hands them to publishResults, which swaps them into predictions and redraws.
 * getCount, getItem and getView all read that one list, not ArrayAdapter's own storage. Every
 * request reuses the session token fixed at construction.
 */
package za.co.alletro.dash.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient

import java.util.concurrent.TimeUnit

/**
 * Address suggestions for an AutoCompleteTextView: each typed text is sent to Places
 * autocomplete within the given session, and the rows show each prediction's full text.
 */
class PlacesAdapter(
    context: Context,
    private val sessionToken: AutocompleteSessionToken,
    resource: Int,
    private val placesClient: PlacesClient
) : ArrayAdapter<AutocompletePrediction>(context, resource), Filterable {

    /**
     * Replaced only in publishResults, and only by a non-empty result. An empty or failed lookup
     * leaves the previous predictions here.
     */
    private var predictions: List<AutocompletePrediction> = ArrayList()

    override fun getCount(): Int = predictions.size

    /**
     * A position out of range gives null instead of throwing.
     */
    override fun getItem(position: Int): AutocompletePrediction? = predictions.getOrNull(position)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // super.getView inflates or reuses the row. The next line then overwrites its text with
        // the prediction's full text; the null argument means no highlight style is applied.
        val row = super.getView(position, convertView, parent)
        row.findViewById<TextView>(android.R.id.text1)?.text = predictions[position].getFullText(null)
        return row
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            // Runs on the filter's worker thread, so waiting for the Places task here does not
            // block the screen.
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                // Null or blank input sends no request and returns a count of 0, which
                // publishResults treats as no suggestions.
                if (constraint != null && constraint.isNotBlank()) {
                    val request = FindAutocompletePredictionsRequest.builder()
                        .setSessionToken(sessionToken)
                        .setQuery(constraint.toString())
                        .build()
                    try {
                        // Tasks.await blocks this worker thread until the task completes or 60
                        // seconds pass. A timeout, failure or interruption throws into the catch,
                        // and the results stay empty.
                        val found = Tasks.await(
                            placesClient.findAutocompletePredictions(request),
                            60,
                            TimeUnit.SECONDS
                        ).autocompletePredictions
                        results.values = found
                        results.count = found.size
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                return results
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Only a result with at least one prediction replaces the list and notifies a
                // change. Otherwise the dropdown is invalidated.
                if (results != null && results.count > 0) {
                    predictions = results.values as List<AutocompletePrediction>
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            }

            override fun convertResultToString(resultValue: Any?): CharSequence {
                // This is the text put into the field when a row is chosen. Anything that is not a
                // prediction becomes empty text.
                return (resultValue as? AutocompletePrediction)?.getFullText(null) ?: ""
            }
        }
    }
}
