/*
 * Collects display settings for the tracking map in mutable fields that callers set before use.
 * The colour and icon getters treat 0 as unset and substitute a built-in resource, so they never
 * return 0. The map-style and timer getters have no such fallback and return 0 until set. Both
 * map-key setters reject null through CommonUtils.checkNotNull before storing the key.
 */
package obvalin.tookantrack.model;

import obvalin.tookantrack.R;
import obvalin.tookantrack.appdata.TConstants;
import obvalin.tookantrack.utils.CommonUtils;

public class TrackerOptions {
    private int polylineColor;
    private int etaTextColor;
    private int markerIcon;
    private int resMapStyle;
    private int flightMapStyle;
    private int pathUpdateTimer;
    private int pickIcon;
    private int appointmentIcon;
    private int deliveryIcon;
    /**
     * Agent info is shown unless a caller turns it off, whereas the other two boolean flags
     * default to false.
     */
    private boolean showAgentInfo = true;
    private String flightMapkey;
    private String googleMapKey;
    private boolean isFlightMapBoolean;
    private boolean isLoaderEnabled;

    public int getPolylineColor() {
        // Because 0 means unset, a stored value of 0 cannot be told apart from no value: after
        // setPolylineColor(0), this still yields R.color.polyline_color.
        return polylineColor == 0 ? R.color.polyline_color : polylineColor;
    }

    public int getResMapStyle() {
        return resMapStyle;
    }

    public int getFlightMapStyle() {
        return flightMapStyle;
    }

    public String getFlightMapkey() {
        return flightMapkey;
    }

    public String getGoogleMapKey() {
        return googleMapKey;
    }

    public int getEtaTextColor() {
        return etaTextColor == 0 ? R.color.eta_text_color : etaTextColor;
    }

    public void setPolylineColor(int polylineColor) {
        this.polylineColor = polylineColor;
    }

    public void setEtaTextColor(int etaTextColor) {
        this.etaTextColor = etaTextColor;
    }

    public void setMarkerIcon(int markerIcon) {
        this.markerIcon = markerIcon;
    }

    public int getMarkerIcon() {
        return markerIcon == 0 ? R.drawable.ic_agent_marker : markerIcon;
    }

    public void setResMapStyle(int resMapStyle) {
        this.resMapStyle = resMapStyle;
    }

    public void setFlightMapStyle(int flightMapStyle) {
        this.flightMapStyle = flightMapStyle;
    }

    public void setPathUpdateTimer(int pathUpdateTimer) {
        this.pathUpdateTimer = pathUpdateTimer;
    }

    /**
     * Has no fallback, so it returns 0 when never set and callers must decide what a zero interval
     * means.
     */
    public int getPathUpdateTimer() {
        return pathUpdateTimer;
    }

    public int getPickIcon() {
        // An unset pick icon falls back to the marker resource of the PICK_UP task type. The
        // appointment and delivery getters below do the same with their own task types.
        return pickIcon == 0 ? TConstants.TaskType.PICK_UP.markerResourceId : pickIcon;
    }

    public void setPickIcon(int pickIcon) {
        this.pickIcon = pickIcon;
    }

    public int getAppointmentIcon() {
        return appointmentIcon == 0 ? TConstants.TaskType.APPOINTMENT.markerResourceId : appointmentIcon;
    }

    public int getDeliveryIcon() {
        return deliveryIcon == 0 ? TConstants.TaskType.DELIVERY.markerResourceId : deliveryIcon;
    }

    public void setDeliveryIcon(int deliveryIcon) {
        this.deliveryIcon = deliveryIcon;
    }

    public void setAppointmentIcon(int appointmentIcon) {
        this.appointmentIcon = appointmentIcon;
    }

    public boolean getShowAgentInfo() {
        return showAgentInfo;
    }

    public void setShowAgentInfo(boolean showAgentInfo) {
        this.showAgentInfo = showAgentInfo;
    }

    public void setFlightMapkey(String flightMapkey) {
        // The check runs before the assignment, so a null argument leaves any earlier key in
        // place.
        CommonUtils.checkNotNull(flightMapkey, "FlightMap key must not be null");
        this.flightMapkey = flightMapkey;
    }

    public void setGoogleMapKey(String apiKey) {
        CommonUtils.checkNotNull(apiKey, "GoogleMap key must not be null");
        this.googleMapKey = apiKey;
    }

    /**
     * This stores the flag, and getFlightMapBoolean reads it back. isLoaderEnabled below pairs
     * with getLoaderEnabledBoolean in the same way.
     */
    public void isFlightMapBoolean(boolean value) {
        isFlightMapBoolean = value;
    }

    public boolean getFlightMapBoolean() {
        return isFlightMapBoolean;
    }

    public void isLoaderEnabled(boolean value) {
        isLoaderEnabled = value;
    }

    public boolean getLoaderEnabledBoolean() {
        return isLoaderEnabled;
    }
}
