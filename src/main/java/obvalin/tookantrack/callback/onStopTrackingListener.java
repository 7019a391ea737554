/*
 * Callback for the outcome of stopping tracking.
 */
package obvalin.tookantrack.callback;

public interface onStopTrackingListener {
    void onSuccess();
    void onFailure(String errorCode);
}
