/*
 * Shows one Stream Chat channel conversation and lets the user send text or one photo at a time.
 * onCreate reads the channel values from the launching intent. initChatMessages then wires the
 * Stream client, ChatDomain, adapter and live observers, and initListeners hooks up the buttons.
 * Typed text goes straight to chatDomain.sendMessage. A photo picked from the gallery or camera is
 * held in imageBitmap, previewed, then compressed and Base64-uploaded through uploadChatFile, and
 * the returned file URL is sent as an image attachment. Presence, typing and read states update
 * the header and adapter as channel events and LiveData arrive.
 */
package za.co.alletro.dash.ui.chat

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.za.alletro.dash.model.responseModels.BaseResponse

import io.getstream.chat.android.client.api.models.FilterObject
import io.getstream.chat.android.client.api.models.QuerySort
import io.getstream.chat.android.client.channel.ChannelClient
import io.getstream.chat.android.client.events.UserStartWatchingEvent
import io.getstream.chat.android.client.events.UserStopWatchingEvent
import io.getstream.chat.android.client.models.Attachment
import io.getstream.chat.android.client.models.ContentUtils
import io.getstream.chat.android.client.models.Filters
import io.getstream.chat.android.client.models.Member
import io.getstream.chat.android.client.models.Message
import io.getstream.chat.android.client.models.User
import io.getstream.chat.android.client.utils.observable.Disposable
import io.getstream.chat.android.livedata.ChatDomain

import java.io.ByteArrayOutputStream
import java.util.Date
import java.util.UUID

import retrofit2.Callback
import retrofit2.Response

import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.chat.ChatAdapter
import za.co.alletro.dash.custom.CustomToast
import za.co.alletro.dash.fragments.ImagePreviewFragment
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.requestModels.UploadFileReq
import za.co.alletro.dash.model.responseModels.chat.ImageResponse
import za.co.alletro.dash.ui.AddAddressActivity
import za.co.alletro.dash.ui.BaseActivity

class ChatActivity : BaseActivity() {

    /**
     * Set in initChatMessages from cid. Typing events, read marking, the member query and the
     * event subscription all go through it, so it stays null until that setup runs.
     */
    private var channelClient: ChannelClient? = null
    /**
     * Subscription handle from listenToChannelEvents, kept so onDestroy can dispose it.
     */
    private var channelEvents: Disposable? = null
    internal var chatAdapter: ChatAdapter? = null
    private lateinit var chatDomain: ChatDomain
    /**
     * Photo waiting to be sent. It is set after a gallery or camera pick, cleared when the preview
     * is dismissed or an image send succeeds, and read by sendMessage and uploadImageToGetStream.
     */
    internal var imageBitmap: Bitmap? = null

    /**
     * When true the screen is read-only: input is disabled, the header reads "Chat History" and
     * presence events always show offline.
     */
    private var isViewChatHistory: Boolean = false

    /**
     * Request code for the permission prompt; onRequestPermissionsResult only reacts to this
     * value.
     */
    var PERMISSION_CODE = 1001
    /**
     * Request codes that let onActivityResult tell a gallery pick from a camera capture.
     */
    private val GALLERY = 1
    private val CAMERA = 2
    /**
     * Sender of outgoing messages, holding only the stored chat user's ID; assigned in onCreate
     * before any send can happen.
     */
    private lateinit var user : User
    var customer_image_status: String = ""

    /**
     * Channel CID used by the Stream client, watchChannel and every outgoing message.
     */
    private var cid: String = ""
    /**
     * Sent as channelID in the upload request rather than cid.
     */
    private var id: String = ""
    private var channelName : String = ""
    /**
     * Last caption entered in the preview. It becomes the text of the next image message,
     * including one sent from the send button.
     */
    private var imageCaption: String = ""

    companion object{
        /**
         * Does nothing when activity is null. The extra keys must match those read in onCreate.
         */
        fun startActivity(activity: BaseActivity?, cid: String, id: String,
                          channelName: String, isViewChatHistory: Boolean){
            if (activity != null){
                val intent = Intent(activity, ChatActivity::class.java)
                intent.putExtra("CID",cid)
                intent.putExtra("ID",id)
                intent.putExtra("CHANNEL_NAME",channelName)
                intent.putExtra("VIEW_CHAT_HISTORY",isViewChatHistory)
                Functions.fireIntent(activity,intent,true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        // Missing extras fall back to empty strings, so cid and id are never null and the check
        // below only catches blank values.
        cid = intent.getStringExtra("CID") ?:""
        id = intent.getStringExtra("ID") ?: ""
        channelName = intent.getStringExtra("CHANNEL_NAME") ?: ""
        isViewChatHistory = intent.getBooleanExtra("VIEW_CHAT_HISTORY",false)

        // Only shows a toast; setup continues with the blank values.
        if (cid.isNullOrBlank() || id.isNullOrBlank()){
            CustomToast.makeText(this@ChatActivity,
                "Something went wrong!",2).show()
        }

        val user = PrefUtils.getChatUser(this)

        // Only the ID is copied into the User used as the sender of outgoing messages.
        this.user = User(id = user.userID)

        // The member query started here answers asynchronously and can replace the title that
        // initViews sets to channelName.
        initChatMessages()
        initViews()
        initListeners()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.txtChatTitle)?.text = channelName
        // Disabling these controls blocks both text sends and photo picks while viewing history.
        if (isViewChatHistory){
            findViewById<TextView>(R.id.txtOnlineIndicator)?.text = "Chat History"
            findViewById<EditText>(R.id.messageInput)?.isEnabled = false
            findViewById<AppCompatImageView>(R.id.sendButton)?.isEnabled = false
            findViewById<AppCompatImageView>(R.id.attachButton)?.isEnabled = false
        }
    }

    private fun initListeners() {
        findViewById<ImageView>(R.id.imgExitChat)?.setOnClickListener {
            onBackPressed()
        }
        findViewById<AppCompatImageView>(R.id.attachButton)?.setOnClickListener {
            // Runtime permissions exist only from API 23 (M); below that the picker opens
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only the camera permission is checked before showing the picker.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                    // Both permissions are requested, but onRequestPermissionsResult decides on
                    // the first result, the camera one.
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        PERMISSION_CODE
                    )
                }else{
                    showPictureDialog()
                }
            }
            else{
                showPictureDialog()
            }
        }
        findViewById<AppCompatImageView>(R.id.sendButton)?.setOnClickListener {
            sendMessage()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The channel's events stop reaching this screen once it is gone.
        channelEvents?.dispose()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Functions.fireIntent(this,false)
    }

    private fun initChatMessages() {
        // Without a client, initClient() runs and this method calls itself to redo the whole
        // setup.
        if (baseChatClient() != null){
            val user = PrefUtils.getChatUser(this)

            // The built domain is not kept here; it is read back through ChatDomain.instance()
            // below, so this build must come first. Offline storage and user presence are turned
            // on.
            ChatDomain.Builder(baseChatClient()!!,this)
                .offlineEnabled()
                .userPresenceEnabled()
                .build()

            chatAdapter = ChatAdapter(this)
            // The adapter gets the current user's ID and the history flag before any messages
            // arrive.
            chatAdapter!!.setCurrentUserID(user.userID)
            chatAdapter!!.setIsViewChatHistory(isViewChatHistory)

            findViewById<RecyclerView>(R.id.rv_chats)?.layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.rv_chats)?.adapter = chatAdapter

            chatDomain = ChatDomain.instance()
            // channelClient must be set before listenToChannelEvents, which dereferences it with
            // !!, and before markAsRead.
            channelClient = baseChatClient()!!.channel(cid)

            listenToChannelEvents()
            markAsRead()

            // Excludes the current user, so the member query returns only the other participants.
            val filter: FilterObject = Filters.and(
                Filters.nin("id", listOf(user.userID))
            )
            val sort = QuerySort<Member>()
            // Offset 0, limit 3; only the first returned member feeds the title and presence
            // indicator. For example, member name M in channel C gives the title "M  C", with two
            // spaces.
            channelClient?.queryMembers(0,3, filter,sort)?.enqueue { membersResult ->
                if (membersResult.isSuccess && membersResult.data().isNotEmpty()) {
                    val memName = ContentUtils.getName(membersResult.data()[0].user)

                    val nameToDisplay = "$memName  $channelName"
                    findViewById<TextView>(R.id.txtChatTitle)?.text = nameToDisplay

                    // Unlike listenToChannelEvents, this check ignores isViewChatHistory and goes
                    // only by the member's online flag.
                    if (membersResult.data()[0].user.online){
                        findViewById<ImageView>(R.id.imgOnlineIndicator)
                            ?.setImageResource(R.drawable.custom_toast_success_background)
                        findViewById<TextView>(R.id.txtOnlineIndicator)
                            ?.text = getString(R.string.active_now)
                    }
                    else{
                        findViewById<ImageView>(R.id.imgOnlineIndicator)
                            ?.setImageResource(R.drawable.custom_toast_error_background)
                        findViewById<TextView>(R.id.txtOnlineIndicator)
                            ?.text = getString(R.string.offline_now)
                    }
                }
            }

            // Each edit fires onTextChanged then afterTextChanged, so every change sends a
            // keystroke event followed at once by stopTyping.
            findViewById<EditText>(R.id.messageInput)?.addTextChangedListener(object :
                TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    channelClient?.stopTyping()?.enqueue()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    channelClient?.keystroke()?.enqueue()
                }
            })

            // Watches the channel through ChatDomain, loading up to 150 messages. The LiveData
            // below is observed with this activity as owner, so updates stop when it is destroyed.
            chatDomain.watchChannel(
                cid,
                messageLimit = 150
            ).enqueue { result ->
                if (result.isSuccess) {
                    val controller = result.data()

                    val messagesLiveData = controller.messages
                    // Each non-empty update marks the channel read again, replaces the adapter's
                    // list and scrolls to the newest message; an empty list leaves the screen as
                    // it was.
                    messagesLiveData.observe(this) { messages ->
                        if (messages.isNotEmpty()){
                            markAsRead()
                            chatAdapter!!.setMessages(messages)
                            findViewById<RecyclerView>(R.id.rv_chats).scrollToPosition(messages.lastIndex)
                        }
                    }

                    val typingLiveData = controller.typing
                    typingLiveData.observe(this) { typingState ->
                        if (typingState.users.isNotEmpty()) {
                            // With two typers this shows both names, joined by ", ", each ending
                            // in "is typing...". When typing ends, the typer is still online.
                            findViewById<TextView>(R.id.txtOnlineIndicator)?.text = typingState.users.joinToString(
                                prefix = ""
                            ) { "${ContentUtils.getName(it)} is typing..." }
                        } else if (findViewById<TextView>(R.id.txtOnlineIndicator)?.text?.endsWith("is typing...") == true) {
                            // The indicator is reset only if it still shows a typing text, so an
                            // offline or history label set elsewhere is left alone.
                            findViewById<TextView>(R.id.txtOnlineIndicator)?.text = getString(R.string.active_now)
                        }
                    }

                    val readsLiveData = controller.reads
                    // Read states of the current user are skipped; each other member's read is
                    // passed to the adapter for its receipts.
                    readsLiveData.observe(this) { reads ->
                        if (reads.isNotEmpty()) {
                            reads.forEach {
                                if (it.user.id != user.userID){
                                    chatAdapter!!.updateReadReceipts(it)
                                }
                            }
                        }
                    }
                }
            }
        }else{
            initClient()
            initChatMessages()
        }
    }

    private fun listenToChannelEvents(){
        // Both event types are handled the same way: the event user's online flag picks the active
        // or offline indicator, and history mode always picks offline. Any other event is ignored.
        channelEvents = channelClient!!.subscribe { event ->
            if (event is UserStartWatchingEvent) {
                if (event.user.online && !isViewChatHistory){
                    findViewById<ImageView>(R.id.imgOnlineIndicator)
                        ?.setImageResource(R.drawable.custom_toast_success_background)
                    findViewById<TextView>(R.id.txtOnlineIndicator)
                        ?.text = getString(R.string.active_now)
                }else{
                    findViewById<ImageView>(R.id.imgOnlineIndicator)
                        ?.setImageResource(R.drawable.custom_toast_error_background)
                    findViewById<TextView>(R.id.txtOnlineIndicator)
                        ?.text = getString(R.string.offline_now)
                }
            }else if (event is UserStopWatchingEvent) {
                if (event.user.online && !isViewChatHistory){
                    findViewById<ImageView>(R.id.imgOnlineIndicator)
                        ?.setImageResource(R.drawable.custom_toast_success_background)
                    findViewById<TextView>(R.id.txtOnlineIndicator)
                        ?.text = getString(R.string.active_now)
                }else{
                    findViewById<ImageView>(R.id.imgOnlineIndicator)
                        ?.setImageResource(R.drawable.custom_toast_error_background)
                    findViewById<TextView>(R.id.txtOnlineIndicator)
                        ?.text = getString(R.string.offline_now)
                }
            }
        }
    }

    /**
     * Marks the channel read on the server and, on success, redraws the list. It is called at
     * setup and on every non-empty message update.
     */
    private fun markAsRead(){
        channelClient?.markRead()?.enqueue { result ->
            if (result.isSuccess) {
                chatAdapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Text takes priority: when the box has text, only a text message is sent and any pending
     * image stays in imageBitmap. Blank text with a pending image uploads the image instead, and
     * blank text with no image just toasts.
     */
    private fun sendMessage() {
        val messageInput = findViewById<EditText>(R.id.messageInput)
        val messageText = messageInput?.text.toString()

        if (!messageText.isNullOrBlank()){
            val message = Message(
                cid = cid,
                text = messageText,
                createdAt = Date(),
                user = user
            )
            // The input is cleared and the keypad hidden before the send result is known.
            findViewById<EditText>(R.id.messageInput)?.text?.clear()

            Functions.hideKeyPad(this,
                findViewById<EditText>(R.id.messageInput).rootView
            )

            // On success the adapter is flagged for a sent-message update and redrawn; on failure
            // only a toast is shown.
            chatDomain.sendMessage(
                message
            ).enqueue { result ->
                if (result.isSuccess) {
                    chatAdapter!!.setIsMessageSentUpdate(true)
                    chatAdapter!!.notifyDataSetChanged()
                } else {
                    CustomToast.makeText(
                        this@ChatActivity,
                        "Couldn't send message please try again.",
                        2
                    ).show()
                }
            }
        }else if (imageBitmap != null){
            uploadImageToGetStream()
        }else{
            CustomToast.makeText(
                this@ChatActivity,
                "Please type something!",
                2
            ).show()
        }
    }

    private fun uploadImageToGetStream() {
        // saveImage JPEG-compresses and Base64-encodes the bitmap before it goes into the request
        // body.
        val encodedImage = saveImage(imageBitmap!!)
        val uploadFileReq = UploadFileReq()
        uploadFileReq.channelID = id
        // A random UUID name followed by ".jpeg" gives each upload its own file name.
        uploadFileReq.filename = UUID.randomUUID().toString() + ".jpeg"
        uploadFileReq.contentType = "image/jpeg"
        uploadFileReq.content = encodedImage

        // The session from PrefUtils is sent with the request.
        val call: retrofit2.Call<BaseResponse<ImageResponse>> = RetroFitService.getServerlessService().uploadChatFile(
            PrefUtils.getSESSION(this),
            uploadFileReq
        )
        val TAG = "UPLOAD_STREAM_FILE"
        call.enqueue(object : Callback<BaseResponse<ImageResponse>> {
            override fun onFailure(call: retrofit2.Call<BaseResponse<ImageResponse>>, t: Throwable) {
                closeProgress()
                Log.e(TAG, "${t.printStackTrace()}")
            }

            override fun onResponse(
                call: retrofit2.Call<BaseResponse<ImageResponse>>,
                response: Response<BaseResponse<ImageResponse>>
            ) {
                closeProgress()
                // 403 is let in even without a body, so it reaches the expired-session branch
                // below. Codes are compared as strings: 200 sends the image, 404 opens
                // AddAddressActivity and closes this screen, and 201 or 403 expires the session
                // and closes. Any other code toasts the response message.
                if (response.body() != null || response.code() == 403) {
                    if (response.code().toString() == "200") {
                        // Hides the attachment preview before the chat message is sent.
                        findViewById<ImageView>(R.id.imgAttachmentPreview)?.visibility = View.GONE

                        // The uploaded file's URL from the response details becomes the image
                        // attachment, and imageCaption becomes the message text.
                        val attachment = mutableListOf(
                            Attachment(
                                imageUrl = response.body()!!.details!!.file,
                                type = "image"
                            )
                        )
                        val message = Message(
                            cid = cid,
                            text = imageCaption,
                            attachments = attachment,
                            createdAt = Date(),
                            user = user
                        )

                        chatDomain.sendMessage(
                            message
                        ).enqueue { result ->
                            if (result.isSuccess) {
                                chatAdapter!!.notifyDataSetChanged()
                                // Unless the preview is closed, the bitmap is cleared only after a
                                // successful send, so after a failure the same image is sent again
                                // by the next send with blank text.
                                imageBitmap = null
                            } else {
                                CustomToast.makeText(
                                    this@ChatActivity,
                                    "Couldn't send message please try again.",
                                    2
                                ).show()
                            }
                        }
                    }
                    else if (response.code().toString() == "404") {
                        AddAddressActivity.startActivity(this@ChatActivity)
                        Functions.showToast(
                            this@ChatActivity,
                            response.message() ?: getString(R.string.something_went_wrong),
                            3
                        )
                        finish()
                    }
                    else if (response.code().toString() == "201" || response.code().toString() == "403"
                    ) {
                        expiredSessionResponse()
                        finish()
                    }
                    else {
                        Functions.showToast(
                            this@ChatActivity,
                            response.message() ?: getString(R.string.something_went_wrong),
                            3
                        )
                    }
                }
                else {
                    // Without a body, 404 gets its own toast and any other code a generic one.
                    if (response.code().toString() == "404") {
                        Functions.showToast(this@ChatActivity, "There are no malls nearby", 0, CustomToast.LENGTH_LONG)
                    }
                    else {
                        Functions.showToast(
                            this@ChatActivity,
                            getString(R.string.something_went_wrong),
                            3
                        )
                    }
                }
            }
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSION_CODE) {
            // Only the first result, for CAMERA, is checked; the storage result does not affect
            // whether the picker opens.
            if (grantResults.isNotEmpty() && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED
            ) {
                Log.e("Meassage", "Message")

                showPictureDialog()
            } else {
                Log.e("Meassage", "Message")
                Functions.showToast(this, "Permission Denied...", 0)
            }
        }
    }

    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setTitle("Select Action")
        val pictureDialogItems = arrayOf(
            "Select photo from gallery",
            "Capture photo from camera"
        )
        pictureDialog.setItems(
            pictureDialogItems
        ) { dialog, which ->
            when (which) {
                // Item index 0 is the gallery and 1 the camera, matching the order of
                // pictureDialogItems.
                0 ->
                    choosePhotoFromGallery()
                1 ->
                    takePhotoFromCamera()
            }
        }
        pictureDialog.show()
    }

    private fun takePhotoFromCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Without EXTRA_OUTPUT the camera returns only a small bitmap in the result's "data"
        // extra, which onActivityResult reads.
        startActivityForResult(intent, CAMERA)
    }

    private fun choosePhotoFromGallery() {
        val galleryIntent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )

        startActivityForResult(galleryIntent, GALLERY)
    }

    /**
     * resultCode is not checked; a returned data Intent is enough to read the image. The preview
     * is shown before imageBitmap is set, which works because its onSend only runs later on a user
     * action.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GALLERY) {
            if (data != null) {
                val contentURI = data.data
                try {
                    val bitmap =
                        MediaStore.Images.Media.getBitmap(contentResolver, contentURI)
                    showImageReviewBottomSheet(bitmap)
                    imageBitmap = bitmap
                } catch (e: java.io.IOException) {
                    e.printStackTrace()
                }
            }
        } else if (requestCode == CAMERA) {
            val bitmap: Bitmap
            if (data != null) {
                val extras: Bundle = data.extras!!
                try {
                    // The camera result bitmap is read from the "data" extra.
                    bitmap = extras.get("data") as Bitmap
                    showImageReviewBottomSheet(bitmap)
                    imageBitmap = bitmap
                } catch (e: java.io.IOException) {
                    e.printStackTrace()
                }
            }
        } else {
            // Any other request code only sets customer_image_status to "N".
            customer_image_status = "N"
        }
    }

    /**
     * Closing the preview drops the pending image; sending stores the caption and starts the
     * upload, which reads imageBitmap.
     */
    private fun showImageReviewBottomSheet(bitmap: Bitmap) {
        val fragment = ImagePreviewFragment(bitmap, object : ImagePreviewFragment.DismissListener {
            override fun onDismiss() {
                imageBitmap = null
            }

            override fun onSend(caption: String) {
                imageCaption = caption
                uploadImageToGetStream()
            }

        })
        fragment.show(supportFragmentManager, fragment.tag)
    }

    private fun saveImage(myBitmap: Bitmap): String {
        val bytes: ByteArrayOutputStream = ByteArrayOutputStream()
        // Quality 30 on the 0–100 JPEG scale trades detail for a smaller upload, and
        // Base64.DEFAULT wraps output lines every 76 characters.
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 30, bytes)
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)
    }

}
