/*
 * Callback for the three stages of starting tracking.
 */
package obvalin.tookantrack.callback;

public interface onStartTrackingListener {
    void onStart();
    void onSuccess();
    void onFailure(String errorCode);
}
