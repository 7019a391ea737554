// Stand-in for the Stream Chat Android SDK (client): builders of query filters.
package io.getstream.chat.android.client.models

import io.getstream.chat.android.client.api.models.FilterObject

object Filters {

    @JvmStatic
    fun and(vararg filters: FilterObject): FilterObject =
        FilterObject { fieldValues -> filters.all { it.matches(fieldValues) } }

    @JvmStatic
    fun `in`(fieldName: String, values: List<Any>): FilterObject =
        FilterObject { fieldValues -> fieldValues(fieldName).any { it in values } }

    @JvmStatic
    fun nin(fieldName: String, values: List<Any>): FilterObject =
        FilterObject { fieldValues -> fieldValues(fieldName).none { it in values } }
}
