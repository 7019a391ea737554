// Stand-in for the Stream Chat Android SDK (client): a user in the network form the service sends.
package io.getstream.chat.android.client.api2.model.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class DownstreamUserDto(
    val id: String,
    val online: Boolean,
)
