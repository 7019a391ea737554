// Stand-in for Algolia InstantSearch Android (helper): runs several index queries as one
// multi-query; a new search cancels the one still running.
package com.algolia.instantsearch.helper.searcher

import android.util.Log
import com.algolia.instantsearch.core.searcher.Searcher
import com.algolia.instantsearch.core.subscription.SubscriptionValue
import com.algolia.search.client.ClientSearch
import com.algolia.search.model.multipleindex.IndexQuery
import com.algolia.search.model.response.ResponseSearches
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SearcherMultipleIndex(
    val client: ClientSearch,
    val queries: List<IndexQuery>,
    val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
) : Searcher<ResponseSearches> {

    override val response = SubscriptionValue<ResponseSearches?>(null)

    private var job: Job? = null

    /** Sets the text of every query. */
    override fun setQuery(text: String?) {
        queries.forEach { it.query.query = text }
    }

    /** The response is set on the main thread; a failed search leaves the previous response. */
    override fun searchAsync(): Job {
        job?.cancel()
        return coroutineScope.launch {
            try {
                response.value = client.multipleQueries(queries)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("SearcherMultipleIndex", "search failed", e)
            }
        }.also { job = it }
    }
}
