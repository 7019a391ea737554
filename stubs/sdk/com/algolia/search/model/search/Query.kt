// Stand-in for the Algolia Kotlin API client: the search parameters of one query.
package com.algolia.search.model.search

data class Query(
    var query: String? = null,
    var hitsPerPage: Int? = null,
    var analytics: Boolean? = null,
    var clickAnalytics: Boolean? = null,
    var facetFilters: List<List<String>>? = null
)
