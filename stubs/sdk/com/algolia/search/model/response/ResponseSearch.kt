// Stand-in for the Algolia Kotlin API client: the answer to one query of a multi-query.
package com.algolia.search.model.response

import com.algolia.search.model.QueryID
import kotlinx.serialization.json.JsonObject

data class ResponseSearch(val hits: List<Hit>, val queryIDOrNull: QueryID?) {

    /** Present when the query asked for clickAnalytics. */
    val queryID: QueryID
        get() = queryIDOrNull ?: throw IllegalStateException("The response has no queryID: the query did not set clickAnalytics")

    data class Hit(val json: JsonObject)
}
