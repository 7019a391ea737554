// Stand-in for the Stream Chat Android SDK (client): the sort of a query; with no fields given the
// service's default order is used (channels by last message, newest first; members as added).
package io.getstream.chat.android.client.api.models

/**
 * Takes no sort fields, unlike the SDK's asc and desc.
 */
class QuerySort<T : Any>
