// Stand-in for the Stream Chat Android SDK (livedata): the use cases ChatDomain offers.
package io.getstream.chat.android.livedata.usecase

import androidx.lifecycle.LiveData
import io.getstream.chat.android.client.api.models.FilterObject
import io.getstream.chat.android.client.api.models.QuerySort
import io.getstream.chat.android.client.call.Call
import io.getstream.chat.android.client.models.Channel
import io.getstream.chat.android.livedata.controller.QueryChannelsController
import io.getstream.chat.android.offline.ChatDomainImpl

class UseCaseHelper internal constructor(private val domainImpl: ChatDomainImpl) {

    fun queryChannels(filter: FilterObject, sort: QuerySort<Channel>, limit: Int, messageLimit: Int): Call<QueryChannelsController> =
        domainImpl.queryChannels(filter, sort, limit, messageLimit)

    /** The number of unread messages over all the user's channels, kept up to date. */
    fun getTotalUnreadCount(): Call<LiveData<Int>> = domainImpl.totalUnreadCount()
}
