/*
 * Lists the chat channels that the stored chat user belongs to, using the chat SDK's
 * offline-capable ChatDomain. onCreate shows progress, wires the RecyclerView adapter, then builds
 * the domain, sets its retry policy and queries channels. The query returns a controller whose
 * LiveData streams feed the adapter and toggle the progress indicator while this activity is
 * alive. Tapping a channel opens ChatActivity, and back returns to the dashboard.
 */
package za.co.alletro.dash.ui.chat

import android.os.Bundle
import android.widget.ImageView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.RetryPolicy
import com.android.volley.VolleyError

import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.client.api.models.QuerySort
import io.getstream.chat.android.client.call.Call
import io.getstream.chat.android.client.errors.ChatError
import io.getstream.chat.android.client.models.Channel
import io.getstream.chat.android.client.models.ContentUtils
import io.getstream.chat.android.client.models.Filters
import io.getstream.chat.android.client.utils.Result
import io.getstream.chat.android.livedata.ChatDomain
import io.getstream.chat.android.livedata.controller.QueryChannelsController

import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.chat.ChannelsAdapter
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.ui.BaseActivity
import za.co.alletro.dash.ui.DashboardActivity

class ChannelActivity : BaseActivity(),ChannelsAdapter.ClickListener {

    companion object {
        fun startActivity(activity: BaseActivity?) {
            activity?.let {
                Functions.fireIntent(activity, ChannelActivity::class.java, isSimplePush = true, isClearBackStack = true)
            }
        }
    }

    /**
     * Created in initViews, which runs before initChat so the adapter exists when channel data
     * arrives; because of the safe calls, data reaching a null adapter would be dropped silently.
     */
    private var channelsAdapter : ChannelsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel)
        showProgress()
        initViews()
        initChat()
    }

    private fun initViews() {
        channelsAdapter = ChannelsAdapter(this)
        channelsAdapter?.setClickListener(this)
        findViewById<RecyclerView>(R.id.rvChannels)?.adapter = channelsAdapter
        findViewById<RecyclerView>(R.id.rvChannels)?.layoutManager = LinearLayoutManager(this)

        findViewById<ImageView>(R.id.imgExitChannels)?.setOnClickListener {
            onBackPressed()
        }
    }

    private fun initChat() {

        val chatUser = PrefUtils.getChatUser(this@ChannelActivity)

        // The domain is built only when the base client exists, with offline storage and user
        // presence enabled.
        if (baseChatClient() != null) {
            ChatDomain.Builder(baseChatClient()!!,this).offlineEnabled().userPresenceEnabled().build()
        }

        val chatDomain = ChatDomain.instance()
        // One object implements both the chat SDK's retry policy and Volley's RetryPolicy.
        chatDomain.retryPolicy = object : io.getstream.chat.android.livedata.utils.RetryPolicy, RetryPolicy {

            @Throws(VolleyError::class)
            override fun retry(error: VolleyError?) {

            }

            override fun getCurrentTimeout(): Int {
                return 1000
            }

            override fun getCurrentRetryCount(): Int {
                return 2
            }

            // The delay grows linearly with the attempt count: attempt 2 waits 2000 ms and attempt
            // 3 waits 3000 ms.
            override fun retryTimeout(client: ChatClient, attemptCount: Int, error: ChatError): Int {
                return (attemptCount * 1000)
            }

            // Attempt 2 may still retry, while attempt 3 or later stops.
            override fun shouldRetry(client: ChatClient, attemptCount: Int, error: ChatError): Boolean {
                return attemptCount < 3
            }
        }

        // Filters to channels whose members include the stored user's ID, with a default sort.
        val channelsCall = chatDomain.queryChannels(Filters.and(Filters.`in`("members", listOf(chatUser.userID))),
                QuerySort(), 19, 150)


        channelsCall.enqueue(object : Call.Callback<QueryChannelsController> {
            override fun onResult(result: Result<QueryChannelsController>) {

                // On failure nothing is observed; the progress shown in onCreate is closed and
                // the user is told.
                if (result.isSuccess){
                    val channelsController = result.data()

                    // An empty list leaves the progress showing; it then closes only when
                    // endOfChannels becomes true or a later non-empty list arrives.
                    channelsController.channels.observe(this@ChannelActivity, Observer { channelsList ->

                        if (channelsList.isNotEmpty()){
                            channelsAdapter?.setChannelsData(channelsList.toMutableList())
                            closeProgress()
                        }


                    })

                    // This observer only ever shows progress, so hiding it is left to the channel
                    // and end-of-list observers.
                    channelsController.loading.observe(this@ChannelActivity, Observer {isLoading ->
                        if (isLoading){ showProgress() }
                    })

                    channelsController.endOfChannels.observe(this@ChannelActivity, Observer {isEndReached ->
                        if (isEndReached){ closeProgress() }
                    })
                } else {
                    closeProgress()
                    Functions.showToast(this@ChannelActivity, getString(R.string.something_went_wrong), 3)
                }
            }
        })
    }

    /**
     * Instead of the default pop, back opens the dashboard with the "Chat" argument and finishes
     * this screen.
     */
    override fun onBackPressed() {
        DashboardActivity.startActivity(this,"Chat")
        finish()
    }

    override fun onChannelClicked(channel: Channel) {
        // Passes the channel's cid, id and display name, as taken from ContentUtils.getName.
        ChatActivity.startActivity(this,channel.cid,channel.id,ContentUtils.getName(channel),false)
    }


}
