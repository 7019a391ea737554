// Stand-in for the Algolia Kotlin API client: a query on one index, part of a multi-query.
package com.algolia.search.model.multipleindex

import com.algolia.search.model.IndexName
import com.algolia.search.model.search.Query

data class IndexQuery(val indexName: IndexName, val query: Query = Query())
