package co.za.alletro.dash.model.responseModels;

/**
 * Common response wrapper: status is the server's status text ("200" on success), message a
 * readable text and details the payload of type T.
 */
public class BaseResponse<T> {
    /**
     * Status and message start as empty text, so they are not null before any value is set.
     */
    private String status = "";
    private String message = "";
    private T details;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getDetails() {
        return details;
    }
}
