// Stand-in for Algolia InstantSearch Android (insights): the objects an event is about.
package com.algolia.instantsearch.insights.event

sealed class EventObjects {

    class IDs(vararg val objectIDs: String) : EventObjects()
}
