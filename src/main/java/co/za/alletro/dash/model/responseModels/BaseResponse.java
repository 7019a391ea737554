package co.za.alletro.dash.model.responseModels;

/**
 * Common response wrapper: status is the server's status text ("200" on success), message a
 * readable text and details the payload of type T.
 */
public class BaseResponse<T> {
    private String status = "";
    private String message = "";
    private T details;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getDetails() {
        return details;
    }

    public void setDetails(T details) {
        this.details = details;
    }
}
