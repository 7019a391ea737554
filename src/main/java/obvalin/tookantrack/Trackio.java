/*
 * Provides one app-wide tracking entry point. Builder saves the keys, user id, app name and
 * tracker options through TDependencies, and get() or setSingletonInstance then hands out a shared
 * instance whose simple methods pass work to static location, session and network helpers.
 * startTrackerLocation asks the REST backend for an agent or task tracking session and stores the
 * response. It then connects an MQTT client and subscribes to the saved session id, and each
 * Gson-parsed message goes to the registered TrackListener as a location, job-status or job-detail
 * update. The jobList field and the stored TrackingData hold the same job list, and
 * setTrackerCallback must run before tracking starts.
 */
package obvalin.tookantrack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import obvalin.tookantrack.appdata.TDependencies;
import obvalin.tookantrack.callback.ApiCallBack;
import obvalin.tookantrack.callback.ETAListener;
import obvalin.tookantrack.callback.OnMapInitiateCallback;
import obvalin.tookantrack.callback.TrackListener;
import obvalin.tookantrack.callback.onStartTrackingListener;
import obvalin.tookantrack.callback.onStopTrackingListener;
import obvalin.tookantrack.metering.GAPIDirections;
import obvalin.tookantrack.metering.TGpsDistanceCalculator;
import obvalin.tookantrack.metering.TLocationAccess;
import obvalin.tookantrack.metering.TLocationUtils;
import obvalin.tookantrack.metering.interfaces.LocationListener;
import obvalin.tookantrack.model.DirectionData;
import obvalin.tookantrack.model.Job;
import obvalin.tookantrack.model.LocData;
import obvalin.tookantrack.model.LocDetails;
import obvalin.tookantrack.model.RouteModel;
import obvalin.tookantrack.model.TBaseModel;
import obvalin.tookantrack.model.TrackAgentData;
import obvalin.tookantrack.model.TrackerOptions;
import obvalin.tookantrack.model.TrackingData;
import obvalin.tookantrack.retrofit2.TAPIError;
import obvalin.tookantrack.retrofit2.TCommonParams;
import obvalin.tookantrack.retrofit2.TResponseResolver;
import obvalin.tookantrack.retrofit2.TRestClient;
import obvalin.tookantrack.ui.TrackerFragment;
import obvalin.tookantrack.utils.CommonUtils;
import obvalin.tookantrack.utils.TLog;

/**
 * Trackio is a global configuration for Trackio. For easy use with default configuration, use the
 * singleton instance via {@link #get()}.
 */
@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
public class Trackio implements LifecycleObserver {
    private static final String TAG = "Trackio";

    // Holds the shared instance, filled either lazily by get() or once by setSingletonInstance;
    // both write it while holding the Trackio class lock.
    private static Trackio sInstance;
    // Whatever context the constructor receives; instances made by Builder get the application
    // context, and every storage and utility call below goes through it.
    private final Context mContext;
    // Cached copy of the stored job list. saveTrackingData, getAllJobs and updateJobs refresh it,
    // and getAllJobs falls back to it when the stored tracking data has no jobs, so it can be
    // null.
    private ArrayList<Job> jobList;
    // Receives every tracking event. clearTrackerCallback sets it to null, so the asynchronous
    // callbacks below check it before each call.
    private TrackListener trackListener;
    // Replaced by a new client each time establishMQTTConnection runs; stopTrackingLocation
    // disconnects it but keeps the object.
    private MqttAndroidClient mqttAndroidClient;

    public Trackio(Context context) {
        mContext = context;
    }


    // Double-checked creation: the first call builds a default instance from
    // TrackioProvider.context, so Builder.build's user id check and its writes to storage run
    // here. It throws IllegalStateException if the provider has no context yet.
    public static Trackio get() {
        if (sInstance == null) {
            synchronized (Trackio.class) {
                if (sInstance == null) {
                    if (TrackioProvider.context == null) {
                        throw new IllegalStateException("context == null");
                    }
                    sInstance = new Trackio.Builder(TrackioProvider.context).build();
                }
            }
        }
        return sInstance;
    }

    // Only reports whether an instance has been stored; unlike get() it never creates one.
    public static boolean isInitialized() {
        return sInstance != null;
    }

    /**
     * Sets the global instance of {@code Trackio} returned via {@link #get}.
     * This method must be called before any calls to {@link #get} and may only be called once.
     */
    public static void setSingletonInstance(Trackio trackio) {
        if (trackio == null) {
            throw new IllegalArgumentException("Trackio must not be null.");
        }

        // The check and the assignment share the lock that get() takes, so a get() running at the
        // same time cannot slip in a second instance between them.
        synchronized (Trackio.class) {
            if (sInstance != null) {
                throw new IllegalStateException("Singleton instance already exists.");
            }
            sInstance = trackio;
        }
    }

    public void startTracking(Activity activity, onStartTrackingListener listener) {
        TApi.startTracking(activity, listener);
    }

    public void stopTracking(Activity activity, boolean showAlert, onStopTrackingListener listener) {
        TApi.stopTracking(activity, showAlert, listener);
    }

    /**
     * Retrieve the last defined API key for this configuration.
     */
    public String getAPIKey() {
        // Reads the value saved by the latest Builder.build in this context rather than a field,
        // so it is the same for every instance.
        return TDependencies.getKey(mContext);
    }

    /**
     * Retrieve the last defined user id for this configuration.
     */
    public String getUserID() {
        return TDependencies.getUserId(mContext);
    }

    public void showImproveAccuracyDialog(Activity activity) {
        TLocationAccess.showImproveAccuracyDialog(activity);
    }

    //To check internet connectivity,
    public boolean internetCheck() {
        return CommonUtils.internetCheck(mContext);
    }

    //To check whether Google Play services are available
    boolean isPlayServicesAvailable(Activity activity) {
        return TLocationUtils.isPlayServicesAvailable(activity);
    }

    public boolean checkLocationPermissions(Activity activity) {
        return TLocationUtils.checkLocationPermissions(activity);
    }

    public boolean isNetworkEnabled() {
        return TLocationUtils.isNetworkEnabled(mContext);
    }

    public boolean isGPSEnabled() {
        return TLocationUtils.isGPSEnabled(mContext);
    }

    public boolean isMockLocationsEnabled() {
        return TLocationUtils.isMockLocationsEnabled(mContext);
    }

    //To get the last saved location
    public Location getLastLocation() {
        return TLocationUtils.getLastLocation(mContext);
    }

    //To save the given location
    public void saveLocation(Location location) {
        TLocationUtils.saveLocation(mContext, location);
    }

    public void startLocationListening(LocationListener listener) {
        TGpsDistanceCalculator.startLocationListening(listener);
    }

    public void stopLocationListening() {
        TGpsDistanceCalculator.stopLocationListening();
    }

    public boolean isSessionRunning() {
        return TDependencies.isSessionRunning(mContext);
    }

    //If GPS is not enabled it will open a dialog to enable
    public void requestLocationServices(Activity activity) {
        // Only GPS is checked; a device with network location on but GPS off still gets the
        // accuracy dialog.
        if (!isGPSEnabled()) {
            showImproveAccuracyDialog(activity);
        }
    }

    public void setLocationMode(int mode) {
        TLocationTracking.setLocationMode(mContext, mode);
    }

    public void startTrackerLocation(int trackerType, final String uniqueId) {
        // An empty uniqueId ends in the NullPointerException at the bottom, and a trackerType
        // other than AGENT or TASK ends in IllegalArgumentException; neither case sends a request.
        if (!CommonUtils.isEmpty(uniqueId)) {
            if (trackerType == TrackerType.AGENT) {
                // Agent sessions send uniqueId as fleet_id, along with the saved user id and
                // request_type 1.
                TCommonParams commonParams = new TCommonParams.Builder()
                        .add("shared_secret", "YOUR_SHARED_SECRET")
                        .add("user_id", getUserID())
                        .add("fleet_id", uniqueId)
                        .add("request_type", 1)
                        .build();
                // Called without a null check, so setTrackerCallback must have been called before
                // starting or this line throws.
                trackListener.onStarted();
                TRestClient.getApiInterface(mContext).trackAgent(commonParams.getMap()).enqueue(new TResponseResolver<TBaseModel>(mContext, false, true) {
                    @Override
                    public void success(TBaseModel trackAgent) {
                        // The agent response is converted, saved (which also refreshes jobList),
                        // and its latitude and longitude become the session's first map point.
                        TrackAgentData trackAgentData = trackAgent.toResponseModel(TrackAgentData.class);
                        saveTrackingData(trackAgentData);
                        setupTrackSession(trackAgentData.getSessionId(), trackAgentData.getLatitude(), trackAgentData.getLongitude(), trackerType);
                    }

                    @Override
                    public void failure(TAPIError error) {
                        if (trackListener != null)
                            trackListener.onFailure(error.getMessage());
                    }
                });
            } else if (trackerType == TrackerType.TASK) {
                // Task sessions send uniqueId as job_id and also set fleet_tracking to 1.
                TCommonParams commonParams = new TCommonParams.Builder()
                        .add("shared_secret", "YOUR_SHARED_SECRET")
                        .add("user_id", getUserID())
                        .add("job_id", uniqueId)
                        .add("request_type", 1)
                        .add("fleet_tracking", 1)
                        .build();
                trackListener.onStarted();
                TRestClient.getApiInterface(mContext).createUserTrackingSession(commonParams.getMap()).enqueue(new TResponseResolver<TBaseModel>(mContext, false, false) {
                    @Override
                    public void success(TBaseModel response) {
                        final TrackingData trackingData = response.toResponseModel(TrackingData.class);
                        if (trackListener != null)
                            trackListener.onJobDetailsReceived(trackingData.getJobsData().getJobs().get(0), false);
                        saveTrackingData(trackingData);
                        // The fleet coordinates of that same first job become the session's
                        // starting point.
                        setupTrackSession(trackingData.getSessionId(), trackingData.getJobsData().getJobs().get(0).getFleetLatitude(), trackingData.getJobsData().getJobs().get(0).getFleetLongitude(), trackerType);
                    }

                    @Override
                    public void failure(TAPIError error) {
                        if (trackListener != null)
                            trackListener.onFailure(error.getMessage());
                    }
                });
            } else {
                throw new IllegalArgumentException("Wrong Tracker Type");
            }
        } else {
            throw new NullPointerException("Please provide a valid unique id");
        }
    }

    public void setTrackerCallback(TrackListener trackListener) {
        this.trackListener = trackListener;
    }

    public void clearTrackerCallback() {
        trackListener = null;
    }

    // Saves the session id before anything else, because subscribeLocations reads the topic back
    // from TDependencies instead of taking it as a parameter.
    private void setupTrackSession(final String sessionId, String fleetLatitude, String fleetLongitude, int trackerType) {
        LocDetails locDetails = null;

        TDependencies.saveSessionId(mContext, sessionId);
        double lat = CommonUtils.toDouble(fleetLatitude);
        double lng = CommonUtils.toDouble(fleetLongitude);
        // A starting point is built only when both coordinates are non-zero. For example, "30.7"
        // and "76.8" give LocDetails(30.7, 76.8), but "30.7" and "0" give null, and then no first
        // location update is sent after subscribing.
        if (lat != 0 && lng != 0)
            locDetails = new LocDetails(lat, lng);

        // A new client is created unless one exists and is connected; either path ends in
        // subscribeLocations, which calls connect.
        if (mqttAndroidClient == null || !mqttAndroidClient.isConnected())
            establishMQTTConnection(locDetails, trackerType);
        else
            subscribeLocations(locDetails, trackerType);
    }

    private void establishMQTTConnection(final LocDetails locationPoint, final int trackerType) {
        // Each new client gets a freshly generated id.
        String clientId = MqttClient.generateClientId();
        mqttAndroidClient = new MqttAndroidClient(mContext, "tcp://mqtt.service.example", clientId);
        // The callback is set before connecting so that messages arriving right after the
        // subscribe reach messageArrived.
        mqttAndroidClient.setCallback(new MqttCallbackExtended() {
            // Left empty, so automatic reconnects (turned on in subscribeLocations) are not
            // reported to the listener.
            @Override
            public void connectComplete(boolean b, String s) {
            }

            @Override
            public void connectionLost(Throwable throwable) {
                // A lost connection reaches the listener only as the text "Connection Lost"; the
                // original throwable is not passed on.
                if (trackListener != null)
                    trackListener.onFailure("Connection Lost");
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                TLog.i("message", "" + message.toString());
                TLog.i("topic", "" + topic);
                // The payload must be a JSON array of LocData, and only its first element is read.
                // A non-empty location list wins over jobs, so a message that carries both yields
                // only location updates.
                try {
                    Gson gson = new Gson();
                    ArrayList<LocData> locData = gson.fromJson(message.toString(), new TypeToken<ArrayList<LocData>>() {
                    }.getType());
                    if (CommonUtils.hasData(locData)) {
                        if (CommonUtils.hasData(locData.get(0).getLocation())) {
                            // Every point in the list is forwarded in the order it arrived.
                            for (LocDetails locDetails : locData.get(0).getLocation()) {
                                if (trackListener != null)
                                    trackListener.onLocationUpdate(locDetails);
                            }
                        } else if (CommonUtils.hasData(locData.get(0).getJobs())) {
                            // Job changes are applied only in TASK sessions; AGENT sessions ignore
                            // messages that carry only jobs.
                            if (trackerType == TrackerType.TASK) {
                                // Merge incoming job changes into the stored jobs and notify listeners
                                for (Job job : locData.get(0).getJobs()) {
                                    boolean isNotifyJobStatus = false;
                                    boolean isNotifyLocation = false;
                                    // Reloaded for each incoming job, so changes saved by
                                    // updateJobs for an earlier job in the same message are seen.
                                    jobList = getAllJobs();
                                    for (int i = 0; i < jobList.size(); i++) {
                                        Job tempJob = jobList.get(i);
                                        // Incoming and stored jobs are matched by job id, ignoring
                                        // case; an incoming job with no stored match changes
                                        // nothing.
                                        if (tempJob.getJobId().equalsIgnoreCase(job.getJobId())) {

                                            // A change in latitude, longitude or status copies
                                            // latitude, longitude, address and status into the
                                            // stored job. For example, stored status 1 and
                                            // incoming status 2 sets the flag; a change of address
                                            // alone does not.
                                            if (!job.getLatitude().equalsIgnoreCase(tempJob.getLatitude()) ||
                                                    !job.getLongitude().equalsIgnoreCase(tempJob.getLongitude()) ||
                                                    job.getJob_status() != tempJob.getJob_status()) {
                                                isNotifyJobStatus = true;
                                                jobList.get(i).setLatitude(job.getLatitude());
                                                jobList.get(i).setLongitude(job.getLongitude());
                                                jobList.get(i).setJobAddress(job.getJobAddress());
                                                jobList.get(i).setJobStatus(job.getJob_status());
                                            }

                                            // A fleet change is reported only when the fleet id
                                            // differs and at least one of fleet name, fleet
                                            // latitude or fleet longitude also differs.
                                            if (job.getFleet_id() != tempJob.getFleet_id()) {
                                                if (!job.getFleet_name().equalsIgnoreCase(tempJob.getFleet_name()) ||
                                                        !job.getFleetLatitude().equalsIgnoreCase(tempJob.getFleetLatitude()) ||
                                                        !job.getFleetLongitude().equalsIgnoreCase(tempJob.getFleetLongitude())) {
                                                    isNotifyLocation = true;
                                                }
                                            }
                                        }
                                    }
                                    // The merged list is saved through updateJobs and
                                    // onStatusUpdate fires only when a listener is registered.
                                    if (isNotifyJobStatus && trackListener != null) {
                                        updateJobs(jobList);
                                        trackListener.onStatusUpdate();
                                    }
                                    if (isNotifyLocation && trackListener != null) {
                                        // Sends the incoming job itself, not the stored copy, with
                                        // true as the flag.
                                        trackListener.onJobDetailsReceived(job, true);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Catches both JSON parse errors and exceptions thrown by listener methods, so
                    // one bad message only prints a stack trace.
                    e.printStackTrace();
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                TLog.d("MQTT ", " MQTT deliveryComplete");
            }
        });

        // Connecting and subscribing happen right after the callback is attached.
        subscribeLocations(locationPoint, trackerType);
    }

    // Besides saving the model, re-reads jobList from storage; updateJobs relies on this to keep
    // the field and the stored data the same.
    private void saveTrackingData(Object responseModel) {
        TDependencies.saveTrackingData(mContext, responseModel);
        jobList = getAllJobs();
    }

    private void subscribeLocations(final LocDetails locDetails, final int trackerType) {
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        try {
            // Automatic reconnect with a persistent (non-clean) session asks the broker to keep
            // this client's subscriptions and queued messages across reconnects.
            mqttConnectOptions.setAutomaticReconnect(true);
            mqttConnectOptions.setCleanSession(false);
            mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    TLog.d("MQTT ", " MQTT onSuccess");
                    // The topic is the session id saved by setupTrackSession, so that save must
                    // come before this connect.
                    String sessionId = TDependencies.getSessionId(mContext);
                    try {
                        TLog.i("TrackingID", "==" + sessionId);
                        // QoS 2 asks for exactly-once delivery of each location message.
                        mqttAndroidClient.subscribe(sessionId, 2);
                        // After subscribing, the listener gets onSuccess, then the starting point
                        // if one was built, then for TASK sessions onStatusUpdate so it can read
                        // the saved jobs.
                        if (trackListener != null) {
                            trackListener.onSuccess();
                            if (locDetails != null)
                                trackListener.onLocationUpdate(locDetails);
                            if (trackerType == TrackerType.TASK)
                                trackListener.onStatusUpdate();
                        }
                    } catch (Exception e) {
                        // A subscribe failure reaches the listener as the localized
                        // error_publishing string, not as the exception text.
                        TLog.i("Error Publishing: ", "==" + e.getMessage());
                        if (trackListener != null)
                            trackListener.onFailure(mContext.getString(R.string.error_publishing));
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable e) {
                    // A failed connect attempt reaches the listener with the throwable's message.
                    TLog.d("MQTT ", "MQTT exception" + e);
                    if (trackListener != null)
                        trackListener.onFailure(e.getMessage());
                }
            });
        } catch (MqttException e) {
            // An MqttException thrown by connect itself is only printed; the listener is not told.
            e.printStackTrace();
        }
    }

    public void stopTrackingLocation() {
        // Does nothing when there is no client or it is not connected; because the client is kept,
        // the next setupTrackSession sees it disconnected and builds a new one.
        if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
            try {
                mqttAndroidClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    // Runs only if this object was added as an observer of some lifecycle. It clears the callback
    // on the instance from get() and then disconnects this instance's client.
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void cancelAllEvent() {
        TLog.e("Trackio", "cancel All Event");
        Trackio.get().clearTrackerCallback();
        stopTrackingLocation();
    }


    public void setupTrackingFragment(Activity activity, int trackerType, String uniqueId, int fragmentContainerRes, FragmentManager fragmentManager, final OnMapInitiateCallback mapInitiateCallback) {
        TrackerOptions options = TDependencies.getTrackingOptions(activity);
        // When flight maps are enabled only the flight map key is required, otherwise only the
        // Google map key; a missing one throws before any fragment work.
        if (options.getFlightMapBoolean()) {
            if (CommonUtils.isEmpty(options.getFlightMapkey()) || options.getFlightMapkey() == null) {
                throw new NullPointerException("FlightMap Key cannot be null or empty");
            }
        } else {
            if (CommonUtils.isEmpty(options.getGoogleMapKey()) || options.getGoogleMapKey() == null) {
                throw new NullPointerException("GoogleMap Key cannot be null or empty");
            }
        }
        Intent intent = new Intent(activity, TrackerFragment.class);
        intent.putExtra("tracker_type", trackerType);
        intent.putExtra("unique_id", uniqueId);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The fragment receives the type, id and callback directly and replaces whatever is in the
        // container, tagged with its canonical class name so it can be looked up by that tag.
        TrackerFragment fragment = TrackerFragment.newInstance(trackerType, uniqueId, mapInitiateCallback);
        fragmentTransaction.replace(fragmentContainerRes
                , fragment, TrackerFragment.class.getCanonicalName()
        );
        // commit is asynchronous, so the fragment is not attached when this method returns.
        fragmentTransaction.commit();
    }


    // Returns the stored routed jobs, or null when there are none; it never returns an empty list.
    public ArrayList<Job> getWaypoints() {
        TrackingData trackingData = TDependencies.getTrackingData(mContext);
        if (trackingData.getJobsData() != null && CommonUtils.hasData(trackingData.getJobsData().getRoutedJobs()))
            return trackingData.getJobsData().getRoutedJobs();
        return null;
    }

    // Prefers the stored jobs and caches them in jobList; when storage has none, it returns the
    // cached list, which may be stale or null.
    public ArrayList<Job> getAllJobs() {
        TrackingData trackingData = TDependencies.getTrackingData(mContext);
        if (trackingData.getJobsData() != null && CommonUtils.hasData(trackingData.getJobsData().getJobs()))
            return jobList = trackingData.getJobsData().getJobs();
        return jobList;
    }

    // The field is always replaced, but storage is written only when the stored data has a
    // JobsData; otherwise the change exists only in memory.
    private void updateJobs(ArrayList<Job> jobs) {
        this.jobList = jobs;
        TrackingData trackingData = TDependencies.getTrackingData(mContext);
        if (trackingData.getJobsData() != null) {
            trackingData.getJobsData().setJobs(jobs);
            saveTrackingData(trackingData);
        }
    }

    // Returns the first job whose id matches jobId ignoring case, or null when none matches or no
    // jobs are available.
    public Job getCurrentJobDetails(String jobId) {
        ArrayList<Job> jobs = getAllJobs();
        if (CommonUtils.hasData(jobs)) {
            for (Job job : jobs) {
                if (job.getJobId().equalsIgnoreCase(jobId))
                    return job;
            }
        }
        return null;
    }

    // uniqueId is used as a job id here: the destination is that job's stored coordinates, and a
    // missing job is rejected before any request.
    public void getETA(String uniqueId, LocDetails location, final ETAListener etaListener) {
        CommonUtils.checkNotNull(location, "Location must not be null");
        CommonUtils.checkNotNull(uniqueId, "unique Id must not be null");

        Job job = getCurrentJobDetails(uniqueId);
        CommonUtils.checkNotNull(job, "No job found for ETA");
        // Coordinates are joined as "lat,lng" strings; a location of 30.7, 76.8 gives origin
        // "30.7,76.8".
        TCommonParams.Builder builder = new TCommonParams.Builder()
                .add("origin", location.getLat() + "," + location.getLng())
                .add("destination", job.getLatitude() + "," + job.getLongitude())
                .add("sensor", false)
                .add("mode", "driving")
                .add("alternatives", "false")
                .add("key", TDependencies.getGoogleApiKey(mContext))
                .add("channel", TDependencies.getAppName(mContext));

        ArrayList<Job> waypoints = Trackio.get().getWaypoints();
        // Routed jobs become waypoints with route optimization requested. For example, routed jobs
        // at (1,2) and (3,4) produce "optimize:true|1,2|3,4".
        if (CommonUtils.hasData(waypoints)) {
            StringBuilder waypointData = new StringBuilder();
            waypointData.append("optimize:true");
            for (Job waypoint : waypoints) {
                waypointData.append("|")
                        .append(waypoint.getLatitude())
                        .append(",")
                        .append(waypoint.getLongitude());
            }
            builder.add("waypoints", waypointData.toString());
        }

        TRestClient.getGoogleApiInterface().getWaypointsDirectionApi(builder.build().getMap())
                .enqueue(new Callback<RouteModel>() {
                    @Override
                    public void onResponse(Call<RouteModel> call, Response<RouteModel> response) {
                        TLog.e(TAG, "Body :: " + response.body());
                        // A null body, as Retrofit returns for error responses, is reported as "No
                        // Data Found"; a network failure passes on the throwable's message.
                        if (response.body() != null) {
                            etaListener.onSuccess(response.body().getEta());
                        } else etaListener.onFailure("No Data Found");
                    }

                    @Override
                    public void onFailure(Call<RouteModel> call, Throwable t) {
                        TLog.e(TAG, "Message :: " + t.getMessage());
                        etaListener.onFailure(t.getMessage());
                    }
                });
    }

    // Same ETA purpose as getETA but goes through GAPIDirections with only start and end points,
    // ignoring waypoints.
    public void getETAJungleMap(String uniqueId, LocDetails location, final ETAListener etaListener) {

        final GAPIDirections gapiDirections = new GAPIDirections();

        CommonUtils.checkNotNull(location, "Location must not be null");
        CommonUtils.checkNotNull(uniqueId, "unique Id must not be null");
        final Job job = getCurrentJobDetails(uniqueId);
        LatLng startLatLng = new LatLng(location.getLat(), location.getLng());
        // The job's coordinate strings go through Double.parseDouble, so a non-numeric value
        // throws NumberFormatException here, before any request.
        LatLng endLatLng = new LatLng(Double.parseDouble(job.getLatitude()), Double.parseDouble(job.getLongitude()));
        gapiDirections.apiDirections(mContext, startLatLng, endLatLng, new ApiCallBack<DirectionData.Data>() {
            @Override
            public void onFailure(String message) {
                etaListener.onFailure(message);
            }

            @Override
            public void onDataObtained(DirectionData.Data data) {
                if (data != null) {
                    // Only the ETA text of the first returned path is reported.
                    etaListener.onSuccess(data.getPaths().get(0).getETAText());
                } else etaListener.onFailure("No Data Found");

            }
        });
    }

    // The two values startTrackerLocation accepts; any other int is rejected there.
    public interface TrackerType {
        int AGENT = 1;
        int TASK = 2;
    }

    /**
     * Fluent API for creating {@link Trackio} instances.
     */
    @SuppressWarnings({"ConstantConditions"})
    public static class Builder {
        private final Context mContext;
        private String apiKey;
        private String userId;
        private String appName;
        private String googleApiKey;
        private TrackerOptions trackerOptions;


        // Only the application context is kept, so the long-lived instance built from it does not
        // hold on to an Activity.
        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.mContext = context.getApplicationContext();

        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        // appName and mapKey reject null as soon as they are called; apiKey and userId are
        // accepted as given, and userId is checked later in build.
        public Builder appName(String appName) {
            CommonUtils.checkNotNull(appName, "App Name must not be null");
            this.appName = appName;
            return this;
        }

        public Builder mapKey(String googleApiKey) {
            CommonUtils.checkNotNull(googleApiKey, "GoogleMap key must not be null");
            this.googleApiKey = googleApiKey;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder trackerOptions(TrackerOptions trackerOptions) {
            this.trackerOptions = trackerOptions;
            return this;
        }

        // Requires userId, falls back to default TrackerOptions, and saves everything before
        // returning. It does not store the result as the singleton; pass it to
        // setSingletonInstance for get() to return it.
        public Trackio build() {
            Context context = mContext;

            CommonUtils.checkNotNull(userId, "User ID == null");

            TrackerOptions options = trackerOptions == null ? new TrackerOptions() : trackerOptions;
            // The map key is read from the options by setupTrackingFragment and GAPIDirections.
            if (googleApiKey != null) options.setGoogleMapKey(googleApiKey);
            TDependencies.saveTrackingOptions(context, options);
            TDependencies.saveKey(context, apiKey);
            TDependencies.saveUserId(context, userId);
            TDependencies.saveAppName(context, appName);
            TDependencies.saveGoogleApiKey(context, googleApiKey);
            return new Trackio(context);
        }
    }
}
