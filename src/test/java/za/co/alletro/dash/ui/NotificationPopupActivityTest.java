package za.co.alletro.dash.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import za.co.alletro.dash.AppHost;
import za.co.alletro.dash.R;
import za.co.alletro.dash.fcm.MyFirebaseMessagingService;
import za.co.alletro.dash.helper.PrefUtils;
import za.co.alletro.dash.ui.chat.ChatActivity;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationPopupActivityTest {

    private static final String EMAIL = "thandi@example.com";

    private Application app;

    @Before
    public void setUp() {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager keeps one instance per process; the device starts each test afresh.
        org.robolectric.util.ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    // A push shows the popup, OK opens the orders; a tapped rating push opens the rating; a tapped chat push opens the chat.
    @Test
    public void pushesOpenOrdersRatingAndChat() throws Exception {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        AppHost.signIn(host, EMAIL, "Password1");
        // If several orders are processing the last one wins; if none is, orderID stays null and
        // Long.parseLong throws.
        String orderID = null;
        for (JsonObject order : StandInServer.orders(EMAIL)) {
            if (order.get("status").getAsString().equals("processing")) orderID = order.get("ID").getAsString();
        }

        // The order is placed; while its confirmation shows, a push arrives, relayed by the messaging service.
        OrderConfirmationActivity.Companion.launchActivity(host, Long.parseLong(orderID), "R 120.00", "Card");
        // Fails unless the next screen started by the host is the confirmation.
        open(host, OrderConfirmationActivity.class);
        // FCM hands it to the service with its notification (the gcm.n. keys) beside its data.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("dash@fcm.googleapis.com")
                        .addData("gcm.n.e", "1")
                        .addData("gcm.n.title", "Your shopper has started")
                        .addData("gcm.n.body", "Lerato is picking your groceries.")
                        .addData("event", "onecart.order.shopper.started")
                        .addData("orderID", orderID)
                        .addData("deliveryTaskID", "")
                        .build());
        // The service posts its work to the main looper; idling it runs that work.
        ShadowLooper.idleMainLooper();
        Intent shown = shadowOf(app).getNextStartedActivity();
        // Other screens may have been started on the application first; if no popup is found, the
        // loop ends in a NullPointerException.
        while (shown.getComponent() == null || !shown.getComponent().getClassName().equals(NotificationPopupActivity.class.getName())) {
            shown = shadowOf(app).getNextStartedActivity();
        }
        NotificationPopupActivity popup = Robolectric.buildActivity(NotificationPopupActivity.class, shown).setup().get();
        assertEquals("Your shopper has started", ((TextView) popup.findViewById(R.id.txtPushTitle)).getText().toString());
        assertEquals("Lerato is picking your groceries.", ((TextView) popup.findViewById(R.id.txtPushBody)).getText().toString());

        // OK opens the dashboard on the orders, which are loaded again.
        popup.findViewById(R.id.txtBtnOk).performClick();
        DashboardActivity dashboard = open(popup, DashboardActivity.class);
        assertEquals(R.id.navOrders, ((BottomNavigationView) dashboard.findViewById(R.id.navigation)).getSelectedItemId());
        // The refresh flag is cleared once the orders have loaded again.
        AppHost.waitUntil(() -> !PrefUtils.getRefreshOrdersView(dashboard));

        // The driver's completion push, tapped in the tray, opens the app and then the rating of the order.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("payload", "{\"event\":\"onecart.order.driver.completed\",\"orderID\":\"" + orderID + "\",\"deliveryTaskID\":\"\"}"))
                .setup().get();
        // Advances two seconds of looper time so posts the splash delays are run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        DashboardActivity rated = open(splash, DashboardActivity.class);
        // The dashboard opened from the payload starts the rating itself.
        Intent rate = shadowOf(rated).getNextStartedActivity();
        assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals(orderID, rate.getStringExtra("orderID"));

        // A tapped chat notification opens the dashboard on the order's chat.
        DashboardActivity fromChat = Robolectric.buildActivity(DashboardActivity.class, new Intent("OPEN_ACTIVITY_1")
                .putExtra("channel", "{\"id\":\"" + orderID + "\",\"type\":\"messaging\"}")).setup().get();
        Intent chat = shadowOf(fromChat).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat id is the channel's type and id joined by a colon.
        assertEquals("messaging:" + orderID, chat.getStringExtra("CID"));
        assertFalse(chat.getBooleanExtra("VIEW_CHAT_HISTORY", true));
    }

    /** Builds the screen the given one started last, as the device would show it. */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // Fails when the next started screen is of another type.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
