// Stand-in for the Stream Chat Android SDK (livedata): the check of a channel id of the form
// "type:id".
package io.getstream.chat.android.livedata.utils

fun validateCid(cid: String): String {
    require(cid.isNotEmpty()) { "cid can not be empty" }
    require(cid.substringBefore(':', "").isNotEmpty() && cid.substringAfter(':', "").isNotEmpty()) {
        "cid needs to be in the format channelType:channelId. For example, messaging:123"
    }
    return cid
}
