/*
 * Tests the order chat under Robolectric: the main test signs in, lets the dashboard connect the
 * chat user and this device's push token, then plays the shopper through a second ChatClient that
 * creates the order's channel, writes, types and reads. The app's screens are walked in order,
 * dashboard bubble to ChannelActivity to ChatActivity, each built by open from the intent the
 * previous one started. rows and row measure and lay out a RecyclerView before reading its
 * children, since Robolectric lays nothing out by itself. A second test drives ChatAdapter
 * directly for reused rows and missing times, and a third covers a signed-in user the server has
 * no address for.
 */
package za.co.alletro.dash.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import co.za.alletro.dash.model.requestModels.RegisterReq;
import io.getstream.chat.android.client.ChatClient;
import io.getstream.chat.android.client.ChatService;
import io.getstream.chat.android.client.channel.ChannelClient;
import io.getstream.chat.android.client.models.Attachment;
import io.getstream.chat.android.client.models.ChannelUserRead;
import io.getstream.chat.android.client.models.Message;
import io.getstream.chat.android.client.models.User;
import stubs.server.StandInServer;
import za.co.alletro.dash.AppHost;
import za.co.alletro.dash.R;
import za.co.alletro.dash.adapters.chat.ChatAdapter;
import za.co.alletro.dash.fcm.MyFirebaseMessagingService;
import za.co.alletro.dash.fragments.ImagePreviewFragment;
import za.co.alletro.dash.helper.PrefUtils;
import za.co.alletro.dash.model.RetroFitService;
import za.co.alletro.dash.ui.AddAddressActivity;
import za.co.alletro.dash.ui.BaseActivity;
import za.co.alletro.dash.ui.DashboardActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * The signed-in customer; the server data for this email supplies the orders and the
     * customerID read below.
     */
    private static final String EMAIL = "thandi@example.com";
    /**
     * Chat user ID of the shopper, used both to connect her client and as a channel member.
     */
    private static final String SHOPPER = "shopper-lerato";

    private Application app;

    @Before
    public void setUp() {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    // The shopper writes; the bubble, the channel list and the chat show it; the user answers with text and a photo.
    @Test
    public void chatWithTheShopper() throws Exception {
        // At install Firebase gives this device its token, which the messaging service stores.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-of-this-phone");
        // A plain BaseActivity hosts the sign-in and starts the first dashboard.
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        AppHost.signIn(host, EMAIL, "Password1");
        String orderID = null;
        // Picks the order with status processing; if several match, the last one listed wins, and
        // with none orderID stays null.
        for (com.google.gson.JsonObject order : StandInServer.orders(EMAIL)) {
            if (order.get("status").getAsString().equals("processing")) orderID = order.get("ID").getAsString();
        }
        // The chat user ID is the customerID prefixed with customer-, which the dashboard's chat
        // user must match.
        String customer = "customer-" + StandInServer.user(EMAIL).get("customerID").getAsString();

        // The dashboard gets the chat user and connects it with this device.
        DashboardActivity.Companion.startActivity(host, "Splash");
        DashboardActivity first = open(host, DashboardActivity.class);
        // A non-empty connection ID marks that the dashboard finished connecting the chat user.
        AppHost.waitUntil(() -> !PrefUtils.getStreamConnID(first).isEmpty());
        assertEquals(customer, PrefUtils.getChatUser(first).getUserID());
        // The chat service's devices map, keyed by user ID, shows that the Firebase token stored
        // at install was registered for this customer.
        Map<String, Set<String>> devices = ReflectionHelpers.getField(ChatService.INSTANCE, "devices");
        assertTrue(devices.get(customer).contains("fcm-token-of-this-phone"));
        assertFalse(ShadowToast.showedToast("Couldn't connect user to chat notifications!"));

        // The shopper opens the order's channel and writes.
        ChatClient shopper = new ChatClient.Builder("stream-key", app).build();
        Map<String, Object> name = new HashMap<>();
        name.put("name", "Lerato Mokoena");
        // execute() runs the call synchronously, so the shopper is connected before the channel is
        // made.
        assertTrue(shopper.connectUser(new User(SHOPPER, name, false), "shopper-token").execute().isSuccess());
        // The channel ID is messaging: plus the order ID, the same ID the history screen opens
        // near the end.
        ChannelClient channel = shopper.channel("messaging:" + orderID);
        Map<String, Object> title = new HashMap<>();
        title.put("name", "Order #" + orderID);
        assertTrue(channel.create(Arrays.asList(SHOPPER, customer), title).execute().isSuccess());
        channel.sendMessage(message("Hi Thandi, I'm Lerato, your shopper today.")).execute();

        // Back on the dashboard, the bubble shows one unread message and opens the channel list.
        DashboardActivity.Companion.startActivity(first, "OrderConfirmation");
        DashboardActivity dashboard = open(first, DashboardActivity.class);
        AppHost.waitUntil(() -> dashboard.findViewById(R.id.rlChatBubble).getVisibility() == View.VISIBLE);
        assertEquals("1", text(dashboard.findViewById(R.id.unread_message_count)));
        dashboard.findViewById(R.id.rlChatBubble).performClick();
        ChannelActivity channels = open(dashboard, ChannelActivity.class);
        RecyclerView channelRows = channels.findViewById(R.id.rvChannels);
        // The channel list loads asynchronously; rows() lays the list out again on each poll.
        AppHost.waitUntil(() -> rows(channelRows) == 1);
        View row = row(channelRows, 0);
        assertEquals("Order #" + orderID, text(row.findViewById(R.id.txtChannelTitle)));
        assertEquals("Hi Thandi, I'm Lerato, your shopper today.", text(row.findViewById(R.id.txtChannelSummary)));
        assertEquals("1", text(row.findViewById(R.id.txtUnreadCount)));

        // The chat shows the shopper, online, and her message; opening it reads it.
        row.performClick();
        // The row click started the chat screen; its intent is built here with a controller kept
        // for destroying the screen at the end.
        ActivityController<ChatActivity> chatScreen = Robolectric.buildActivity(ChatActivity.class, shadowOf(channels).getNextStartedActivity()).setup();
        ChatActivity chat = chatScreen.get();
        RecyclerView messages = chat.findViewById(R.id.rv_chats);
        AppHost.waitUntil(() -> rows(messages) == 1);
        assertEquals("Lerato Mokoena  Order #" + orderID, text(chat.findViewById(R.id.txtChatTitle)));
        assertEquals("Active now", text(chat.findViewById(R.id.txtOnlineIndicator)));
        assertEquals("Hi Thandi, I'm Lerato, your shopper today.", text(row(messages, 0).findViewById(R.id.left_text)));
        // Reading the message in the chat also hides the unread count on the dashboard, which is
        // still alive.
        AppHost.waitUntil(() -> dashboard.findViewById(R.id.unread_message_count).getVisibility() == View.GONE);

        // A keystroke event from the shopper turns the online line into a typing notice, and
        // stopTyping turns it back.
        channel.keystroke().execute();
        AppHost.waitUntil(() -> text(chat.findViewById(R.id.txtOnlineIndicator)).equals("Lerato Mokoena is typing..."));
        channel.stopTyping().execute();
        AppHost.waitUntil(() -> text(chat.findViewById(R.id.txtOnlineIndicator)).equals("Active now"));

        // The user answers; the shopper gets it, and reading it turns Delivered into Read.
        ((EditText) chat.findViewById(R.id.messageInput)).setText("Please pick ripe avocados.");
        chat.findViewById(R.id.sendButton).performClick();
        // The answer appears as a second row on the right side, first marked Delivered.
        AppHost.waitUntil(() -> rows(messages) == 2);
        View answer = row(messages, 1);
        assertEquals("Please pick ripe avocados.", text(answer.findViewById(R.id.right_text)));
        assertEquals("Delivered", text(answer.findViewById(R.id.txtReadIndicator)));
        // The shopper's watch of the channel returns the answer as its last message.
        assertEquals("Please pick ripe avocados.", lastMessage(channel).getText());
        // A short pause puts the read mark's time after the answer's creation time.
        Thread.sleep(5);
        channel.markRead().execute();
        AppHost.waitUntil(() -> text(row(messages, 1).findViewById(R.id.txtReadIndicator)).equals("Read"));

        // A photo from the camera, with a caption, goes up as a file and reaches the shopper as an image.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        chat.findViewById(R.id.attachButton).performClick();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the pick dialog is the camera, as the next assertion confirms.
        shadowOf(pick).clickOnItem(1);
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The photo returns as the data extra, the small bitmap ACTION_IMAGE_CAPTURE returns when
        // no output file is given.
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The preview fragment is added after the result, and its view exists only once it has
        // been created.
        AppHost.waitUntil(() -> preview(chat) != null && preview(chat).getView() != null);
        View sheet = preview(chat).getView();
        ((EditText) sheet.findViewById(R.id.edtCaption)).setText("Is this the bread you meant?");
        sheet.findViewById(R.id.txtSend).performClick();
        AppHost.waitUntil(() -> rows(messages) == 3);
        Message sent = lastMessage(channel);
        assertEquals("Is this the bread you meant?", sent.getText());
        assertEquals("image", sent.getAttachments().get(0).getType());
        String file = sent.getAttachments().get(0).getImageUrl();
        // The image URL's path starts with chat-, the order ID and a dash, and its last segment
        // must be a file the server saw uploaded.
        assertTrue(file, file.startsWith("https://serverless.dash.example/files/chat-" + orderID + "-"));
        assertTrue(StandInServer.uploadedFiles().contains(file.substring(file.lastIndexOf('/') + 1)));
        View photoRow = row(messages, 2);
        // The third row is the user's own, with the image shown and the caption as its text.
        assertEquals(View.VISIBLE, photoRow.findViewById(R.id.right_image).getVisibility());
        assertEquals("Is this the bread you meant?", text(photoRow.findViewById(R.id.right_text)));

        // A photo closed in its preview is not sent by a later send with an empty field.
        chat.findViewById(R.id.attachButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        camera = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        AppHost.waitUntil(() -> preview(chat) != null && preview(chat).getView() != null);
        // Closing the preview must drop the photo, so the send with an empty field below finds
        // nothing to send and shows the empty-text toast.
        preview(chat).getView().findViewById(R.id.imgClose).performClick();
        chat.findViewById(R.id.sendButton).performClick();
        assertTrue(ShadowToast.showedToast("Please type something!"));

        // The order's chat history shows the same conversation, read-only.
        ChatActivity.Companion.startActivity(dashboard, "messaging:" + orderID, orderID, orderID, true);
        ChatActivity history = open(dashboard, ChatActivity.class);
        RecyclerView past = history.findViewById(R.id.rv_chats);
        // The history holds the same three messages: the shopper's, the answer and the photo.
        AppHost.waitUntil(() -> rows(past) == 3);
        assertFalse(history.findViewById(R.id.messageInput).isEnabled());
        assertFalse(history.findViewById(R.id.sendButton).isEnabled());
        assertFalse(history.findViewById(R.id.attachButton).isEnabled());

        // With the chat connection lost, the channel list stops loading and says so.
        history.baseChatClient().disconnect();
        ChannelActivity.Companion.startActivity(history);
        ChannelActivity offline = open(history, ChannelActivity.class);
        AppHost.waitUntil(() -> ShadowToast.showedToast(offline.getString(R.string.something_went_wrong)));
        // The progress dialog is private and read by reflection; it must be hidden after the
        // failure.
        assertFalse(ReflectionHelpers.<Dialog>getField(offline, "progressDialog").isShowing());

        // A closed chat no longer follows the channel: the shopper going offline leaves it as it was.
        chatScreen.pause().stop().destroy();
        channel.watch().execute();
        shopper.disconnect();
        // Idling delivers anything posted to the main looper before the online line is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Active now", text(chat.findViewById(R.id.txtOnlineIndicator)));
    }

    // A photo row reused for a text, and rows of messages not yet given a creation time.
    @Test
    public void reusedRowsAndRowsWithoutATimeShowTheirMessage() {
        // This test drives ChatAdapter directly, with no chat backend.
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ChatAdapter adapter = new ChatAdapter(host);
        // Messages from customer-1 are the current user's and take the right-hand layout.
        adapter.setCurrentUserID("customer-1");
        adapter.updateReadReceipts(new ChannelUserRead(new User(SHOPPER, new HashMap<>(), true), new Date()));
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);
        // A photo message with empty text, so its right text view must be hidden.
        Message photo = message("");
        photo.setUser(new User("customer-1", new HashMap<>(), true));
        photo.setCreatedAt(new Date());
        photo.getAttachments().add(new Attachment("https://serverless.dash.example/files/photo.jpeg", "image"));
        adapter.setMessages(Arrays.asList(photo));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.right_text).getVisibility());
        Message own = message("On my way to the till?");
        own.setUser(photo.getUser());
        own.setCreatedAt(new Date());
        // The same single row is bound again with a text message, so a view hidden for the photo
        // must be shown again.
        adapter.setMessages(Arrays.asList(own));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.right_text).getVisibility());

        // Neither message now has a creation time; both must still bind, and the shopper's
        // timestamp shows empty.
        own.setCreatedAt(null);
        Message other = message("Yes, five minutes.");
        other.setUser(new User(SHOPPER, new HashMap<>(), true));
        adapter.setMessages(Arrays.asList(own, other));
        assertEquals(2, rows(list));
        assertEquals("", text(row(list, 1).findViewById(R.id.left_timestamp)));
    }

    // Error path: a user with no delivery address gets no chat user and is sent to add an address.
    @Test
    public void aUserWithoutAnAddressIsSentToAddOne() throws Exception {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // A new user is registered with only email, password and first name, so the server keeps
        // no address for them.
        RegisterReq request = new RegisterReq();
        request.setEmail("sizwe@example.com");
        request.setPassword("Password1");
        request.setFirstName("Sizwe");
        String session = RetroFitService.INSTANCE.getService().register("", request).execute().body().getDetails().getSession();
        // The session from registration and the logged-in flag make the app treat this user as
        // signed in.
        PrefUtils.setSESSION(host, session);
        PrefUtils.setLoggedIn(host, true);
        // The phone keeps an address and its mall that the server has no record of for this user.
        PrefUtils.setADDRESS(host, "12 Kloof Street, Gardens, Cape Town");
        PrefUtils.setMall(host, RetroFitService.INSTANCE.getServerlessService().getMall(session, "1").execute().body().getDetails());

        DashboardActivity.Companion.startActivity(host, "Splash");
        DashboardActivity dashboard = open(host, DashboardActivity.class);
        // The dashboard finishes itself once it finds the user has no address on the server.
        AppHost.waitUntil(dashboard::isFinishing);
        assertNull(PrefUtils.getChatUser(dashboard));
        boolean toAddress = false;
        // Drains every intent the dashboard started, since the address screen need not be the last
        // one.
        for (Intent next; (next = shadowOf(dashboard).getNextStartedActivity()) != null; ) {
            toAddress |= next.getComponent().getClassName().equals(AddAddressActivity.class.getName());
        }
        assertTrue(toAddress);
    }

    /** Builds the screen the given one started last, as the device would show it. */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // Each call consumes the next started intent, checks it targets the expected class, then
        // creates, starts and resumes that screen from it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static Message message(String text) {
        Message message = new Message();
        message.setText(text);
        return message;
    }

    private static Message lastMessage(ChannelClient channel) {
        // watch() fetches the channel state synchronously and the last element of its messages is
        // taken; an empty channel throws.
        List<Message> all = channel.watch().execute().data().getMessages();
        return all.get(all.size() - 1);
    }

    private static ImagePreviewFragment preview(ChatActivity chat) {
        // Returns the first ImagePreviewFragment attached to the chat, or null while none is.
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (f instanceof ImagePreviewFragment) return (ImagePreviewFragment) f;
        }
        return null;
    }

    /** Lays the list out as the screen would and gives the number of rows shown. */
    private static int rows(RecyclerView list) {
        // Measures at exactly 1080 by 4000 pixels and lays out; only rows that fit in 4000 pixels
        // become children, ample for the few messages here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getChildCount();
    }

    private static View row(RecyclerView list, int position) {
        // Lays out first so the children exist; position is a child index, which matches the
        // adapter position because the list is never scrolled.
        rows(list);
        return list.getChildAt(position);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
