/*
 * Reads and writes UsersUnmutedEventDto as a JSON object with the keys type, created_at, user and
 * target_users, and it ignores any other key. Each field is delegated to a Moshi adapter that the
 * constructor resolves once and then reuses on every call. fromJson collects values into nullable
 * locals in any key order, and it constructs the DTO only after the whole object has been
 * consumed. Both an explicit null and an absent key raise a JsonDataException from Moshi's Util
 * helpers. toJson emits the keys in declaration order.
 */
package io.getstream.chat.android.client.api2.model.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.Date

internal class UsersUnmutedEventDtoJsonAdapter(moshi: Moshi) :
    JsonAdapter<UsersUnmutedEventDto>() {
  /**
   * Index order matters: selectName returns 0 for type through 3 for target_users, and returns -1
   * for any name not listed.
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
   * The capacity of 42 is 21 for the prefix, plus 20 for "UsersUnmutedEventDto", plus 1 for the
   * closing parenthesis.
   */
  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("UsersUnmutedEventDto").append(')')
       }

  public override fun fromJson(reader: JsonReader): UsersUnmutedEventDto {
    var type: String? = null
    var created_at: Date? = null
    var user: DownstreamUserDto? = null
    var target_users: List<DownstreamUserDto>? = null
    reader.beginObject()
    // Keys are handled in any order, and a repeated key keeps its last value.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        1 -> created_at = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("created_at",
            "created_at", reader)
        2 -> user = downstreamUserDtoAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("user", "user", reader)
        // An empty array is accepted as an empty list; only a null array is rejected.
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
    // The non-null check for each field happens here rather than in the loop, because a key can be
    // missing without ever being read.
    return UsersUnmutedEventDto(
        type = type ?: throw Util.missingProperty("type", "type", reader),
        created_at = created_at ?: throw Util.missingProperty("created_at", "created_at", reader),
        user = user ?: throw Util.missingProperty("user", "user", reader),
        target_users = target_users ?: throw Util.missingProperty("target_users", "target_users",
            reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: UsersUnmutedEventDto?) {
    // This adapter does not write JSON null itself; it throws instead.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // The nested user and target_users values are written by their own adapters inside this single
    // object.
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
