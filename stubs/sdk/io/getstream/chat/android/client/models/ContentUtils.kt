// Stand-in for the Stream Chat Android SDK (client): display names of channels and users.
package io.getstream.chat.android.client.models

object ContentUtils {

    /** The channel's "name" extra data, else its members' names joined with ", ". */
    @JvmStatic
    fun getName(channel: Channel): String =
        channel.extraData["name"] as? String ?: channel.members.joinToString(", ") { getName(it.user) }

    /** The user's "name" extra data, else the user id. */
    @JvmStatic
    fun getName(user: User): String = (user.extraData["name"] as? String)?.takeIf { it.isNotBlank() } ?: user.id
}
