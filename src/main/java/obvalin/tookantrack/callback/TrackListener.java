/*
 * Callback for tracking events: start, success, location and status updates, job details and
 * failures.
 */
package obvalin.tookantrack.callback;

import obvalin.tookantrack.model.Job;
import obvalin.tookantrack.model.LocDetails;

public interface TrackListener {
    void onSuccess();
    void onStarted();
    void onLocationUpdate(LocDetails lastLocation);
    void onStatusUpdate();
    void onJobDetailsReceived(Job jobDetails, boolean sourceRetrievalCompleted);
    void onFailure(String errorCode);

}
