/*
 * Shows a live tracking map for one job or agent, on either a Google map or a Mapbox flight map
 * chosen by the tracker options. The Trackio singleton pushes location fixes, job details and
 * status changes in through the TrackListener callbacks. Each fix may move the camera, at most
 * once per 3000 ms, and either creates the agent marker or queues a MarkerJob so that marker
 * animations run one after another on the UI thread. Status changes and a Handler timer request
 * directions, redraw the route as polyline segments, then re-add the agent marker and the job
 * markers with an ETA label. newLocation, directiondata, the marker references and the polyline
 * lists are shared by all of these paths.
 */
package obvalin.tookantrack.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import obvalin.tookantrack.R;
import obvalin.tookantrack.Trackio;
import obvalin.tookantrack.appdata.TConstants;
import obvalin.tookantrack.appdata.TDependencies;
import obvalin.tookantrack.callback.ApiCallBack;
import obvalin.tookantrack.callback.OnMapInitiateCallback;
import obvalin.tookantrack.callback.TrackListener;
import obvalin.tookantrack.metering.GAPIDirections;
import obvalin.tookantrack.metering.utils.TrackerMapUtils;
import obvalin.tookantrack.model.DirectionData;
import obvalin.tookantrack.model.Job;
import obvalin.tookantrack.model.LocDetails;
import obvalin.tookantrack.model.TrackerOptions;
import obvalin.tookantrack.plugin.CustomMapMarkerCreator;
import obvalin.tookantrack.plugin.LatLngInterpolator;
import obvalin.tookantrack.utils.CommonUtils;
import obvalin.tookantrack.utils.TLog;
import obvalin.tookantrack.utils.TProgressDialog;

public class TrackerFragment extends Fragment implements TrackListener, OnMapReadyCallback, com.mapbox.mapboxsdk.maps.OnMapReadyCallback {

    private static final String TAG = "TrackerFragment";
    /**
     * Static, so it is set by newInstance for whichever fragment is built next; both onMapReady
     * overloads call it once their map is ready.
     */
    public static OnMapInitiateCallback onMapInitiateCallback;
    private Activity mActivity;
    private ImageView ivAgentImage;
    private TextView tvAgentName;
    private RelativeLayout agent_item_rl_call;
    private TextView tvAgentLicense;
    private RelativeLayout rl_fleet_details;
    private Marker marker;
    private MapboxMap mFlightMap;
    private com.mapbox.mapboxsdk.annotations.Marker markerFlightmap;
    /**
     * True when the tracker options ask for the flight map; each onMapReady overload resets it to
     * match the map that actually loaded.
     */
    private Boolean isFlightMap;
    private MapView mFlightMapview;
    /**
     * Latest fix from Trackio; stays null until the first onLocationUpdate, and the directions
     * request and the marker redraws need it.
     */
    private LocDetails newLocation;
    /**
     * True until the first pass of addAllMarkersJunglemapApi over a non-empty job list; while
     * true, the first camera move in setLocation is a jump rather than an animation.
     */
    private boolean isFirstTimeMapLoad;
    /**
     * Single background thread whose tasks only post animateMarker back to the UI thread, one
     * MarkerJob at a time.
     */
    private ScheduledExecutorService executorService;
    private GoogleMap googleMap;
    private RelativeLayout rl_googlmap;
    /**
     * Delay in ms before the route is refreshed after a successful directions call; overridden in
     * onCreateView by any configured value other than 0 or -1.
     */
    private int PATH_UPDATE_TIMER = 60000;
    /**
     * Delay in ms before retrying when directions fail or are not allowed yet.
     */
    private final int PATH_RETRY_TIMER = 15000;
    /**
     * Minimum gap in ms between two camera moves driven by setLocation.
     */
    private final int LAST_MAP_ANIMATION = 3000;
    /**
     * Last directions result; reused to label the ETA marker when the job markers are redrawn
     * without a new request.
     */
    private DirectionData.Data directiondata;
    /**
     * Time of the last fix, or the last status change for the current job; a directions request is
     * sent only if this is under 15000 ms old.
     */
    private long lastLocationTime;
    private Handler pathUpdateHandler;
    private long lastMapAnimation;
    /**
     * Every fix's position is appended here; it is reset in onCreateView and again when either map
     * becomes ready.
     */
    public static ArrayList<LatLng> latLngList;
    /**
     * Route and trail segments drawn on the Google map; cleared together with the map before a new
     * route is drawn.
     */
    List<Polyline> polylines = new ArrayList<>();
    List<com.mapbox.mapboxsdk.annotations.Polyline> polylinesflightmap = new ArrayList<>();
    private TrackerOptions trackerOptions;
    /**
     * False when the path update timer option is -1, which turns off both status-driven and timed
     * route updates.
     */
    private boolean isPathTimeProvided = true;
    private String uniqueId;
    private int trackerType;
    /**
     * Set in onResume and cleared in onPause; directions are requested only while it is true.
     */
    private boolean isForeground;
    /**
     * Queue of pending marker animations. The head is the one running; the animator removes it
     * when its second is up and submits the next one.
     */
    private LinkedList<MarkerJob> runnableList;

    public TrackerFragment() {

    }

    /**
     * Returns the host activity, which is null while the fragment is not attached.
     */
    private Activity getLifecycleActivity() {
        return getActivity();
    }

    /**
     * Builds the fragment with its tracker type and job or agent id in the arguments, which
     * onCreateView reads back. The callback is kept in a static field, not in the arguments.
     */
    public static TrackerFragment newInstance(int type, String id, OnMapInitiateCallback onMapInitiateCallback) {
        Bundle data = new Bundle();
        data.putInt("tracker_type", type);
        data.putString("unique_id", id);
        TrackerFragment.onMapInitiateCallback = onMapInitiateCallback;
        TrackerFragment fragment = new TrackerFragment();
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Keeps the host as an Activity for dialogs, bitmaps and intents; the cast fails if the
     * context is not an Activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;

    }

    /**
     * Mapbox.getInstance must run before the layout holding the MapView is inflated. The timers,
     * queues and Handler are created before setMap so that map callbacks find them ready. Tracking
     * starts with the type and id from the arguments. Example for the timer option: 30000 gives a
     * 30 s refresh, 0 keeps 60000, and -1 keeps 60000 but clears isPathTimeProvided.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        trackerOptions = TDependencies.getTrackingOptions(mActivity);
        isFlightMap = trackerOptions.getFlightMapBoolean();
        Mapbox.getInstance(getLifecycleActivity(), trackerOptions.getFlightMapkey());
        View view = inflater.inflate(R.layout.activity_tracker, container, false);
        isFirstTimeMapLoad = true;
        lastMapAnimation = System.currentTimeMillis();
        latLngList = new ArrayList<>();
        runnableList = new LinkedList<>();
        lastLocationTime = System.currentTimeMillis();
        executorService = Executors.newSingleThreadScheduledExecutor();
        // Created on the main thread, so pathUpdateRunnable and the directions retries run on the
        // main looper.
        pathUpdateHandler = new Handler();
        initView(view);
        setMap(view, savedInstanceState);
        Trackio.get().setTrackerCallback(this);
        getLifecycle().addObserver(Trackio.get());
        TLog.e(TAG, "on Create()");
        Bundle bundle = getArguments();
        Objects.requireNonNull(bundle);
        trackerType = bundle.getInt("tracker_type");
        uniqueId = bundle.getString("unique_id");
        Trackio.get().startTrackerLocation(trackerType, uniqueId);
        int timer = trackerOptions.getPathUpdateTimer();
        if (!(timer == 0) && !(timer == -1)) {
            PATH_UPDATE_TIMER = trackerOptions.getPathUpdateTimer();
        }
        if (timer == -1) {
            isPathTimeProvided = false;
        }
        rl_fleet_details.setVisibility(trackerType == Trackio.TrackerType.AGENT ? View.GONE : View.VISIBLE);
        rl_fleet_details.setVisibility(trackerOptions.getShowAgentInfo() ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Looks up the agent info views that onJobDetailsReceived fills in.
     */
    private void initView(View view) {
        ivAgentImage = view.findViewById(R.id.ivAgentImage);
        tvAgentName = view.findViewById(R.id.tvAgentName);
        agent_item_rl_call = view.findViewById(R.id.agent_item_rl_call);
        rl_fleet_details = view.findViewById(R.id.rl_fleet_details);
        tvAgentLicense = view.findViewById(R.id.tvAgentLicense);
    }

    /**
     * Only one map is shown. The Google map loads through the child SupportMapFragment, and the
     * MapView is brought up with onCreate and onResume before it loads, because a Mapbox MapView
     * relies on its host to forward lifecycle calls.
     */
    private void setMap(View view, Bundle savedInstanceState) {
        rl_googlmap = view.findViewById(R.id.rl_googlmap);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.google_map);
        mFlightMapview = view.findViewById(R.id.flight_map);
        if (!isFlightMap) {
            mFlightMapview.setVisibility(View.GONE);
            rl_googlmap.setVisibility(View.VISIBLE);
            mapFragment.getMapAsync(this);
        } else {
            rl_googlmap.setVisibility(View.GONE);
            mFlightMapview.setVisibility(View.VISIBLE);
            mFlightMapview.onCreate(savedInstanceState);
            mFlightMapview.onResume();
            mFlightMapview.getMapAsync(this);
        }
    }

    /**
     * Forwarded to the MapView in either mode, since the view is inflated in both.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mFlightMapview.onSaveInstanceState(outState);
    }

    /**
     * Registers this fragment again as the Trackio callback each time it starts, and forwards
     * start to the flight map view.
     */
    @Override
    public void onStart() {
        super.onStart();
        Trackio.get().setTrackerCallback(this);
        if (isFlightMap) {
            mFlightMapview.onStart();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (isFlightMap) {
            mFlightMapview.onLowMemory();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
        if (isFlightMap) {
            mFlightMapview.onResume();
        }
    }

    /**
     * Clearing isForeground makes later directions requests back off to the retry timer instead of
     * calling the API.
     */
    @Override
    public void onPause() {
        super.onPause();
        isForeground = false;
        if (isFlightMap) {
            mFlightMapview.onPause();
        }
    }

    /**
     * Removing pathUpdateRunnable stops a queued route refresh from running after the fragment is
     * destroyed. The MapView is destroyed only if its map finished loading.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        pathUpdateHandler.removeCallbacks(pathUpdateRunnable);
        if (isFlightMap) {
            if (mFlightMap != null) {
                mFlightMapview.onDestroy();
            }
        }
    }

    /**
     * Stop is forwarded to the MapView only once its map has loaded, which matches onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (isFlightMap) {
            if (mFlightMap != null) {
                mFlightMapview.onStop();
            }
        }
    }

    @Override
    public void onStarted() {
        super.onStart();
        if (trackerOptions.getLoaderEnabledBoolean()) {
            TProgressDialog.show(mActivity);
        }
        TLog.e(TAG, "Track Task : onStarted");
    }

    /**
     * Dismisses the loader shown by onStarted when the loader option is on.
     */
    @Override
    public void onSuccess() {
        if (trackerOptions.getLoaderEnabledBoolean()) {
            TProgressDialog.dismiss();
        }
        TLog.e(TAG, "Track Task : onSuccess:");
    }

    @Override
    public void onFailure(String exception) {
        if (trackerOptions.getLoaderEnabledBoolean()) {
            TProgressDialog.dismiss();
        }
        TLog.e(TAG, "Track Task : onFailure :: " + exception);
    }

    /**
     * The progress dialog is dismissed on every fix, whatever the loader option says, and the fix
     * is then handed to setLocation.
     */
    @Override
    public void onLocationUpdate(LocDetails locDetails) {
        TProgressDialog.dismiss();
        TLog.e(TAG, "Track Task : onLocationUpdate :: " + locDetails.getLat() + " " + locDetails.getLng());
        setLocation(locDetails);

    }

    /**
     * For the tracked job in STARTED, ARRIVED or PARTIAL status, the location time is refreshed so
     * that the 15000 ms freshness check in calculateETAjunglemaps passes, and a route is requested
     * with the agent included in the camera bounds.
     */
    @Override
    public void onStatusUpdate() {
        if (isPathTimeProvided) {
            ArrayList<Job> jobArrayList = Trackio.get().getAllJobs();
            if (CommonUtils.hasData(jobArrayList)) {
                boolean isCurrentJob = false;
                for (Job job : jobArrayList) {
                    if (job.getJob_status() == TConstants.TaskStatus.STARTED.value || job.getJob_status() == TConstants.TaskStatus.ARRIVED.value
                            || job.getJob_status() == TConstants.TaskStatus.PARTIAL.value) {
                        if (job.getJobId().equalsIgnoreCase(uniqueId)) {
                            //start calculating path
                            isCurrentJob = true;
                            lastLocationTime = System.currentTimeMillis();
                            calculateETAjunglemaps(true);
                        }
                    }
                }
                // With no active matching job, the route is removed. Once the agent's location is
                // known, only the agent marker, at that location, and the job markers are redrawn.
                if (!isCurrentJob && newLocation != null) {
                    if (mFlightMap != null) {
                        mFlightMap.clear();
                        markerFlightmap = null;
                        addflightmapmarker(newLocation.getBearing(), newLocation.getLatLng());
                    } else if (googleMap != null) {
                        googleMap.clear();
                        marker = null;
                        Bitmap pickbitmap = CommonUtils.getBitmap(mActivity, trackerOptions.getMarkerIcon());
                        MarkerOptions pickmarker = new MarkerOptions().position(newLocation.getLatLng()).rotation(newLocation.getBearing()).icon(BitmapDescriptorFactory.fromBitmap(pickbitmap));
                        marker = googleMap.addMarker(pickmarker);
                    }
                    addAllMarkersJunglemapApi(directiondata, true);
                }
            }
        }
    }

    /**
     * A restart stops tracking and starts it again with the stored type and id. Otherwise the
     * agent card is filled: the thumbnail is loaded by Glide into a circular drawable, the name
     * and license are set only when non-null so that old text stays, and the call button dials the
     * agent.
     */
    @Override
    public void onJobDetailsReceived(Job job, boolean isRestart) {
        if (job != null) {
            if (isRestart) {
                Trackio.get().stopTrackingLocation();
                Trackio.get().startTrackerLocation(trackerType, uniqueId);
            } else {
                RequestOptions options = new RequestOptions()
                        .fitCenter()
                        .placeholder(R.drawable.ic_profile_placeholder);
                try {
                    // Glide.with(this) ties the load to the fragment's lifecycle; the custom
                    // target replaces the plain bitmap with a circular drawable.
                    Glide.with(this).asBitmap()
                            .apply(options)
                            .load(job.getFleet_thumb_image())
                            .into(new BitmapImageViewTarget(ivAgentImage) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(getResources(), resource);
                                    circularBitmapDrawable.setCircular(true);
                                    ivAgentImage.setImageDrawable(circularBitmapDrawable);
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (job.getFleet_name() != null) {
                    tvAgentName.setText(job.getFleet_name());
                }
                if (job.getLicense() != null) {
                    tvAgentLicense.setText(job.getLicense());
                }
                agent_item_rl_call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPhoneCall(job);
                    }
                });
            }
        }
    }

    /**
     * Google map is ready: the compass and my-location button are hidden and old overlays and
     * points are cleared. A raw style is applied only if its resource id is nonzero. The camera
     * jumps to the cached location at zoom 15, or higher if already zoomed in further, for example
     * 12 becomes 15 and 17 stays 17.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        onMapInitiateCallback.isMapInitiated();
        isFlightMap = false;
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setCompassEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.clear();
        latLngList.clear();
        if (trackerOptions.getResMapStyle() != 0) {
            this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(mActivity, trackerOptions.getResMapStyle()));
        }
        if (TDependencies.getCacheLocation(mActivity) != null) {
            googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder().target(TDependencies.getCacheLocation(mActivity).getLatLng())
                            .zoom(googleMap.getCameraPosition().zoom > 15 ? googleMap.getCameraPosition().zoom : 15).build()));
        }
    }

    /**
     * Flight map is ready. Style option 0 and style option 1 each pick one of two hosted styles,
     * and any other value sets no style here. The camera jumps to the cached location at zoom 17
     * or more.
     */
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        onMapInitiateCallback.isMapInitiated();
        isFlightMap = true;
        mFlightMap = mapboxMap;
        mFlightMap.getUiSettings().setCompassEnabled(false);
        mFlightMap.getUiSettings().setAttributionGravity(Gravity.END | Gravity.BOTTOM);
        mFlightMap.clear();
        latLngList.clear();
        if (trackerOptions.getFlightMapStyle() == 0) {
            mFlightMap.setStyle(new Style.Builder().fromUri("https://maps.flightmap.io/styles/" + "/style-bright.json"));
        } else if (trackerOptions.getFlightMapStyle() == 1) {
            mFlightMap.setStyle(new Style.Builder().fromUri("https://maps.flightmap.io/styles/" + "/style-dark.json"));
        }
        if (TDependencies.getCacheLocation(mActivity) != null) {
            mFlightMap.moveCamera(com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newCameraPosition(
                    new com.mapbox.mapboxsdk.camera.CameraPosition.Builder()
                            .target(new com.mapbox.mapboxsdk.geometry.LatLng(TDependencies.getCacheLocation(mActivity).getLatLng().latitude,
                                    TDependencies.getCacheLocation(mActivity).getLatLng().longitude))
                            .zoom(mFlightMap.getCameraPosition().zoom > 17 ? mFlightMap.getCameraPosition().zoom : 17).build()));
        }
    }

    /**
     * The fix becomes newLocation and is added to latLngList. If more than 3000 ms have passed
     * since the last camera move, the camera recentres at zoom 15 or more: the first time it jumps
     * and caches the location, later it animates. Then the agent marker is created if absent, or a
     * MarkerJob from the previous fix to this one is queued. Exceptions are caught and only
     * printed.
     */
    private void setLocation(LocDetails locDetail) {
        try {
            LatLng latlng = new LatLng(locDetail.getLat(), locDetail.getLng());
            // Kept before newLocation is replaced, so that the queued MarkerJob animates from the
            // previous fix to this one.
            LocDetails oldLocation = newLocation;
            lastLocationTime = System.currentTimeMillis();
            newLocation = locDetail;
            latLngList.add(latlng);
            if ((System.currentTimeMillis() - lastMapAnimation) > LAST_MAP_ANIMATION) {
                if (isFirstTimeMapLoad) {
                    TDependencies.cacheLocation(mActivity, newLocation);
                    if (mFlightMap != null) {
                        mFlightMap.moveCamera(com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newCameraPosition(
                                new com.mapbox.mapboxsdk.camera.CameraPosition.Builder()
                                        .target(new com.mapbox.mapboxsdk.geometry.LatLng(latlng.latitude, latlng.longitude))
                                        .zoom(mFlightMap.getCameraPosition().zoom > 15 ? mFlightMap.getCameraPosition().zoom : 15).build()));

                    } else if (googleMap != null) {
                        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(
                                new CameraPosition.Builder()
                                        .target(latlng)
                                        .zoom(googleMap.getCameraPosition().zoom > 15 ? googleMap.getCameraPosition().zoom : 15).build()));
                    }
                } else {
                    if (mFlightMap != null) {
                        mFlightMap.animateCamera(com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newCameraPosition(
                                new com.mapbox.mapboxsdk.camera.CameraPosition.Builder()
                                        .target(new com.mapbox.mapboxsdk.geometry.LatLng(latlng.latitude, latlng.longitude))
                                        .zoom(mFlightMap.getCameraPosition().zoom > 15 ? mFlightMap.getCameraPosition().zoom : 15).build()));
                    } else if (googleMap != null) {
                        googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(
                                new CameraPosition.Builder()
                                        .target(latlng)
                                        .zoom(googleMap.getCameraPosition().zoom > 15 ? googleMap.getCameraPosition().zoom : 15).build()));
                    }
                }
                lastMapAnimation = System.currentTimeMillis();
            }
            if (googleMap != null) {
                if (marker == null) {
                    Bitmap pickbitmap = CommonUtils.getBitmap(mActivity, trackerOptions.getMarkerIcon());
                    MarkerOptions pickmarker = new MarkerOptions()
                            .position(latlng)
                            .rotation(locDetail.getBearing())
                            .icon(BitmapDescriptorFactory.fromBitmap(pickbitmap));
                    marker = googleMap.addMarker(pickmarker);
                } else {
                    // If the queue was empty, nothing is animating, so the new job is started at
                    // once; otherwise it waits until the running animation removes the head and
                    // submits the next.
                    if (runnableList.isEmpty()) {
                        runnableList.add(new MarkerJob(oldLocation, newLocation));
                        executorService.submit(runnableList.get(0));
                    } else {
                        runnableList.add(new MarkerJob(oldLocation, newLocation));
                    }
                }
            } else if (mFlightMap != null) {
                if (markerFlightmap == null) {
                    addflightmapmarker(locDetail.getBearing(), latlng);
                } else {
                    if (runnableList.isEmpty()) {
                        runnableList.add(new MarkerJob(oldLocation, newLocation));
                        executorService.submit(runnableList.get(0));
                    } else {
                        runnableList.add(new MarkerJob(oldLocation, newLocation));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mapbox annotation markers are given their heading by rotating the icon bitmap itself with a
     * Matrix; createBitmap with filtering on returns a larger bitmap that fits the rotated image.
     * The new marker replaces markerFlightmap.
     */
    private void addflightmapmarker(float bearing, LatLng latLng) {
        Bitmap pickbitmap = CommonUtils.getBitmap(mActivity, trackerOptions.getMarkerIcon());
        Matrix matrix = new Matrix();
        matrix.postRotate(bearing);
        Bitmap resizedBitmap = Bitmap.createBitmap(
                pickbitmap, 0, 0,
                pickbitmap.getWidth(), pickbitmap.getHeight(),
                matrix, true);
        com.mapbox.mapboxsdk.annotations.MarkerOptions pickmarkerflightmap = new com.mapbox.mapboxsdk.annotations.MarkerOptions()
                .position(new com.mapbox.mapboxsdk.geometry.LatLng(latLng.latitude, latLng.longitude))
                .icon(IconFactory.getInstance(getLifecycleActivity()).fromBitmap(resizedBitmap));
        markerFlightmap = mFlightMap.addMarker(pickmarkerflightmap);
    }


    /**
     * Method to animate the current marker to the new one with the Rotation.
     *
     * @param destination the new {@link LocDetails} of the user.
     */
    public synchronized void animateMarker(final LocDetails fromLoc, final LocDetails destination) {
        TLog.e(TAG, "Animate Marker");
        final LatLng startPosition, endPosition;
        startPosition = new LatLng(fromLoc.getLat(), fromLoc.getLng());
        endPosition = new LatLng(destination.getLat(), destination.getLng());

        final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Spherical();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setDuration(1000); // duration 1 second
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The flight map branch wins when both maps exist; its icon turns straight to the
                // destination bearing instead of easing.
                if (mFlightMap != null) { // flightmap implementation.
                    try {
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                        if (trackerType == Trackio.TrackerType.AGENT) {
                            com.mapbox.mapboxsdk.annotations.Polyline polyline = mFlightMap.addPolyline(new com.mapbox.mapboxsdk.annotations.PolylineOptions()
                                    .add(new com.mapbox.mapboxsdk.geometry.LatLng(newPosition.latitude, newPosition.longitude),
                                            markerFlightmap.getPosition())
                                    .width(4)
                                    .color(ContextCompat.getColor(getLifecycleActivity(), R.color.polyline_color)));

                            polylinesflightmap.add(polyline);
                        }
                        rotateflightmapmarker(destination.getBearing(), newPosition);
                        if (valueAnimator.getCurrentPlayTime() >= 1000) {
                            if (CommonUtils.hasData(runnableList)) {
                                runnableList.remove(0);
                                if (CommonUtils.hasData(runnableList)) {
                                    executorService.submit(runnableList.get(0));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (googleMap != null) { // googlemap implementation.
                    try {
                        float v = animation.getAnimatedFraction();
                        // The rotation is read again on every frame, so each step eases from
                        // wherever the marker now points toward the destination bearing.
                        float rot = marker.getRotation();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                        if (trackerType == Trackio.TrackerType.AGENT) {
                            Polyline polyline = googleMap.addPolyline(new com.google.android.gms.maps.model.PolylineOptions()
                                    .add(newPosition, marker.getPosition())
                                    .width(4 * 2)
                                    .color(ContextCompat.getColor(getLifecycleActivity(), R.color.polyline_color))
                                    .geodesic(true));

                            polylines.add(polyline);
                        }
                        marker.setPosition(newPosition);
                        marker.setRotation(computeRotation(v, rot, destination.getBearing()));
                        // This matches the flight map branch above. The head job is removed only
                        // once this animation has run its full second.
                        if (valueAnimator.getCurrentPlayTime() >= 1000) {
                            if (CommonUtils.hasData(runnableList)) {
                                runnableList.remove(0);
                                if (CommonUtils.hasData(runnableList)) {
                                    executorService.submit(runnableList.get(0));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        valueAnimator.start();
    }

    /**
     * Rebuilds the rotated icon from the configured marker drawable and moves markerFlightmap. It
     * runs on every animation frame and needs markerFlightmap to be non-null.
     */
    private void rotateflightmapmarker(float bearing, LatLng newPosition) {
        Bitmap pickbitmap = CommonUtils.getBitmap(mActivity, trackerOptions.getMarkerIcon());
        Matrix matrix = new Matrix();
        matrix.postRotate(bearing);
        Bitmap resizedBitmap = Bitmap.createBitmap(
                pickbitmap, 0, 0,
                pickbitmap.getWidth(), pickbitmap.getHeight(),
                matrix, true);
        markerFlightmap.setPosition(new com.mapbox.mapboxsdk.geometry.LatLng(newPosition.latitude, newPosition.longitude));
        markerFlightmap.setIcon(IconFactory.getInstance(getLifecycleActivity()).fromBitmap(resizedBitmap));
    }


    /**
     * On success the first path's encoded polyline is decoded, the map and the polyline list are
     * cleared, and one segment is drawn for each pair of neighbouring points, so 5 points give 4
     * segments. The agent marker is then rebuilt, the job markers are re-added, and the next
     * refresh is set PATH_UPDATE_TIMER ms ahead. The destination is parsed from the job's latitude
     * and longitude strings.
     */
    private void calculateETAjunglemaps(boolean isEndPointChanged) {
        GAPIDirections api = new GAPIDirections();
        // Directions are requested only if a fix has arrived, the last one in the last 15000 ms, and
        // the fragment is in the foreground. Otherwise the update is retried after PATH_RETRY_TIMER
        // (15000 ms).
        if (newLocation != null && (System.currentTimeMillis() - lastLocationTime) < 15000 && isForeground) {
            Job jobDetail = Trackio.get().getCurrentJobDetails(uniqueId);
            api.apiDirections(getLifecycleActivity(), new LatLng(newLocation.getLat(), newLocation.getLng()), new LatLng(Double.parseDouble(jobDetail.getLatitude()), Double.parseDouble(jobDetail.getLongitude())), new ApiCallBack<DirectionData.Data>() {
                @Override
                public void onDataObtained(DirectionData.Data directionsResults) {
                    String polyLine = directionsResults.getPaths().get(0).getPoints();
                    List<LatLng> latLngs = TrackerMapUtils.decodeDirectionsPolyline(polyLine);
                    directiondata = directionsResults;
                    if (latLngs != null) {
                        if (mFlightMap != null) {
                            mFlightMap.clear();
                            polylinesflightmap.clear();
                        } else if (googleMap != null) {
                            googleMap.clear();
                            polylines.clear();
                        }
                        for (int z = 0; z < latLngs.size() - 1; z++) {
                            final LatLng src = latLngs.get(z);
                            final LatLng dest = latLngs.get(z + 1);
                            if (!isFlightMap || mFlightMap == null) {
                                if (googleMap != null) {
                                    Polyline line = googleMap.addPolyline(new com.google.android.gms.maps.model.PolylineOptions()
                                            .add(new LatLng(src.latitude, src.longitude), new LatLng(dest.latitude, dest.longitude))
                                            .width(4 * 2)
                                            .color(ContextCompat.getColor(getLifecycleActivity(), R.color.polyline_color)));

                                    polylines.add(line);
                                }
                            } else {
                                com.mapbox.mapboxsdk.annotations.Polyline polyline = mFlightMap.addPolyline(new com.mapbox.mapboxsdk.annotations.PolylineOptions()
                                        .add(new com.mapbox.mapboxsdk.geometry.LatLng(src.latitude, src.longitude), new com.mapbox.mapboxsdk.geometry.LatLng(dest.latitude, dest.longitude))
                                        .width(4)
                                        .color(ContextCompat.getColor(getLifecycleActivity(), R.color.polyline_color)));

                                polylinesflightmap.add(polyline);
                            }
                        }
                    }
                    // clear() removed the agent marker, so both references are nulled and
                    // setLocation adds a fresh marker at the last fix. This also appends that fix
                    // to latLngList again and may move the camera.
                    if (newLocation != null) {
                        marker = null;
                        markerFlightmap = null;
                        setLocation(newLocation);
                    }
                    addAllMarkersJunglemapApi(directionsResults, isEndPointChanged);
                    // Removing before posting keeps at most one pending pathUpdateRunnable on this
                    // handler.
                    pathUpdateHandler.removeCallbacks(pathUpdateRunnable);
                    pathUpdateHandler.postDelayed(pathUpdateRunnable, PATH_UPDATE_TIMER);
                }

                @Override
                public void onFailure(String error) {
                    pathUpdateHandler.removeCallbacks(pathUpdateRunnable);
                    pathUpdateHandler.postDelayed(pathUpdateRunnable, PATH_RETRY_TIMER);
                }
            });
        } else {
            TLog.e(TAG, "Google Api Callback Rejected. Reinitialized");
            pathUpdateHandler.removeCallbacks(pathUpdateRunnable);
            pathUpdateHandler.postDelayed(pathUpdateRunnable, PATH_RETRY_TIMER);
        }
    }

    /**
     * Timed route refresh. For the tracked job in STARTED, ARRIVED or PARTIAL status it requests a
     * route without forcing the agent into the bounds. If no job matches, it only redraws the
     * markers with the last directions, and nothing is posted again, so the timer stops until
     * onStatusUpdate requests a route.
     */
    private Runnable pathUpdateRunnable = new Runnable() {
        public void run() {
            if ((isPathTimeProvided)) {
                ArrayList<Job> jobArrayList = Trackio.get().getAllJobs();
                boolean isMarkerListEmpty = true;
                if (CommonUtils.hasData(jobArrayList)) {
                    for (Job job : jobArrayList) {
                        if (job.getJob_status() == TConstants.TaskStatus.STARTED.value || job.getJob_status() == TConstants.TaskStatus.ARRIVED.value
                                || job.getJob_status() == TConstants.TaskStatus.PARTIAL.value) {
                            if (job.getJobId().equalsIgnoreCase(uniqueId)) {
                                isMarkerListEmpty = false;
                                calculateETAjunglemaps(false);
                            }
                        }
                    }
                    if (isMarkerListEmpty) {
                        addAllMarkersJunglemapApi(directiondata, false);
                    }
                }
            }
        }
    };


    /**
     * The tracked job in STARTED or ARRIVED status gets an ETA marker: the first path's ETA text,
     * or "-" when no directions exist yet. Every other job gets a pin chosen by its type. On the
     * flight map every job is put into the bounds, and the camera animates to them at the end. On
     * the Google map the bounds grow only on the first load or when the endpoint changed. The
     * Google camera also fits on each such pin, and at the end on the first load only.
     */
    private void addAllMarkersJunglemapApi(DirectionData.Data directions, boolean isEndPointChanged) {
        String eta;
        ArrayList<Job> jobArrayList = Trackio.get().getAllJobs();
        if (CommonUtils.hasData(jobArrayList)) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            com.mapbox.mapboxsdk.geometry.LatLngBounds.Builder builder2 = new com.mapbox.mapboxsdk.geometry.LatLngBounds.Builder();
            for (Job job : jobArrayList) {
                if ((job.getJob_status() == TConstants.TaskStatus.STARTED.value
                        || job.getJob_status() == TConstants.TaskStatus.ARRIVED.value)
                        && job.getJobId().equalsIgnoreCase(uniqueId)) {
                    // directions can be null before the first successful request; in that case the
                    // label is "-".
                    eta = directions != null ? String.valueOf(directions.getPaths().get(0).getETAText()) : "-";
                    if (mFlightMap != null) {
                        builder2.include(getDestinationMarkerFlightMap(job, eta, job.getJobAddress()).getPosition());
                        if (isEndPointChanged) {
                            builder2.include(new com.mapbox.mapboxsdk.annotations.MarkerOptions()
                                    .position(new com.mapbox.mapboxsdk.geometry.LatLng(newLocation.getLatLng().latitude, newLocation.getLatLng().longitude))
                                    .getPosition());
                        }
                        mFlightMap.addMarker(getDestinationMarkerFlightMap(job, eta, job.getJobAddress()));
                    } else {
                        builder.include(getDestinationMarker(job, eta, job.getJobAddress()).getPosition());
                        // On the Google map the agent's position joins the bounds only when the
                        // job list holds exactly one job; the flight map branch has no such limit.
                        if (isEndPointChanged && jobArrayList.size() == 1) {
                            builder.include(new com.google.android.gms.maps.model.MarkerOptions().position(newLocation.getLatLng())
                                    .getPosition());
                        }
                        googleMap.addMarker(getDestinationMarker(job, eta, job.getJobAddress()));
                    }
                } else {
                    Bitmap bitmapEnd;
                    if (job.getJob_type() == TConstants.TaskType.PICK_UP.value) {
                        bitmapEnd = CustomMapMarkerCreator.createPinMarkerBitmapEnd(mActivity, trackerOptions.getPickIcon());
                    } else if (job.getJob_type() == TConstants.TaskType.DELIVERY.value) {
                        bitmapEnd = CustomMapMarkerCreator.createPinMarkerBitmapEnd(mActivity, trackerOptions.getDeliveryIcon());
                    } else if (job.getJob_type() == TConstants.TaskType.MOBILE_WORKFORCE.value) {
                        bitmapEnd = CustomMapMarkerCreator.createPinMarkerBitmapEnd(mActivity, trackerOptions.getAppointmentIcon());
                    } else {
                        // Types other than pickup, delivery and mobile workforce take the marker
                        // resource that the TaskType lookup maps to their value.
                        bitmapEnd = CustomMapMarkerCreator.createPinMarkerBitmapEnd(mActivity, TConstants.TaskType.getTaskByValue(job.getJob_type()).markerResourceId);
                    }
                    if (mFlightMap != null) {
                        com.mapbox.mapboxsdk.annotations.MarkerOptions markerOptions = new com.mapbox.mapboxsdk.annotations.MarkerOptions()
                                .position(new com.mapbox.mapboxsdk.geometry.LatLng(job.getLatLng().latitude, job.getLatLng().longitude))
                                .title(job.getJobAddress())
                                .icon(IconFactory.getInstance(getLifecycleActivity()).fromBitmap(bitmapEnd));
                        mFlightMap.addMarker(markerOptions);
                        // markerOptions2 is built only for its position, the agent's location, so
                        // that the camera bounds cover both the job and the agent; it is never
                        // added to the map.
                        if (isFirstTimeMapLoad || isEndPointChanged) {
                            com.mapbox.mapboxsdk.annotations.MarkerOptions markerOptions2 = new com.mapbox.mapboxsdk.annotations.MarkerOptions()
                                    .position(new com.mapbox.mapboxsdk.geometry.LatLng(newLocation.getLatLng().latitude, newLocation.getLatLng().longitude))
                                    .icon(IconFactory.getInstance(getLifecycleActivity()).fromBitmap(bitmapEnd));
                            builder2.include(markerOptions.getPosition());
                            builder2.include(markerOptions2.getPosition());
                        }
                    } else {
                        if (googleMap != null) {
                            com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions()
                                    .position(new LatLng(job.getLatLng().latitude, job.getLatLng().longitude))
                                    .title(job.getJobAddress())
                                    .icon(BitmapDescriptorFactory.fromBitmap(bitmapEnd));
                            googleMap.addMarker(markerOptions);
                            if (isFirstTimeMapLoad || isEndPointChanged) {
                                com.google.android.gms.maps.model.MarkerOptions markerOptions2 = new com.google.android.gms.maps.model.MarkerOptions()
                                        .position(newLocation.getLatLng())
                                        .icon(BitmapDescriptorFactory.fromBitmap(bitmapEnd));
                                builder.include(markerOptions.getPosition());
                                builder.include(markerOptions2.getPosition());
                                try {
                                    // Padding is 90 px. An exception here, for example from
                                    // build() with too few points, is swallowed and the camera
                                    // stays where it was.
                                    googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(builder.build(), 90));
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            }
            if (mFlightMap != null) {
                try {
                    // The second argument is the animation duration in ms. When the bounds cannot
                    // be built the exception is swallowed and no camera move happens.
                    mFlightMap.animateCamera(com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newLatLngBounds(builder2.build(), 90), 4);
                } catch (Exception e) {
                }
            } else {
                if (googleMap != null) {
                    if (isFirstTimeMapLoad) {
                        try {
                            googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(builder.build(), 90));
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // Cleared only after a pass over a non-empty job list, so an empty list leaves the
            // first-load behaviour in place.
            isFirstTimeMapLoad = false;
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the agent's number filled in and places no call itself. If
     * no app handles it, a toast is shown instead.
     */
    private void openPhoneCall(Job job) {
        try {
            String agentnumber = job.getFleet_phone();
            Intent i = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", agentnumber, null));
            mActivity.startActivity(i);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            Toast.makeText(mActivity, "Call option is not supported by your device.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Google marker at the job's location whose icon is a bitmap drawn with the ETA text in the
     * configured colour. zIndex 2 puts it above markers left at the default zIndex, and the title
     * is set only when the address has data.
     */
    public MarkerOptions getDestinationMarker(Job data, String eta, String original_address) {
        MarkerOptions options = new MarkerOptions();
        options.position(data.getLatLng());
        options.zIndex(2);
        if (CommonUtils.hasData(original_address)) {
            options.title(original_address);
        }

        options.icon(BitmapDescriptorFactory.fromBitmap(CustomMapMarkerCreator.getTextAssignBitmap(mActivity, eta, 13, trackerOptions.getEtaTextColor())));
        return options;
    }

    /**
     * Flight map twin of getDestinationMarker, with the same ETA bitmap and optional title; Mapbox
     * annotation options take no zIndex here.
     */
    public com.mapbox.mapboxsdk.annotations.MarkerOptions getDestinationMarkerFlightMap(Job data, String eta, String original_address) {
        com.mapbox.mapboxsdk.annotations.MarkerOptions options = new com.mapbox.mapboxsdk.annotations.MarkerOptions();
        options.position(new com.mapbox.mapboxsdk.geometry.LatLng(data.getLatLng().latitude, data.getLatLng().longitude));
        if (CommonUtils.hasData(original_address)) {
            options.title(original_address);
        }

        options.icon(IconFactory.getInstance(getLifecycleActivity()).fromBitmap(CustomMapMarkerCreator.getTextAssignBitmap(mActivity, eta, 13, trackerOptions.getEtaTextColor())));
        return options;
    }


    /**
     * Returns the heading at this fraction of a turn from start to end, going the short way round.
     * Example: start 350, end 10 gives normalizeEnd -340, so normalizedEndAbs is 20, a clockwise
     * turn; at fraction 0.5 the result is 10 + 350 = 360, which wraps to 0. From 10 to 350, 340 is
     * over 180, so the turn is -20 anticlockwise, and halfway gives 0.
     */
    private static float computeRotation(float fraction, float start, float end) {
        float normalizeEnd = end - start; // rotate start to 0
        float normalizedEndAbs = (normalizeEnd + 360) % 360;
        float direction = (normalizedEndAbs > 180) ? -1 : 1; // -1 = anticlockwise, 1 = clockwise
        float rotation;
        if (direction > 0) {
            rotation = normalizedEndAbs;
        } else {
            rotation = normalizedEndAbs - 360;
        }
        float result = fraction * rotation + start;
        // Adding 360 before the modulo maps a negative result such as -10 to 350, since Java's %
        // keeps the sign of the dividend.
        return (result + 360) % 360;
    }

    /**
     * One queued marker animation from source to destination. Running it on the executor only
     * posts animateMarker to the UI thread, where the map objects are touched; the Future and the
     * true result are ignored by the code here.
     */
    public class MarkerJob implements Callable<Boolean> {
        LocDetails source, destination;

        MarkerJob(LocDetails source, LocDetails destination) {
            this.source = source;
            this.destination = destination;
        }

        @Override
        public Boolean call() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    animateMarker(source, destination);
                }
            });
            return true;
        }
    }

}
