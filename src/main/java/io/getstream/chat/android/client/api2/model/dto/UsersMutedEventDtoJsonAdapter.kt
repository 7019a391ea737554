/*
 * Converts UsersMutedEventDto to and from a JSON object with the keys type, created_at, user and
 * target_users. The constructor fetches one Moshi adapter per field type, and both directions pass
 * each field through it. fromJson stores matched keys in nullable locals while it scans the
 * object. It builds the DTO only after endObject, once it has checked that every key was present.
 * toJson writes the four keys back in a fixed order.
 */
package io.getstream.chat.android.client.api2.model.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.Date

internal class UsersMutedEventDtoJsonAdapter(moshi: Moshi) : JsonAdapter<UsersMutedEventDto>() {
  /**
   * The position of each name here is the index selectName returns, so it must match the branches
   * 0 to 3 in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "created_at", "user",
      "target_users")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "created_at")

  private val downstreamUserDtoAdapter: JsonAdapter<DownstreamUserDto> =
      moshi.adapter(DownstreamUserDto::class.java, emptySet(), "user")

  private val listOfDownstreamUserDtoAdapter:
      JsonAdapter<List<DownstreamUserDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DownstreamUserDto::class.java),
      emptySet(), "target_users")

  /**
   * The capacity of 40 is the exact length of the result: 21 characters for
   * "GeneratedJsonAdapter(", 18 for the class name and 1 for ")".
   */
  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("UsersMutedEventDto").append(')')
       }

  public override fun fromJson(reader: JsonReader): UsersMutedEventDto {
    var type: String? = null
    var created_at: Date? = null
    var user: DownstreamUserDto? = null
    var target_users: List<DownstreamUserDto>? = null
    reader.beginObject()
    // If a key appears twice, its later value overwrites the earlier one.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for a known key fails at once, and no default is used.
        0 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        1 -> created_at = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("created_at",
            "created_at", reader)
        2 -> user = downstreamUserDtoAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("user", "user", reader)
        3 -> target_users = listOfDownstreamUserDtoAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("target_users", "target_users", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared leaves its local null, so construction fails with missingProperty;
    // the fields are checked in the order type, created_at, user, target_users.
    return UsersMutedEventDto(
        type = type ?: throw Util.missingProperty("type", "type", reader),
        created_at = created_at ?: throw Util.missingProperty("created_at", "created_at", reader),
        user = user ?: throw Util.missingProperty("user", "user", reader),
        target_users = target_users ?: throw Util.missingProperty("target_users", "target_users",
            reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: UsersMutedEventDto?) {
    // Null values are rejected here; callers that need to write null must wrap this adapter with
    // nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every field is written, even an empty target_users list, so the output always has all four
    // keys.
    writer.beginObject()
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("created_at")
    dateAdapter.toJson(writer, value_.created_at)
    writer.name("user")
    downstreamUserDtoAdapter.toJson(writer, value_.user)
    writer.name("target_users")
    listOfDownstreamUserDtoAdapter.toJson(writer, value_.target_users)
    writer.endObject()
  }
}
