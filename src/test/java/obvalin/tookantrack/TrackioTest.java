/*
 * Drives the tracking library end to end under Robolectric. Each test registers a Trackio built by
 * trackio() as the singleton, calls its public methods and records every callback as a short
 * string in events. Assertions compare that list, the Android shadows and the sessions
 * StandInServer holds. Fixes reach the library only through handIn, which feeds every callback the
 * FusedLocation shadow keeps. Driver messages go through publish on one shared MqttClient. await
 * and idle pump the main looper, where the library's and Paho's callbacks land, and setUp wipes
 * the library's static singletons so that no test sees another test's state.
 */
package obvalin.tookantrack;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import obvalin.tookantrack.appdata.TDependencies;
import obvalin.tookantrack.callback.ETAListener;
import obvalin.tookantrack.callback.TrackListener;
import obvalin.tookantrack.callback.onStartTrackingListener;
import obvalin.tookantrack.callback.onStopTrackingListener;
import obvalin.tookantrack.location.TLocation;
import obvalin.tookantrack.metering.TDatabaseMM;
import obvalin.tookantrack.metering.TGpsDistanceCalculator;
import obvalin.tookantrack.metering.TMeteringAlarmReceiver;
import obvalin.tookantrack.metering.TMeteringService;
import obvalin.tookantrack.metering.utils.TrackerPrefs;
import obvalin.tookantrack.model.Job;
import obvalin.tookantrack.model.LocDetails;
import obvalin.tookantrack.ui.TrackerFragment;
import stubs.server.StandInServer;
import za.co.alletro.dash.AppHost;

/**
 * The tracking library through its public calls, against the stand-in tracking, Directions and
 * JungleMaps APIs and the local mosquitto broker. The test plays the device: it binds Paho's
 * MqttService, answers Play services' fused location and settings calls (FusedLocation,
 * LocationSettings) and hands in the location fixes; and it plays the driver's device publishing
 * to the session topic.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TrackioTest.FusedLocation.class, TrackioTest.LocationSettings.class})
public class TrackioTest {
    // StandInServer has a job for the task and the agent with these IDs; 7999 in
    // followsATaskAndAnAgent is an ID it has no task for.
    private static final String TASK = "7001";
    private static final String AGENT = "502";

    private Application app;
    // Callbacks append here while await reads the list. A copy-on-write list lets reads and
    // appends overlap without a ConcurrentModificationException.
    private final List<String> events = new CopyOnWriteArrayList<>();
    // Made on the first publish and disconnected in tearDown, so a test that publishes opens one
    // broker connection.
    private MqttClient driver;

    @Before
    public void setUp() throws Exception {
        // AppHost.start is also the call trackingFragmentShowsTheAgent uses to bring the servers
        // back after StandInServer.stop, so every test begins with them reachable.
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        // The library keeps its singletons in static fields; each test starts from a fresh process.
        clear(Trackio.class, "sInstance");
        clear(TrackerPrefs.class, "singleton");
        clear(TDatabaseMM.class, "dbInstance");
        clear(TLocation.class, "tLocationFetcher");
        clear(TLocationTracking.class, "sInstance");
        clear(TApi.class, "obvalinInstance");
        clear(TGpsDistanceCalculator.class, "instance");
        // LocalBroadcastManager's instance holds the registered receivers, so clearing it keeps an
        // earlier test's receivers from hearing this test's broadcasts.
        clear(LocalBroadcastManager.class, "mInstance");
        // The shadow's list is static and outlives a test unless it is emptied here.
        // driverSharesAndMetersTheTrip checks that the list is empty once sharing ends.
        FusedLocation.callbacks.clear();
        // Paho's MqttService, bound when the client asks, as the device does.
        MqttService mqtt = Robolectric.setupService(MqttService.class);
        // bindService for MqttService then hands back this live service's binder, so the library's
        // MQTT client connects through a real MqttService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), mqtt.onBind(new Intent()));
        // The location service answers the provider switches from the device's LocationManager.
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // Every method except isProviderEnabledForUser returns null. The one answer it gives comes
        // from the shadowed LocationManager, whose switches deviceLocation and the tests set.
        ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class, (ILocationManager) Proxy.newProxyInstance(
                ILocationManager.class.getClassLoader(), new Class<?>[] {ILocationManager.class},
                (proxy, method, args) -> method.getName().equals("isProviderEnabledForUser") ? locationManager.isProviderEnabled((String) args[0]) : null));
    }

    @After
    public void tearDown() throws Exception {
        // Ends any tracking a test left running, so its session does not carry into the next test.
        // isInitialized keeps tearDown from failing when a test stopped before setting the
        // singleton.
        if (Trackio.isInitialized()) Trackio.get().stopTrackingLocation();
        // publish is the only place the driver client is made, and the client is disconnected only
        // while its connection is still up.
        if (driver != null && driver.isConnected()) driver.disconnect();
    }

    // Follow a task's driver, then an agent, over the tracking session and MQTT.
    @Test
    public void followsATaskAndAnAgent() throws Exception {
        // This succeeds only because setUp cleared sInstance. A second registration throws, as
        // refusesIncompleteSetupAndBadIds checks.
        Trackio.setSingletonInstance(trackio());
        Trackio.get().setTrackerCallback(recorder());

        Trackio.get().startTrackerLocation(Trackio.TrackerType.TASK, "7999");
        // An ID with no task ends in onFailure with the server's message. Nothing else about this
        // attempt is checked, so the list is cleared before the real start.
        await(() -> events.contains("failure No task found with this id"));

        events.clear();
        Trackio.get().startTrackerLocation(Trackio.TrackerType.TASK, TASK);
        await(() -> events.contains("status"));
        // The whole callback order for a known task is asserted: started, the job with its fleet
        // name, success, one location, then one status, and nothing more.
        assertEquals(Arrays.asList("started", "job Sipho Dlamini", "success", "location -33.904,18.42", "status"), events);

        // The session ID StandInServer gave the task is also the MQTT topic, so publishing there
        // reaches the library.
        String topic = StandInServer.trackingSessionOf(TASK);
        // The payload is a JSON array. An object with a location array moves the driver, and one
        // with a jobs array changes the job, as the status check below shows.
        publish(topic, "[{\"location\":[{\"lat\":-33.91,\"lng\":18.415}]}]");
        await(() -> events.contains("location -33.91,18.415"));
        JsonObject arrived = StandInServer.trackingJob(TASK);
        // Only job_status is changed on the job StandInServer returns before it is published.
        arrived.addProperty("job_status", 4);
        publish(topic, "[{\"jobs\":[" + arrived + "]}]");
        // The first status sits at index 4, so a last index above 4 means another status arrived
        // after the published messages.
        await(() -> events.lastIndexOf("status") > 4);
        assertEquals(4, Trackio.get().getCurrentJobDetails(TASK).getJob_status());

        Trackio.get().stopTrackingLocation();
        // The stop's main-looper work gets 300 ms to run before the agent session starts.
        idle(300);
        events.clear();
        Trackio.get().startTrackerLocation(Trackio.TrackerType.AGENT, AGENT);
        // For an agent no job entry is asserted, and the first location arrives before anything is
        // published.
        await(() -> events.contains("location -26.108,28.056"));
        publish(StandInServer.trackingSessionOf(AGENT), "[{\"location\":[{\"lat\":-26.11,\"lng\":28.06}]}]");
        await(() -> events.contains("location -26.11,28.06"));
        // The stopped task session hears nothing more.
        publish(topic, "[{\"location\":[{\"lat\":-33.92,\"lng\":18.41}]}]");
        idle(300);
        // Exactly four entries, so the publish to the stopped task's topic did not get through,
        // even though it was retained.
        assertEquals(Arrays.asList("started", "success", "location -26.108,28.056", "location -26.11,28.06"), events);

        // The screen is closed before the task's answer comes: the answer is still taken in.
        Trackio.get().startTrackerLocation(Trackio.TrackerType.TASK, TASK);
        // With the callback cleared, nothing records the answer. The only sign it was taken in is
        // that the stored session ID matches the one StandInServer handed out.
        Trackio.get().clearTrackerCallback();
        await(() -> StandInServer.trackingSessionOf(TASK).equals(TDependencies.getSessionId(app)));
    }

    // The route's minutes from Google Directions and from JungleMaps.
    @Test
    public void givesTheRoutesMinutes() throws Exception {
        Trackio.setSingletonInstance(trackio());
        Trackio.get().setTrackerCallback(recorder());
        Trackio.get().startTrackerLocation(Trackio.TrackerType.TASK, TASK);
        // Waiting for the job's details makes sure the library has the task before any ETA is
        // asked for it.
        await(() -> events.contains("job Sipho Dlamini"));

        LocDetails driverAt = new LocDetails(-33.904, 18.42);
        Trackio.get().getETA(TASK, driverAt, eta("google"));
        Trackio.get().getETAJungleMap(TASK, driverAt, eta("junglemaps"));
        // The two answers can come in either order, so the wait counts eta entries instead of
        // looking for one of them.
        await(() -> events.stream().filter(e -> e.startsWith("eta")).count() == 2);
        // For the same driver position, Google's answer comes as the number 7 and JungleMaps' as
        // the text "7 mins".
        assertTrue(events.contains("eta google 7"));
        assertTrue(events.contains("eta junglemaps 7 mins"));

        // With JungleMaps out of reach, the caller hears of the failure.
        StandInServer.stop();
        Trackio.get().getETAJungleMap(TASK, driverAt, eta("junglemaps"));
        // Only the prefix is checked; the failure message's own wording is not.
        await(() -> events.stream().anyMatch(e -> e.startsWith("eta junglemaps failed")));
    }

    // The ready-made map screen in the caller's container shows the task's agent.
    @Test
    public void trackingFragmentShowsTheAgent() throws Exception {
        Trackio.setSingletonInstance(trackio());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // The container gets an ID so the fragment can be placed into it and found by it again.
        container.setId(android.R.id.custom);
        activity.setContentView(container);

        Trackio.get().setupTrackingFragment(activity, Trackio.TrackerType.TASK, TASK, android.R.id.custom,
                activity.getSupportFragmentManager(), () -> events.add("map"));
        // idle(0) runs the pending fragment transaction, so findFragmentById sees the
        // TrackerFragment.
        idle(0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.custom) instanceof TrackerFragment);
        // The agent's views are children of the container, so they are found through it once the
        // fragment is attached.
        TextView name = container.findViewById(R.id.tvAgentName);
        await(() -> "Sipho Dlamini".contentEquals(name.getText()));
        assertEquals("CA 123-456", ((TextView) container.findViewById(R.id.tvAgentLicense)).getText().toString());
        // Paho ends its connect on its own thread under a wake lock; a stop before it lets go
        // would have both threads release the lock.
        await(() -> ShadowPowerManager.getLatestWakeLock() != null && !ShadowPowerManager.getLatestWakeLock().isHeld());

        // A route refresh that fails is tried again: with the directions back, the route runs from
        // where the driver is now.
        TrackerFragment fragment = (TrackerFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.custom);
        // A one-slot array, because the lambda can only capture effectively final locals.
        // getMapAsync fills it on the main looper, which await pumps.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(m -> map[0] = m);
        // The first route has been drawn once the map holds a polyline; the later check reads that
        // polyline's first point.
        await(() -> map[0] != null && !map[0].getPolylines().isEmpty());
        String topic = StandInServer.trackingSessionOf(TASK);
        JsonObject arrived = StandInServer.trackingJob(TASK);
        arrived.addProperty("job_status", 4);
        // With StandInServer stopped, the next route refresh fails, which is the retry case under
        // test.
        StandInServer.stop();
        publish(topic, "[{\"location\":[{\"lat\":-33.91,\"lng\":18.415}]}]");
        // Both messages go to the broker rather than StandInServer, so they still arrive: the
        // driver moves, then the job changes.
        publish(topic, "[{\"jobs\":[" + arrived + "]}]");
        await(() -> Trackio.get().getCurrentJobDetails(TASK).getJob_status() == 4);
        // One second of real time lets the refresh fail before the servers come back.
        idle(1000);
        AppHost.start();
        // idleFor moves the looper clock 15 seconds ahead, so delayed retries posted there run
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        await(() -> {
            LatLng from = map[0].getPolylines().get(0).getPoints().get(0);
            // The route's first point must lie within 1e-4 degrees of the last published position
            // (-33.91, 18.415).
            return Math.abs(from.latitude + 33.91) < 1e-4 && Math.abs(from.longitude - 18.415) < 1e-4;
        });
        // Once the screen is gone, no refresh is left waiting.
        Handler refresh = ReflectionHelpers.getField(fragment, "pathUpdateHandler");
        // Both the handler and the runnable are read from the fragment before it is removed, so
        // afterwards the test can still ask whether the retry is queued.
        Runnable route = ReflectionHelpers.getField(fragment, "pathUpdateRunnable");
        // commitNow removes the fragment at once, so its teardown has already run when
        // hasCallbacks is checked.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        assertFalse(refresh.hasCallbacks(route));
        // The screen's end disconnected the client; Paho ends the disconnect on the main looper.
        idle(1000);
    }

    // The driver shares the device's location; the meter stores the path and distance.
    @Test
    public void driverSharesAndMetersTheTrip() throws Exception {
        // Permission and both providers are on, so startTracking gets past the checks that
        // driverStartNeedsPermissionThenGps stops at.
        deviceLocation(true);
        Trackio.setSingletonInstance(trackio());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Location> heard = new ArrayList<>();
        // heard collects every fix the library passes on, metered or not.
        Trackio.get().startLocationListening(heard::add);
        // A screen asked for a fix before; the start's own fetch still gets the next one.
        TLocation.fetchLocation(activity, (location, priority) -> { });
        idle(0);

        Trackio.get().startTracking(activity, new onStartTrackingListener() {
            public void onStart() { events.add("start"); }
            public void onSuccess() { events.add("sharing"); }
            public void onFailure(String error) { events.add("start failed " + error); }
        });
        idle(0);
        handIn(fix(-33.9040, 18.4200, 5));
        await(() -> events.contains("sharing"));
        // Robolectric only records a started service, so the test builds TMeteringService from
        // that intent and starts it itself.
        Intent meter = shadowOf(app).getNextStartedService();
        assertEquals(TMeteringService.class.getName(), meter.getComponent().getClassName());
        // create followed by startCommand with start ID 1 runs the service's start as the system
        // would, and idle(0) runs what it posts.
        Robolectric.buildService(TMeteringService.class, meter).create().startCommand(0, 1);
        idle(0);

        // These three fixes are at -33.91,18.42 (accurate to 5 m), at -33.95,18.50 (only to 500 m)
        // and at -33.91,18.415 (5 m).
        handIn(fix(-33.9100, 18.4200, 5));
        handIn(fix(-33.9500, 18.5000, 500));
        handIn(fix(-33.9100, 18.4150, 5));
        // The inaccurate fix is heard but not metered; the trip runs from the first metered fix.
        float[] trip = new float[1];
        // The expected trip is the two accurate points 0.005 degrees of longitude apart at
        // latitude -33.91, about 556.6 m × cos 33.91°, roughly 462 m.
        Location.distanceBetween(-33.9100, 18.4200, -33.9100, 18.4150, trip);
        assertEquals(3, heard.size());
        assertEquals(3, TDatabaseMM.getInstance(app).getCurrentPathItemsSaved().size());
        // The running distance kept in the preferences must match the trip to within 1 m.
        assertEquals(trip[0], TGpsDistanceCalculator.getTotalDistanceFromSP(app), 1);

        Trackio.get().stopTracking(activity, false, new onStopTrackingListener() {
            public void onSuccess() { events.add("stopped"); }
            public void onFailure(String error) { events.add("stop failed " + error); }
        });
        await(() -> events.contains("stopped"));
        assertEquals(Arrays.asList("start", "sharing", "stopped"), events);
        // StandInServer keeps one sharing session per start. After the stop, that session is still
        // listed but is inactive and carries driver-42, the userId from trackio().
        assertEquals(1, StandInServer.sharingSessions().size());
        JsonObject sharing = StandInServer.sharingSessions().values().iterator().next();
        assertEquals("driver-42", sharing.get("unique_user_id").getAsString());
        assertFalse(sharing.get("active").getAsBoolean());
        // The database's total matches the same trip to within 1 m.
        assertEquals(trip[0], TDatabaseMM.getInstance(app).getTotalDistance(), 1);
        // Sharing is over: no session, and nothing asks the device for fixes any more.
        assertFalse(Trackio.get().isSessionRunning());
        // The list is empty only if each callback registered since setUp was removed again.
        assertTrue(FusedLocation.callbacks.isEmpty());
    }

    // The meter on its own: with GPS off it needs no screen, a second start holds no second
    // wake lock, and five minutes without a fix raise an alert that opens the app.
    @Test
    public void meterRunsInTheBackgroundAndAlertsOnMissingFixes() throws Exception {
        deviceLocation(true);
        // GPS is switched off after deviceLocation(true), so the meter starts with permission
        // granted but no GPS provider.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Trackio.setSingletonInstance(trackio());
        // The service is started on its own, with no activity, under start ID 1.
        ServiceController<TMeteringService> meter = Robolectric.buildService(TMeteringService.class).create().startCommand(0, 1);
        // This is the wake lock the first start took; it must be free once the service is
        // destroyed.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        idle(0);
        // A second start with ID 2 and then destroy; the first lock must no longer be held
        // afterwards.
        meter.startCommand(0, 2).destroy();
        assertFalse(first.isHeld());

        Field cleared = TMeteringAlarmReceiver.class.getDeclaredField("lastLocationTime");
        cleared.setAccessible(true);
        // The field is static and not public. Setting it 5 × 60 × 1000 = 300000 ms back makes the
        // last fix look five minutes old.
        cleared.set(null, System.currentTimeMillis() - 5 * 60 * 1000L);
        // The receiver is called directly with the check action instead of waiting for an alarm.
        new TMeteringAlarmReceiver().onReceive(app, new Intent("com.mapmeter.CHECK_LOCATION"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification alert = shadowOf(notifications).getAllNotifications().get(0);
        // The alert needs a small icon and an existing channel; without a channel it would not
        // show on Android 8 and later.
        assertTrue(alert.getSmallIcon() != null && notifications.getNotificationChannel(alert.getChannelId()) != null);
        // The tap target is checked by class name, and it must be the app's SplashActivity.
        assertEquals("za.co.alletro.dash.ui.SplashActivity", shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // The location helpers answer from the device's state.
    @Test
    public void locationHelpersAnswerFromTheDevice() throws Exception {
        Trackio.setSingletonInstance(trackio());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With permission denied and both providers off, each of the three checks below is false.
        deviceLocation(false);
        assertFalse(Trackio.get().checkLocationPermissions(activity));
        assertFalse(Trackio.get().isGPSEnabled());
        assertFalse(Trackio.get().isNetworkEnabled());

        deviceLocation(true);
        assertTrue(Trackio.get().checkLocationPermissions(activity));
        assertTrue(Trackio.get().isGPSEnabled());
        assertTrue(Trackio.get().isNetworkEnabled());
        assertFalse(Trackio.get().isMockLocationsEnabled());

        List<Location> fixes = new ArrayList<>();
        // fetchLocation registers with the FusedLocation shadow, so handIn's fix reaches its
        // callback, and the list then holds exactly that fix.
        TLocation.fetchLocation(activity, (location, priority) -> fixes.add(location));
        idle(0);
        Location fix = fix(-33.9295, 18.4106, 5);
        handIn(fix);
        assertEquals(Arrays.asList(fix), fixes);
        // getLastLocation gives back the fix just handed in, matched to 1e-9 degrees.
        assertEquals(-33.9295, Trackio.get().getLastLocation().getLatitude(), 1e-9);
        assertEquals(18.4106, Trackio.get().getLastLocation().getLongitude(), 1e-9);
    }

    // The calls a caller can get wrong are refused before anything is sent.
    @Test
    public void refusesIncompleteSetupAndBadIds() throws Exception {
        // build without userId fails. assertThrows checks both the exception class and the exact
        // message.
        assertThrows("User ID == null", NullPointerException.class, () -> new Trackio.Builder(app).apiKey("k").build());
        Trackio.setSingletonInstance(new Trackio.Builder(app).apiKey("dash-tracking-key").userId("driver-42").build());
        // An empty ID is refused with a NullPointerException, not an IllegalArgumentException.
        assertThrows("Please provide a valid unique id", NullPointerException.class, () -> Trackio.get().startTrackerLocation(Trackio.TrackerType.TASK, ""));
        // 3 is refused as a tracker type.
        assertThrows("Wrong Tracker Type", IllegalArgumentException.class, () -> Trackio.get().startTrackerLocation(3, TASK));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // This Trackio was built without mapKey, so setting up the fragment fails on the missing
        // key.
        assertThrows("GoogleMap Key cannot be null or empty", NullPointerException.class, () -> Trackio.get().setupTrackingFragment(
                activity, Trackio.TrackerType.TASK, TASK, android.R.id.content, activity.getSupportFragmentManager(), () -> { }));
        assertThrows("Singleton instance already exists.", IllegalStateException.class, () -> Trackio.setSingletonInstance(trackio()));
        // None of the refused calls reached StandInServer, since no tracking session exists for
        // the task.
        assertNull(StandInServer.trackingSessionOf(TASK));
    }

    // The driver's start asks for permission first, then for GPS, and a stop with no session sends nothing.
    @Test
    public void driverStartNeedsPermissionThenGps() throws Exception {
        Trackio.setSingletonInstance(trackio());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        onStartTrackingListener start = new onStartTrackingListener() {
            public void onStart() { events.add("start"); }
            public void onSuccess() { events.add("sharing"); }
            public void onFailure(String error) { events.add(error); }
        };
        // With everything off, the start stops at permission: onFailure gets the permission text
        // and the activity is asked for fine location.
        deviceLocation(false);
        Trackio.get().startTracking(activity, start);
        // onStart is not called here, so the list holds only the failure message.
        assertEquals(Arrays.asList(app.getString(R.string.tracker_please_grant_permission_location_text)), events);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        events.clear();
        // Permission is now granted, but both providers are still off, so the LocationSettings
        // shadow fails with SETTINGS_CHANGE_UNAVAILABLE, which gives the toast below and the
        // location failure.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Trackio.get().startTracking(activity, start);
        idle(0);
        assertEquals(Arrays.asList(app.getString(R.string.location_is_not_enabled)), events);
        assertEquals("Location settings are inadequate, and cannot be fixed here. Fix in Settings.", ShadowToast.getTextOfLatestToast());

        Trackio.get().stopTracking(activity, false, new onStopTrackingListener() {
            public void onSuccess() { events.add("stopped"); }
            public void onFailure(String error) { events.add("stop failed " + error); }
        });
        // With no session to end, stopping still reports success and sends nothing to
        // StandInServer.
        assertEquals("stopped", events.get(events.size() - 1));
        assertTrue(StandInServer.sharingSessions().isEmpty());
    }

    // Passes only when call throws exactly type, not a subclass, with exactly message. If call
    // returns normally, the test fails with "no" and the type's simple name.
    private static void assertThrows(String message, Class<? extends Throwable> type, Runnable call) {
        try {
            call.run();
        } catch (Throwable e) {
            assertEquals(type, e.getClass());
            assertEquals(message, e.getMessage());
            return;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    // ------------------------------------------------------------------ the device and the driver

    private Trackio trackio() {
        // Sets apiKey, userId, appName and mapKey. Tests that need a missing value build their own
        // Trackio.
        return new Trackio.Builder(app).apiKey("dash-tracking-key").userId("driver-42").appName("Dash").mapKey("maps-key").build();
    }

    // Each callback becomes one line in events. onJobDetailsReceived appends " again" when restart
    // is true.
    private TrackListener recorder() {
        return new TrackListener() {
            public void onSuccess() { events.add("success"); }
            public void onStarted() { events.add("started"); }
            public void onLocationUpdate(LocDetails at) { events.add("location " + at.getLat() + "," + at.getLng()); }
            public void onStatusUpdate() { events.add("status"); }
            public void onJobDetailsReceived(Job job, boolean restart) { events.add("job " + job.getFleet_name() + (restart ? " again" : "")); }
            public void onFailure(String error) { events.add("failure " + error); }
        };
    }

    // source labels which ETA call an answer or failure belongs to.
    private ETAListener eta(String source) {
        return new ETAListener() {
            public void onSuccess(String eta) { events.add("eta " + source + " " + eta); }
            public void onFailure(String msg) { events.add("eta " + source + " failed " + msg); }
        };
    }

    /** Location permission and the GPS and network providers, all on or all off. */
    private void deviceLocation(boolean on) {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (on) shadowOf(app).grantPermissions(permissions);
        else shadowOf(app).denyPermissions(permissions);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // This is the same LocationManager the proxy binder from setUp reads its answers from.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    // Each fix comes from the GPS provider with the given accuracy in metres and is stamped with
    // the current time.
    private static Location fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Play services hands the fix to every callback registered for updates. */
    private void handIn(Location fix) {
        // Each fix is wrapped in a one-location LocationResult, and idle(0) then runs whatever the
        // callbacks posted.
        for (LocationCallback callback : new ArrayList<>(FusedLocation.callbacks))
            callback.onLocationResult(LocationResult.create(Arrays.asList(fix)));
        idle(0);
    }

    private void publish(String topic, String payload) throws Exception {
        if (driver == null) {
            // Made once, with a random client ID and in-memory persistence, and connected with
            // default options.
            driver = new MqttClient("tcp://mqtt.service.example:1883", MqttClient.generateClientId(), new MemoryPersistence());
            driver.connect();
        }
        // Retained, so a subscription that is still on its way gets it too.
        driver.publish(topic, payload.getBytes(UTF_8), 1, true);
    }

    // Polls every 10 ms for up to 15 seconds of real time, idling the main looper each round so
    // that posted callbacks run. A timeout fails with the events recorded so far.
    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; events: " + events);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    // The do loop idles at least once even for 0 ms. idle(0) idles once and sleeps 10 ms; larger
    // values keep going in 10 ms steps until that much real time has passed.
    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    // Sets a static field to null by reflection; setAccessible lets it reach fields that are not
    // public.
    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Play services' fused location provider: keeps the callbacks the fixes go to. */
    @Implements(FusedLocationProviderClient.class)
    public static class FusedLocation {
        /**
         * Static, so callbacks from every FusedLocationProviderClient the library makes land in
         * one list that handIn reads.
         */
        static final List<LocationCallback> callbacks = new CopyOnWriteArrayList<>();

        @Implementation
        protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            // Returns an already completed task, so work chained on it runs without delay.
            callbacks.add(callback);
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeLocationUpdates(LocationCallback callback) {
            callbacks.remove(callback);
            return Tasks.forResult(null);
        }
    }

    /**
     * Play services' settings check for a high-accuracy request: satisfied while GPS is on; with
     * only the network provider on, the user can be asked to turn GPS on (a resolution).
     */
    @Implements(SettingsClient.class)
    public static class LocationSettings {
        @Implementation
        protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            Application app = RuntimeEnvironment.getApplication();
            LocationManager locationManager = app.getSystemService(LocationManager.class);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                return Tasks.forResult(new LocationSettingsResponse());
            // FLAG_IMMUTABLE is needed because Android 12 and later require a PendingIntent to
            // state its mutability.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                return Tasks.forException(new ResolvableApiException(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null,
                        PendingIntent.getActivity(app, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE))));
            // With both providers off, as after deviceLocation(false), the check fails with
            // SETTINGS_CHANGE_UNAVAILABLE, and the user cannot be asked to fix it.
            return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
        }
    }
}
