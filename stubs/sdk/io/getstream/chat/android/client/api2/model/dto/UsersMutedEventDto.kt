// Stand-in for the Stream Chat Android SDK (client): the network form of the users-muted event,
// read and written by UsersMutedEventDtoJsonAdapter.
package io.getstream.chat.android.client.api2.model.dto

import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
internal data class UsersMutedEventDto(
    val type: String,
    val created_at: Date,
    val user: DownstreamUserDto,
    val target_users: List<DownstreamUserDto>,
) : ChatEventDto()
