// Stand-in for the Algolia Kotlin API client: a record of an index, known by its objectID.
package com.algolia.search.model.indexing

import com.algolia.search.model.ObjectID

interface Indexable {
    val objectID: ObjectID
}
