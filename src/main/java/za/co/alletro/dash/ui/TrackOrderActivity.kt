/*
 * Shows a live map of a delivery driver travelling to the customer, fed by the tracking library's
 * callbacks, with the driver's ETA, route and contact actions. The tracker is started for one task
 * id. It reports job details, which fill the bottom sheet and supply the destination and phone
 * number. It also reports location updates, each of which fires a directions request for the ETA
 * and route line and moves the map. The first location places both markers and zooms in. Later
 * ones fit the camera to both markers and glide the driver marker to the new point. Leaving
 * through back or the exit icon always returns to the dashboard, and destroying the activity stops
 * tracking.
 */
package za.co.alletro.dash.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior

import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.activity_track_order.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import obvalin.tookantrack.Trackio
import obvalin.tookantrack.appdata.TDependencies
import obvalin.tookantrack.callback.TrackListener
import obvalin.tookantrack.model.Job
import obvalin.tookantrack.model.LocDetails
import obvalin.tookantrack.model.RouteModel
import obvalin.tookantrack.model.TrackerOptions
import obvalin.tookantrack.retrofit2.TCommonParams
import obvalin.tookantrack.retrofit2.TRestClient
import obvalin.tookantrack.utils.CommonUtils
import obvalin.tookantrack.utils.TLog

import za.co.alletro.dash.R
import za.co.alletro.dash.custom.CustomToast
import za.co.alletro.dash.helper.Functions

class TrackOrderActivity : BaseActivity(), TrackListener, OnMapReadyCallback {
    /**
     * Null until onMapReady runs, and location updates can arrive before that.
     */
    private var mMap: GoogleMap? = null
    /**
     * Most recent driver position handled by moveToCurrentLocation or updateCamera.
     */
    private var lastLocation: Location? = null
    /**
     * Task id read from the launch intent and used both to start tracking and for each ETA
     * request.
     */
    private var deliveryTaskID: String = ""

    /**
     * Stays true until a location is handled while the map is ready. Updates that come earlier
     * keep taking the first-location path rather than updateCamera, which needs the markers to
     * exist.
     */
    private var firstLocation: Boolean = false
    /**
     * Set by onJobDetailsReceived. The destination marker, the directions request and the call and
     * WhatsApp buttons all read it.
     */
    private var jobDetails: Job? = null
    private var polylinePoints: MutableList<LatLng?>? = null
    /**
     * Route line from the latest directions response; it is removed before a new one is drawn so
     * only one route shows.
     */
    private var polyLine: Polyline? = null
    private var routeModel: RouteModel? = null
    /**
     * Driver marker; updateCamera and animateMarker move this marker.
     */
    private var originMarker: Marker? = null
    /**
     * Destination marker, added only once even if moveToCurrentLocation runs again.
     */
    private var destinationMarker: Marker? = null
    private var bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>? = null

    companion object {

        /**
         * Passes isFrom and the task id as extras; a null activity means nothing is started.
         */
        fun startActivity(activity: BaseActivity?, isFrom: String, deliveryTaskID: String) {
            activity?.let {
                val intent = Intent(activity, TrackOrderActivity::class.java)
                intent.putExtra("isFrom", isFrom)
                intent.putExtra("deliveryTaskID", deliveryTaskID)
                Functions.fireIntent(activity, intent, true)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track_order)

        // A missing extra becomes an empty string, so the blank check covers both absent and empty
        // ids.
        deliveryTaskID = intent.getStringExtra("deliveryTaskID") ?: ""
        if (deliveryTaskID.isBlank()) {
            Functions.showToast(
                this,
                getString(R.string.something_went_wrong),
                3
            )
            DashboardActivity.startActivity(this, "TrackOrder")
            finish()
        }

        // The map arrives asynchronously in onMapReady, so mMap may still be null when tracking
        // callbacks begin.
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // Sends the first location update through moveToCurrentLocation, which creates the
        // markers.
        firstLocation = true

        initViews()
        initListeners()
    }

    override fun onBackPressed() {
        DashboardActivity.startActivity(this, "TrackOrder")
        finish()
    }

    /**
     * The bottom sheet behaviour is taken from the layout's sheet view before tracking starts.
     */
    private fun initViews() {
        bottomSheetBehavior =
            BottomSheetBehavior.from(this.trackOrderBottomSheet)
        initTrackio()
    }

    private fun initListeners() {
        this.imgExitTrackOrder?.setOnClickListener {
            DashboardActivity.startActivity(this, "TrackOrder")
            finish()
        }

        this.txtCallDriver?.setOnClickListener {
            checkPermission()
        }

        this.txtWhatsApp?.setOnClickListener {
            jobDetails?.apply {
                onWhatsAppClicked(this.fleet_phone)
            }
        }
    }

    /**
     * A style that fails to parse or is missing is only logged, and the map keeps its default
     * look.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap
        googleMap?.apply {
            uiSettings.isMyLocationButtonEnabled = false
            uiSettings.isCompassEnabled = false
            try {
                val success =
                    setMapStyle(
                        MapStyleOptions.loadRawResourceStyle(
                            this@TrackOrderActivity,
                            R.raw.map_style
                        )
                    )
                if (!success) {
                    Log.e("MapStyle", "Style parsing failed.")
                }
            } catch (e: Resources.NotFoundException) {
                Log.e("RES", "Can't find style. Error: ", e)
            }
            //Paddings
            setPadding(0, 170, 170, dpToPx(220, this@TrackOrderActivity))
        }
    }

    /**
     * Scales by xdpi over the 160 dpi baseline; for example, with an xdpi of 320, 220 dp gives 220
     * × 2 = 440 px.
     */
    private fun dpToPx(dp: Int, context: BaseActivity): Int {
        val displayMetrics = context.resources.displayMetrics
        return (dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)).roundToInt()
    }

    /**
     * The tracker singleton is built only the first time; later launches reuse it and just rebind
     * the callback and start tracking this task. The progress shown here is closed by onSuccess,
     * onFailure, onJobDetailsReceived or moveToCurrentLocation.
     */
    private fun initTrackio() {
        if (!Trackio.isInitialized()) {
            showProgress()
            val options = TrackerOptions()
            options.pathUpdateTimer = 2000
            Trackio.setSingletonInstance(
                Trackio.Builder(this)
                    .appName("WooliesDash")
                    .apiKey("YOUR_OBVALIN_API_KEY")
                    .userId("YOUR_OBVALIN_USER_ID")
                    .mapKey(getString(R.string.google_maps_key))
                    .trackerOptions(options)
                    .build()
            )
        }
        // Rebinding on every start makes this activity instance the one that receives updates,
        // even when the singleton already existed.
        Trackio.get().setTrackerCallback(this)
        Trackio.get().startTrackerLocation(2, deliveryTaskID)
    }

    private fun stopTracking() {
        Trackio.get().stopTrackingLocation()
    }

    /**
     * Stops the tracker before teardown so it no longer reports into a destroyed activity.
     */
    override fun onDestroy() {
        stopTracking()
        super.onDestroy()
    }

    override fun onSuccess() {
        closeProgress()
    }

    override fun onStatusUpdate() {
        print("status updated")
    }

    override fun onFailure(message: String?) {
        closeProgress()
        // A null message falls back to the literal text "error".
        val showMessage = message ?: "error"
        CustomToast.makeText(this, showMessage, CustomToast.LENGTH_LONG, 3).show()
    }

    override fun onStarted() {
        print("started")
    }

    /**
     * Null updates are ignored; otherwise the ETA request and the map update run independently for
     * the same point.
     */
    override fun onLocationUpdate(locDetails: LocDetails?) {
        locDetails?.let {
            getETA(deliveryTaskID, locDetails)
            updateMap(locDetails)
        }

    }

    /**
     * The license text replaces the description only when it is not blank, otherwise the layout's
     * existing text stays. fleet_name fills both the driver name and the vehicle details.
     */
    override fun onJobDetailsReceived(jobDetails: Job?, isAgentUpdated: Boolean) {
        closeProgress()

        this.jobDetails = jobDetails
        jobDetails?.apply {
            this@TrackOrderActivity.txtDriverName.text = this.fleet_name

            if (!this.license.isBlank())
                this@TrackOrderActivity.txtDescription.text = this.license

            this@TrackOrderActivity.txtAddress?.text = this.jobAddress
            this@TrackOrderActivity.txtVehicleDetails?.text = this.fleet_name
        }
    }

    private fun updateMap(locDetails: LocDetails) {
        var location = Location("")
        location.latitude = locDetails.lat
        location.longitude = locDetails.lng

        // firstLocation picks between creating the markers and moving the existing ones.
        if (firstLocation) {
            moveToCurrentLocation(location)
        } else {
            updateCamera(location, false)
        }
    }

    /**
     * Needs jobDetails already set, since the destination marker takes its position. A new driver
     * marker is added on every call, while the destination is added only once.
     */
    private fun moveToCurrentLocation(location: Location?) {
        if (mMap != null && location != null) {
            val originDescriptor = BitmapDescriptorFactory
                .fromResource(R.drawable.map_icon_scooter)
            val originMarkerOptions = MarkerOptions()
                .position(LatLng(location.latitude, location.longitude))
                .icon(originDescriptor)

            val destinationDescriptor = BitmapDescriptorFactory
                .fromResource(R.drawable.ic_destination_dot)
            val destinationMarkerOptions = MarkerOptions()
                .position(jobDetails!!.latLng)
                .icon(destinationDescriptor)

            originMarker = mMap!!.addMarker(originMarkerOptions)
            if (destinationMarker == null)
                destinationMarker = mMap!!.addMarker(destinationMarkerOptions)

            val latLng = LatLng(location.latitude, location.longitude)
            // Centres on the driver at zoom 15 rather than fitting both markers.
            val builder = CameraPosition.Builder()
            builder.zoom(15f)
            builder.target(latLng)
            mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()))
            firstLocation = false
            lastLocation = location
        }
        // Runs even when the map or location is missing, so the spinner still closes.
        closeProgress()
    }

    /**
     * Bounds are taken from the markers before the driver marker moves, so the camera fits the
     * previous driver position and the destination. The 20 px padding keeps the markers off the
     * edge.
     */
    private fun updateCamera(location: Location, moveToCurrent: Boolean) {
        val driverLatLng = LatLng(location.latitude, location.longitude)

        lastLocation = location
        val builder = LatLngBounds.Builder()
        builder.include(originMarker?.position)
        builder.include(destinationMarker?.position)

        val cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 20)
        if (moveToCurrent) {
            val edCentreBuilder = CameraPosition.Builder()
            edCentreBuilder.zoom(15f)
            edCentreBuilder.target(driverLatLng)
            mMap!!.animateCamera(cu)
        } else
            mMap!!.animateCamera(cu)


        // The marker slides to the new point instead of jumping there.
        animateMarker(originMarker!!, driverLatLng)
    }

    /**
     * The start point goes through the screen projection and back before interpolating. A frame
     * runs about every 16 ms for 500 ms, so about 31 frames. Each call starts its own chain of
     * frames on a new Handler.
     */
    private fun animateMarker(marker: Marker, toPosition: LatLng) {
        val handler = Handler()
        val start = SystemClock.uptimeMillis()
        val proj = mMap!!.projection
        val startPoint = proj.toScreenLocation(marker.position)
        val startLatLng = proj.fromScreenLocation(startPoint)
        val duration: Long = 500
        val interpolator: Interpolator = LinearInterpolator()
        handler.post(object : Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - start
                try {
                    // The fraction runs from 0 at the start to 1 after 500 ms and stops there, so
                    // the last frame puts the marker on the target.
                    val t = interpolator.getInterpolation(minOf(1f, elapsed.toFloat() / duration))
                    // Linear blend. For example, with a start longitude of 28.00, a target of
                    // 28.10 and t = 0.25, this gives 0.25 × 28.10 + 0.75 × 28.00 = 28.025.
                    val lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude
                    val lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude
                    marker.position = LatLng(lat, lng)
                    // Rescheduling stops once t reaches 1.
                    if (t < 1.0) {
                        handler.postDelayed(this, 16)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Builds a Google Directions query from the driver's position to the job's coordinates in
     * driving mode with no alternatives, plus the tracker's waypoints. Requires jobDetails to be
     * set.
     */
    private fun getETA(uniqueId: String, newLocation: LocDetails?) {
        CommonUtils.checkNotNull(newLocation, "Location must not be null")
        CommonUtils.checkNotNull(uniqueId, "unique Id must not be null")
        val commonParams = TCommonParams.Builder()
            .add(
                "origin",
                newLocation!!.lat.toString() + "," + newLocation.lng
            )
        commonParams.add(
            "destination",
            this.jobDetails!!.latitude + "," + this.jobDetails!!.longitude
        )
        commonParams
            .add("sensor", false)
            .add("mode", "driving")
            .add("alternatives", "false")
            .add("key", TDependencies.getGoogleApiKey(this))
            .add("channel", TDependencies.getAppName(this))
        val waypoints = Trackio.get().waypoints
        // With two waypoints the value becomes "optimize:true|lat1,lng1|lat2,lng2".
        if (CommonUtils.hasData(waypoints)) {
            val builder = StringBuilder()
            builder.append("optimize:true")
            for (model in waypoints) {
                builder.append("|")
                    .append(model!!.latitude)
                    .append(",").append(model.longitude)
            }
            commonParams.add("waypoints", builder.toString())
        }
        val call = TRestClient.getGoogleApiInterface()
            .getWaypointsDirectionApi(commonParams.build().map)

        // The response comes back asynchronously. The ETA text is updated whenever a body is
        // present, but the route is redrawn only if the map is ready and the response yields
        // polylines.
        call.enqueue(object : Callback<RouteModel?> {
            override fun onResponse(call: Call<RouteModel?>, response: Response<RouteModel?>) {
                if (response.body() != null) {
                    routeModel = response.body()

                    this@TrackOrderActivity.txtEta.text =
                        "Arriving in ${routeModel!!.getEta()} minutes"

                    if (mMap != null && routeModel != null) {
                        if (routeModel!!.getPolylines(this@TrackOrderActivity) != null) {
                            polylinePoints =
                                routeModel!!.getPolylines(this@TrackOrderActivity).points
                            val polylineOptions = PolylineOptions()
                            polylineOptions.width(5f).color(Color.BLACK)
                            polylineOptions.addAll(polylinePoints)
                            if (polyLine != null) {
                                polyLine?.remove()
                            }
                            polyLine = mMap!!.addPolyline(polylineOptions)
                        }
                    }
                } else {
                    // Only logged, so the previous ETA text and route stay on screen.
                    TLog.e("ETA", "Message :: Failed to get ETA")
                }
            }

            override fun onFailure(call: Call<RouteModel?>, t: Throwable) {
                TLog.e("ETA", "Message :: " + t.message)
            }
        })
    }

    /**
     * An empty number does nothing; otherwise the number is appended directly after the +27 prefix
     * in a WhatsApp send URL, which is opened with ACTION_VIEW.
     */
    fun onWhatsAppClicked(fleet_phone: String) {
        if (fleet_phone.length > 0) {
            val url =
                "https://api.whatsapp.com/send?phone=+27$fleet_phone"
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }
    }

    /**
     * If the permission is already granted it calls at once. Otherwise both branches ask for the
     * permission with request code 42, and onRequestPermissionsResult finishes the flow.
     */
    private fun checkPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.CALL_PHONE
                )
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.CALL_PHONE),
                    42
                )
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.CALL_PHONE),
                    42
                )
            }
        } else {
            callPhone()
        }
    }

    /**
     * Only code 42 is handled. An empty grantResults array, as on a cancelled request, is treated
     * as a denial.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            42 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPhone()
                } else {
                    Functions.showToast(this, "Call permission is required", 3)
                }
            }
        }
    }

    /**
     * ACTION_CALL places the call directly rather than opening the dialler. Nothing happens until
     * job details have arrived.
     */
    private fun callPhone() {
        jobDetails?.apply {
            if (jobDetails?.fleet_phone != null) {
                val uri: String = "tel:" + jobDetails?.fleet_phone
                val intent = Intent(Intent.ACTION_CALL, Uri.parse(uri))
                startActivity(intent)
            }
        }
    }
}
