package obvalin.tookantrack.callback;

/**
 * Result of an API call: the parsed data, or a failure message.
 */
public interface ApiCallBack<T> {
    void onDataObtained(T data);
    /**
     * Only the failure text arrives; no status code or exception is passed.
     */
    void onFailure(String message);
}
