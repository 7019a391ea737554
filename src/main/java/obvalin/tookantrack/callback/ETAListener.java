/*
 * Callback for an ETA request, with success or failure text.
 */
package obvalin.tookantrack.callback;

public interface ETAListener {
    void onSuccess(String eta);
    void onFailure(String msg);
}
