// Stand-in for the Algolia Kotlin API client: the answers to a multi-query, in the queries' order.
package com.algolia.search.model.response

data class ResponseSearches(val results: List<ResponseSearch>)
