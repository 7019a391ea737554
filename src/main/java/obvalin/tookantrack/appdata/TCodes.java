/*
 * Groups integer codes for snack bar kinds and for permission and request identifiers, plus the
 * numeric server status values that StatusCode maps back to named cases.
 */
package obvalin.tookantrack.appdata;

public interface TCodes {

    interface SnackBarType {
        int ERROR = 0;
        int SUCCESS = 1;

    }

    enum StatusCode {
        NONE(0),
        ACTION_COMPLETE(200),
        SHOW_ERROR_MESSAGE(201),
        INVALID_ACCESS_TOKEN(101),
        PICK_UP_INCOMPLETE(410),
        BILLING_PLAN_EXPIRED(401),
        PARAMETER_MISSING(100),
        TASK_DELETED(501),
        AVAIBALITY_STATUS_CHANGED(210),
        REQUEST_ERROR(400),
        EXECUTION_ERROR(404),
        NETWORK_ERROR(411),
        PARSING_ERROR(413);
        private final int statusCode;

        StatusCode(int code) {
            this.statusCode = code;
        }

        /**
         * Scans the constants in declaration order and returns the first whose code matches. An
         * unknown value falls back to NONE, so get(999) and get(0) both yield NONE and never null.
         */
        public static StatusCode get(int statusCode) {
            StatusCode code = NONE;
            for (StatusCode status : StatusCode.values()) {
                if (status.getStatusCode() == statusCode) {
                    code = status;
                    break;
                }
            }
            return code;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    interface Permission {
        int LOCATION = 1;
    }

    interface Request {
        int LOCATION_ACCESS_REQUEST = 502;

    }
}
