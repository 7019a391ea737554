/*
 * Holds the payload of an unmute event with a non-null type, timestamp, acting user and list of
 * target users.
 */
package io.getstream.chat.android.client.api2.model.dto

import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
internal data class UsersUnmutedEventDto(
    val type: String,
    val created_at: Date,
    val user: DownstreamUserDto,
    val target_users: List<DownstreamUserDto>,
) : ChatEventDto()
