// Stand-in for the Algolia Kotlin API client: the typed names it works with.
package com.algolia.search.model

data class ApplicationID(val raw: String)

data class APIKey(val raw: String)

data class IndexName(val raw: String)

data class ObjectID(val raw: String)

data class QueryID(val raw: String)

data class Attribute(val raw: String)
