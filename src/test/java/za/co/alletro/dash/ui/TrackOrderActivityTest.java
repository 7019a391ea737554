/*
 * Runs the order tracking screen end to end under Robolectric: it opens from a host activity,
 * shows driver, ETA and address from the server, follows a driver position published over MQTT,
 * draws markers and a route on the map, starts call and messaging intents, and drops its MQTT
 * session on destroy. The tracker library's static singletons are cleared and Paho's MqttService
 * is bound by hand first, because the tracker reaches the broker through that service. Checks wait
 * with AppHost.waitUntil where the screen updates from network or broker callbacks, and idle the
 * main looper where a map callback must be delivered.
 */
package za.co.alletro.dash.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import obvalin.tookantrack.Trackio;
import obvalin.tookantrack.metering.utils.TrackerPrefs;
import stubs.server.StandInServer;
import za.co.alletro.dash.AppHost;
import za.co.alletro.dash.R;

@RunWith(RobolectricTestRunner.class)
public class TrackOrderActivityTest {

    // Track driver opens the tracking screen of the order's delivery task.
    @Test
    public void trackDriverShowsTheDriverTheEtaAndTheMap() throws Exception {
        AppHost.start();
        Application app = RuntimeEnvironment.getApplication();
        // Each of these classes keeps its instance in a static field, which would otherwise carry
        // state from earlier tests in the same JVM.
        for (Class<?> type : new Class<?>[] {Trackio.class, TrackerPrefs.class, LocalBroadcastManager.class}) clearSingleton(type);
        // The device binds Paho's MqttService when the tracker asks for it.
        MqttService mqtt = Robolectric.setupService(MqttService.class);
        // Robolectric does not start services on bind; this maps the MqttService component to the
        // binder of the service set up above, so a bindService for it connects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), mqtt.onBind(new Intent()));

        // What the Orders tab's Track driver does with the order's delivery task.
        BaseActivity orders = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The helper starts the screen from the host; the intent it built is taken from the host's
        // shadow and turned into the real screen.
        TrackOrderActivity.Companion.startActivity(orders, "Orders", "7001");
        Intent track = shadowOf(orders).getNextStartedActivity();
        ActivityController<TrackOrderActivity> screen = Robolectric.buildActivity(TrackOrderActivity.class, track).setup();
        TrackOrderActivity activity = screen.get();

        TextView eta = activity.findViewById(R.id.txtEta);
        AppHost.waitUntil(() -> "Arriving in 7 minutes".contentEquals(eta.getText()));
        assertEquals("Sipho Dlamini", text(activity, R.id.txtDriverName));
        assertEquals("CA 123-456", text(activity, R.id.txtDescription));
        assertEquals("12 Kloof Street, Gardens, Cape Town", text(activity, R.id.txtAddress));

        // The driver's device publishes a position two blocks from the drop-off.
        MqttClient driver = new MqttClient("tcp://mqtt.service.example:1883", MqttClient.generateClientId(), new MemoryPersistence());
        driver.connect();
        // Published with QoS 1 and the retained flag, so the tracker still gets this position if
        // it subscribes to the session topic after the publish.
        driver.publish(StandInServer.trackingSessionOf("7001"), "[{\"location\":[{\"lat\":-33.9270,\"lng\":18.4110}]}]".getBytes(UTF_8), 1, true);
        driver.disconnect();
        // The ETA drops from seven minutes to one once the new position arrives.
        AppHost.waitUntil(() -> "Arriving in 1 minutes".contentEquals(eta.getText()));

        // Half a second later the driver's marker has slid to that position; the drop-off has its
        // marker and the route of the Directions answer runs from the driver to the drop-off.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        // One-element array so the map callback lambda can hand back the map.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers its callback through the main looper, so map[0] is only set after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        LatLng driverAt = new LatLng(-33.9270, 18.4110), dropOff = new LatLng(-33.9295, 18.4106);
        // Markers are compared in order: the driver's first, then the drop-off.
        assertEquals(List.of(driverAt, dropOff), map[0].getMarkers().stream().map(Marker::getPosition).collect(Collectors.toList()));
        assertEquals(1, map[0].getPolylines().size());
        List<LatLng> route = map[0].getPolylines().get(0).getPoints();
        // The route comes from the Directions answer rather than from the markers, so its ends are
        // checked within 1e-5 degrees.
        assertEquals(driverAt.latitude, route.get(0).latitude, 1e-5);
        assertEquals(driverAt.longitude, route.get(0).longitude, 1e-5);
        assertEquals(dropOff.latitude, route.get(route.size() - 1).latitude, 1e-5);
        assertEquals(dropOff.longitude, route.get(route.size() - 1).longitude, 1e-5);

        // The permission is granted before the click so the screen can start ACTION_CALL.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.txtCallDriver).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+27823334444", call.getDataString());
        activity.findViewById(R.id.txtWhatsApp).performClick();
        Intent whatsApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        // The data string is passed as the failure message; the number appears at the end without
        // its plus sign.
        assertTrue(whatsApp.getDataString(), whatsApp.getDataString().startsWith("https://api.whatsapp.com/send?phone="));
        assertTrue(whatsApp.getDataString(), whatsApp.getDataString().endsWith("27823334444"));

        // Leaving the screen ends the tracker's MQTT session.
        screen.pause().stop().destroy();
        // The tracker's MQTT client sits in a private field, read by reflection to watch its
        // connection.
        MqttAndroidClient session = ReflectionHelpers.getField(Trackio.get(), "mqttAndroidClient");
        AppHost.waitUntil(() -> !session.isConnected());
    }

    private static String text(TrackOrderActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The tracker's singletons live in static fields; the test starts from a fresh process. */
    private static void clearSingleton(Class<?> type) throws Exception {
        // Only static fields whose declared type is exactly the given class are cleared; instances
        // held in fields of a subtype or interface type are left as they are.
        for (Field f : type.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == type) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }
}
