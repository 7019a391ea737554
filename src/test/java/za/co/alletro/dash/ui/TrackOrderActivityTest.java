package za.co.alletro.dash.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import obvalin.tookantrack.Trackio;
import obvalin.tookantrack.metering.utils.TrackerPrefs;
import stubs.server.StandInServer;
import za.co.alletro.dash.AppHost;
import za.co.alletro.dash.R;

@RunWith(RobolectricTestRunner.class)
public class TrackOrderActivityTest {

    // Job 20: Track driver opens the tracking screen of the order's delivery task.
    @Test
    public void trackDriverShowsTheDriverAndTheEta() throws Exception {
        AppHost.start();
        Application app = RuntimeEnvironment.getApplication();
        for (Class<?> type : new Class<?>[] {Trackio.class, TrackerPrefs.class, LocalBroadcastManager.class}) clearSingleton(type);
        // The device binds Paho's MqttService when the tracker asks for it.
        MqttService mqtt = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), mqtt.onBind(new Intent()));

        // What the Orders tab's Track driver does with the order's delivery task.
        BaseActivity orders = Robolectric.buildActivity(BaseActivity.class).setup().get();
        TrackOrderActivity.Companion.startActivity(orders, "Orders", "7001");
        Intent track = shadowOf(orders).getNextStartedActivity();
        TrackOrderActivity activity = Robolectric.buildActivity(TrackOrderActivity.class, track).setup().get();

        TextView eta = activity.findViewById(R.id.txtEta);
        AppHost.waitUntil(() -> "Arriving in 7 minutes".contentEquals(eta.getText()));
        assertEquals("Sipho Dlamini", text(activity, R.id.txtDriverName));
        assertEquals("CA 123-456", text(activity, R.id.txtDescription));
        assertEquals("12 Kloof Street, Gardens, Cape Town", text(activity, R.id.txtAddress));

        // The driver's device publishes a position two blocks from the drop-off.
        MqttClient driver = new MqttClient("tcp://mqtt.service.example:1883", MqttClient.generateClientId(), new MemoryPersistence());
        driver.connect();
        driver.publish(StandInServer.trackingSessionOf("7001"), "[{\"location\":[{\"lat\":-33.9270,\"lng\":18.4110}]}]".getBytes(UTF_8), 1, true);
        driver.disconnect();
        AppHost.waitUntil(() -> "Arriving in 1 minutes".contentEquals(eta.getText()));

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.txtCallDriver).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+27823334444", call.getDataString());
        activity.findViewById(R.id.txtWhatsApp).performClick();
        Intent whatsApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        assertTrue(whatsApp.getDataString(), whatsApp.getDataString().startsWith("https://api.whatsapp.com/send?phone="));
        assertTrue(whatsApp.getDataString(), whatsApp.getDataString().endsWith("27823334444"));
        Trackio.get().stopTrackingLocation();
    }

    private static String text(TrackOrderActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The tracker's singletons live in static fields; the test starts from a fresh process. */
    private static void clearSingleton(Class<?> type) throws Exception {
        for (Field f : type.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == type) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }
}
