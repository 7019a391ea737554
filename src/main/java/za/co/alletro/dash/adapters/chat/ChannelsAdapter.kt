/*
 * Shows a list of chat channels in a RecyclerView, one row per Channel, and passes taps to a
 * listener. setChannelsData replaces the whole backing list and redraws every row.
 * onBindViewHolder hands each Channel to its holder, which fills in the title, a summary of the
 * last message, the unread badge and a 12-hour last-message time. setClickListener must be called
 * before any row is tapped.
 */
package za.co.alletro.dash.adapters.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.getstream.chat.android.client.models.Channel
import io.getstream.chat.android.client.models.ContentUtils

import java.text.SimpleDateFormat
import java.util.Locale

import za.co.alletro.dash.R
import za.co.alletro.dash.ui.BaseActivity

class ChannelsAdapter(val context: BaseActivity) :
    RecyclerView.Adapter<ChannelsAdapter.CurrentOrderAdapterVH>() {
    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list
     * are not seen until this is called again; every row is then rebound.
     */
    fun setChannelsData(channelsList: List<Channel>) {
        this.channelsList.clear()
        this.channelsList.addAll(channelsList)
        notifyDataSetChanged()
    }

    private var clickListener: ClickListener? = null
    private val channelsList = emptyList<Channel>().toMutableList()

    companion object {
        // Reads the weekday-first text form of the channel's last-message time so it can be
        // reformatted; OUTPUT_TIME_FORMAT then turns a time such as 14:05 into "02:05 PM".
        private val INPUT_DATE_FORMAT = SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.ENGLISH)
        private val OUTPUT_DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        private val OUTPUT_TIME_FORMAT = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
    }

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    interface ClickListener {
        fun onChannelClicked(channel: Channel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CurrentOrderAdapterVH {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.item_chat_channel, parent, false)
        return CurrentOrderAdapterVH(view)
    }

    override fun getItemCount(): Int {
        return channelsList.size
    }

    override fun onBindViewHolder(holder: CurrentOrderAdapterVH, position: Int) {
        holder.bindView(channelsList[position])
    }

    /**
     * Using the position as the view type gives each row its own type, so RecyclerView reuses a
     * holder only for that same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class CurrentOrderAdapterVH(view: View) : RecyclerView.ViewHolder(view) {
        private val txtChannelTitle: TextView? = view.findViewById(R.id.txtChannelTitle)
        private val txtChannelSummary: TextView? = view.findViewById(R.id.txtChannelSummary)
        private val txtLastMessageTimestamp: TextView? = view.findViewById(R.id.txtLastMessageTimestamp)
        private val txtUnreadCount: TextView? = view.findViewById(R.id.txtUnreadCount)
        private val img1: ImageView? = view.findViewById(R.id.img1)
        private var channel: Channel? = null

        init {
            // A tap before the first bind is ignored because channel is still null; a tap after
            // binding throws if no listener was set.
            itemView.setOnClickListener {
                channel?.let {
                    clickListener!!.onChannelClicked(it)
                }
            }
        }

        fun bindView(channel: Channel) {
            this.channel = channel
            val channelTitle = ContentUtils.getName(channel)

            // A blank name leaves whatever title the reused row already showed.
            if (!channelTitle.isBlank()) {
                txtChannelTitle?.text = ContentUtils.getName(channel)
            }

            // Only the last message feeds the summary, and an empty message list leaves the
            // previous summary in place; blank text with attachments is shown as "Photo".
            if (channel.messages.isNotEmpty()) {
                if (channel.messages[channel.messages.lastIndex].text.isBlank() && channel.messages[channel.messages.lastIndex].attachments.isNotEmpty())
                    txtChannelSummary?.text = "Photo"
                else txtChannelSummary?.text =
                    channel.messages[channel.messages.lastIndex].text
            }
            // A count of zero hides the badge; any other value, including null, shows it.
            if (channel.unreadCount == 0) {
                txtUnreadCount?.visibility = View.GONE
            } else {
                txtUnreadCount?.visibility = View.VISIBLE
                txtUnreadCount?.text = channel.unreadCount?.toString()
            }
            // A null time makes parse fail, so the catch runs and the label is left empty; text
            // that doesn't match INPUT_DATE_FORMAT is shown as it is.
            try {
                txtLastMessageTimestamp?.text =
                    OUTPUT_TIME_FORMAT.format(INPUT_DATE_FORMAT.parse(channel.lastMessageAt?.toString()))
            } catch (e: Exception) {
                e.printStackTrace()
                txtLastMessageTimestamp?.text = channel.lastMessageAt?.toString()
            }
        }
    }
}
