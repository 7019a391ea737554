/*
 * Renders a conversation's messages in a RecyclerView, where each row holds both a right-hand
 * bubble for the current user's messages and a left-hand bubble for everyone else's.
 * onBindViewHolder compares each sender's id with currentUserID and calls setOwnMessage or
 * setOtherMessage. Each of these shows its own bubble and hides the other, so recycled rows don't
 * keep stale content. Own messages get a read or delivered label from the shopper's last-read time
 * and the chat-history flag. The user-id and history setters don't refresh rows and only affect
 * later binds, while setMessages and updateReadReceipts rebind everything.
 */
package za.co.alletro.dash.adapters.chat

import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import io.getstream.chat.android.client.models.ChannelUserRead
import io.getstream.chat.android.client.models.Message

import za.co.alletro.dash.R
import za.co.alletro.dash.ui.BaseActivity

class ChatAdapter(val context: BaseActivity) :
    RecyclerView.Adapter<ChatAdapter.Chat>() {
    private var currentUserID = ""
    /**
     * Null until setMessages is first called, and getItemCount reports zero rows until then.
     */
    private var messages: MutableList<Message>? = null
    private var isViewChatHistory = false
    private var shopperReads: ChannelUserRead? = null
    private var typingUser = ""
    private var isMessageSentUpdate = false

    fun setIsViewChatHistory(isViewChatHistory: Boolean) {
        this.isViewChatHistory = isViewChatHistory
    }

    fun setCurrentUserID(currentUserID: String) {
        this.currentUserID = currentUserID
    }

    fun setIsMessageSentUpdate(isMessageSentUpdate: Boolean) {
        this.isMessageSentUpdate = isMessageSentUpdate
    }

    fun updateReadReceipts(shopperReads: ChannelUserRead) {
        this.shopperReads = shopperReads
        notifyDataSetChanged()
    }

    /**
     * Stores a new mutable copy, so the caller's list can change without affecting the rows shown.
     */
    fun setMessages(messages: List<Message>) {
        this.messages = messages.toMutableList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Chat {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.item_chat_message, parent, false)
        return Chat(view)
    }

    override fun getItemCount(): Int {
        return messages?.size ?: 0
    }

    /**
     * The sender decides the side: a row whose user id differs from currentUserID is drawn as
     * another person's message.
     */
    override fun onBindViewHolder(holder: Chat, position: Int) {
        if (messages!![position].user.id != currentUserID) {
            /**
             * Code for setting Other Message
             */
            val text = messages!![position].text
            holder.setOtherMessage(position, text, messages!![position])
        } else {
            /**
             * Code for setting My Message
             */
            holder.setOwnMessage(position, messages!![position])
        }
    }

    /**
     * Holds the views for both bubbles; because rows are recycled, every bind must reset the
     * visibility of the side it doesn't use.
     */
    inner class Chat(view: View) : RecyclerView.ViewHolder(view) {
        // Own Message
        private val ownMessage: LinearLayout = view.findViewById(R.id.right_bubble)
        private val ownMessageText: TextView = view.findViewById(R.id.right_text)
        private val ownMessageImage: ImageView = view.findViewById(R.id.right_image)
        private val ownMessageTimestamp: TextView = view.findViewById(R.id.right_timestamp)
        private val ownMessageTimestampWithCaption: TextView =
            view.findViewById(R.id.right_timestamp_img_cap)
        private val txtReadIndicator: TextView = view.findViewById(R.id.txtReadIndicator)

        // Other Message
        private val otherMessage: LinearLayout = view.findViewById(R.id.left_bubble)
        private val otherMessageText: TextView = view.findViewById(R.id.left_text)
        private val typingIndicator: TextView = view.findViewById(R.id.txtTypingIndicator)
        private val otherMessageImage: ImageView = view.findViewById(R.id.left_image)
        private val otherMessageTimestamp: TextView = view.findViewById(R.id.left_timestamp)
        private var positionIndex = -1

        fun setOwnMessage(position: Int, message: Message) {
            positionIndex = position
            ownMessageText.text = message.text
            // A missing creation time hides the plain time and the read label, though the image
            // branch below can show the time again.
            if (message.createdAt != null) {
                ownMessageTimestamp.text =
                    DateFormat.format("hh:mm a", message.createdAt).toString()
                ownMessageTimestampWithCaption.text =
                    DateFormat.format("hh:mm a", message.createdAt).toString()
                ownMessageTimestamp.visibility = View.VISIBLE
                txtReadIndicator.visibility = View.VISIBLE
            } else {
                ownMessageTimestamp.visibility = View.GONE
                txtReadIndicator.visibility = View.GONE
            }
            // The label reads "read" when the shopper's last read is later than this message, for
            // example last read at 10:05 against a message sent at 10:00; otherwise it is
            // "delivered" in a live chat and "read" when viewing history.
            if ((shopperReads?.lastRead != null) && message.createdAt != null && (shopperReads?.lastRead!!.after(message.createdAt))) {
                txtReadIndicator.text = context.getString(R.string.read)
            } else if(!isViewChatHistory) {
                txtReadIndicator.text = context.getString(R.string.delivered)
            }else{
                txtReadIndicator.text = context.getString(R.string.read)
            }
            // Only the first attachment is shown, and only when it has an image URL; the camera
            // drawable stands in until Glide replaces it with the centre-cropped image.
            if (message.attachments.isNotEmpty() && !message.attachments[0].imageUrl.isNullOrBlank()) {
                ownMessageImage.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.ic_camera,
                        null
                    )
                )
                ownMessageImage.visibility = View.VISIBLE
                // With no caption the plain time shows; with a caption the time moves to the
                // caption's timestamp view instead.
                if (message.text.isBlank()) {
                    ownMessageText.visibility = View.GONE
                    ownMessageTimestamp.visibility = View.VISIBLE
                    ownMessageTimestampWithCaption.visibility = View.GONE
                } else {
                    ownMessageText.visibility = View.VISIBLE
                    ownMessageTimestamp.visibility = View.GONE
                    ownMessageTimestampWithCaption.visibility = View.VISIBLE
                }

                val options = RequestOptions().centerCrop()
                Glide.with(context)
                    .load(message.attachments[0].imageUrl)
                    .apply(options)
                    .into(ownMessageImage)
                ownMessageImage.setOnClickListener {
                }
            } else {
                // Text-only rows hide the image and any caption timestamp left over from an
                // earlier bind.
                ownMessageImage.visibility = View.GONE
                ownMessageText.visibility = View.VISIBLE
                ownMessageTimestampWithCaption.visibility = View.GONE
            }
            // The net result is the right bubble visible and the left one hidden.
            ownMessage.visibility = View.GONE
            ownMessage.visibility = View.VISIBLE
            otherMessage.visibility = View.GONE
        }

        fun setOtherMessage(position: Int, text: String, message: Message) {
            positionIndex = position
            // The read label belongs only to own messages, so it is hidden on other people's rows.
            txtReadIndicator.visibility = View.GONE

            context.runOnUiThread { otherMessageText.visibility = View.VISIBLE }
            otherMessageText.text = text

            // Only the last row shows the typing indicator with typingUser's text, and the bubble
            // background and padding are added only when that text is non-empty.
            if (messages != null && position == messages!!.size - 1) {
                context.runOnUiThread {
                    typingIndicator.visibility = View.VISIBLE
                    typingIndicator.text = typingUser
                    if (typingIndicator.text.isNotEmpty()) {
                        typingIndicator.setBackgroundResource(R.drawable.left_chat_bubble)
                        typingIndicator.setPadding(20, 20, 20, 20)
                    }
                }
            } else {
                // Other rows hide the indicator and reset its background, since a recycled row may
                // still carry the bubble from when it was the last row.
                context.runOnUiThread {
                    typingIndicator.visibility = View.GONE
                    typingIndicator.setBackgroundResource(R.color.white_transparent)
                }
            }
            // Same first-attachment rule as own messages: a placeholder drawable first, then Glide
            // loads the image, and blank text hides the text view.
            if (message.attachments.isNotEmpty() && !message.attachments[0].imageUrl.isNullOrBlank()) {
                otherMessageImage.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.ic_camera,
                        null
                    )
                )
                otherMessageImage.visibility = View.VISIBLE
                if (message.text.isBlank()) {
                    otherMessageText.visibility = View.GONE
                } else {
                    otherMessageText.visibility = View.VISIBLE
                }
                val options = RequestOptions().centerCrop()
                Glide.with(context)
                    .load(message.attachments[0].imageUrl)
                    .apply(options)
                    .into(otherMessageImage)
                otherMessageImage.setOnClickListener {
                }
            } else {
                otherMessageImage.visibility = View.GONE
            }
            otherMessage.visibility = View.GONE
            otherMessage.visibility = View.VISIBLE
            // Without a creation time the timestamp is left empty.
            otherMessageTimestamp.text =
                if (message.createdAt != null) DateFormat.format("hh:mm a", message.createdAt).toString() else ""
            // Hides the right side and its time so a recycled own-message row doesn't show
            // through.
            ownMessage.visibility = View.GONE
            ownMessageTimestamp.visibility = View.GONE
        }
    }
}
