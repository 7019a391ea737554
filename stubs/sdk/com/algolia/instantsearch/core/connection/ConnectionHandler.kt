// Stand-in for Algolia InstantSearch Android (core): holds connections, each connected as it is
// added.
package com.algolia.instantsearch.core.connection

class ConnectionHandler(vararg connections: Connection) {

    val connections: MutableList<Connection> = mutableListOf()

    init {
        connections.forEach { this += it }
    }

    operator fun plusAssign(connection: Connection) {
        connection.connect()
        connections += connection
    }
}
