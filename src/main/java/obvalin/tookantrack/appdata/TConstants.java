/*
 * Defines shared constants for location tracking, map providers, task kinds and statuses, and file
 * storage. The enums carry an int code plus UI resources or tuning values. Each has a static
 * lookup that turns a raw int back into a constant, falling back to a default when nothing
 * matches.
 */
package obvalin.tookantrack.appdata;

import android.content.Context;

import obvalin.tookantrack.R;

public interface TConstants {
    interface TimeRange {
        long LOCATION_REFRESH_INTERVAL = 5000;
        long LOCATION_FETCH_INTERVAL = 1000;
        long LOCATION_FASTEST_INTERVAL = 3000;
    }

    interface LocationPriority {
        int LOW = 0;
        int BALANCED = 1;
        int BEST = 2;
    }

    /**
     * Each mode holds its numeric type, a refresh frequency, an update frequency and whether GPS
     * is needed. LOW_ACCURACY is the only mode with requireGps false.
     */
    enum LocationMode {
        FOREGROUND_MODE(3, 60, 60, true),
        LOW_ACCURACY(0, 60, 120, false),
        MEDIUM_ACCURACY(1, 30, 60, true),
        HIGH_ACCURACY(2, 1, 30, true);

        /**
         * These fields are assigned only in the constructor.
         */
        private int locationModeType;
        private int locationRefreshFrequency;
        private int locationUpdateFrequency;
        private boolean requireGps;

        LocationMode(int modeType, int refreshFreq, int updateFreq, boolean reqGps) {
            this.locationModeType = modeType;
            this.locationRefreshFrequency = refreshFreq;
            this.locationUpdateFrequency = updateFreq;
            this.requireGps = reqGps;
        }

        /**
         * Maps a stored mode type to its constant. The case values match each constant's
         * locationModeType, and any unlisted value, such as 5, lands on MEDIUM_ACCURACY through
         * the shared default.
         */
        public static LocationMode getLocationMode(int modeType) {
            switch (modeType) {
                case 0:
                    return LOW_ACCURACY;
                case 3:
                    return FOREGROUND_MODE;
                case 2:
                    return HIGH_ACCURACY;
                case 1:
                default:
                    return MEDIUM_ACCURACY;
            }
        }

        public int getLocationModeType() {
            return locationModeType;
        }

        public int getLocationRefreshFrequency() {
            return locationRefreshFrequency;
        }

        public int getLocationUpdateFrequency() {
            return locationUpdateFrequency;
        }

        public boolean requireGps() {
            return requireGps;
        }

    }


    interface MapType {
        int JUNGLE_MAPS = 0;
        int HERE_MAPS = 1;
        int GOOGLE_MAPS = 2;
        int MAPBOX = 3;
    }

    /**
     * Pairs a task type code with the drawable used for its arrival marker; NONE, MOBILE_WORKFORCE
     * and APPOINTMENT share one drawable.
     */
    enum TaskType {
        NONE(-1, R.drawable.arrived_appointment),
        PICK_UP(0, R.drawable.arrived_pickup),
        DELIVERY(1, R.drawable.arrived_delivery),
        MOBILE_WORKFORCE(2, R.drawable.arrived_appointment),
        APPOINTMENT(3, R.drawable.arrived_appointment);

        public final int value;
        public final int markerResourceId;

        private TaskType(int value, int markerResourceId) {
            this.value = value;
            this.markerResourceId = markerResourceId;
        }

        /**
         * Searches linearly by value. No match, for example 9, returns NONE, and an explicit -1
         * also resolves to NONE.
         */
        public static TaskType getTaskByValue(int value) {

            TaskType task = null;
            for (TaskType taskType : TaskType.values()) {
                if (taskType.value == value) {
                    task = taskType;
                    break;
                }
            }
            return task == null ? NONE : task;
        }

    }

    /**
     * Each status carries its code and three string resources: an active label, a taxi-style label
     * and a passive label. For STARTED all three differ, while for most other statuses some or all
     * of them coincide.
     */
    enum TaskStatus {
        UNASSIGNED(6, R.string.unassigned_text, R.string.unassigned_text, R.string.unassigned_text),
        NONE(-1, R.string.empty, R.string.empty, R.string.empty),
        ASSIGNED(0, R.string.assigned_text, R.string.assigned_text, R.string.assigned_text),
        STARTED(1, R.string.start_text, R.string.start_ride, R.string.started_text),
        SUCCESSFUL(2, R.string.successful_text, R.string.end_ride, R.string.successful_text),
        FAILED(3, R.string.fail_text, R.string.failed_text, R.string.failed_text),
        ARRIVED(4, R.string.arrive_text, R.string.arrived_text, R.string.arrived_text),
        PARTIAL(5, R.string.partial_text, R.string.partial_text, R.string.partial_text),
        ACCEPTED(7, R.string.accept_text, R.string.accept_text, R.string.accepted_text);

        public final int value;
        public final int activeResourceId;
        public final int taxiResourceId;
        public final int passiveResourceId;

        private TaskStatus(int value, int activeResourceId, int taxiResourceId, int passiveResourceId) {
            this.value = value;
            this.activeResourceId = activeResourceId;
            this.taxiResourceId = taxiResourceId;
            this.passiveResourceId = passiveResourceId;
        }


        /**
         * Uses the same pattern as TaskType: unmatched values such as 8 yield NONE, so the result
         * is never null.
         */
        public static TaskStatus getTaskStatusByValue(int value) {
            TaskStatus status = null;

            for (TaskStatus taskStatus : TaskStatus.values()) {
                if (taskStatus.value == value) {
                    status = taskStatus;
                    break;
                }
            }

            return status == null ? NONE : status;
        }

        public String getActive(Context context) {
            return getMessage(context, activeResourceId);
        }

        public String getPassive(Context context) {
            return getMessage(context, passiveResourceId);
        }

        /**
         * Loads the label from the context's resources, so the text follows the device's current
         * locale.
         */
        private String getMessage(Context context, int resId) {
            return context.getResources().getString(resId);
        }

    }

    String SHARED_SECRET_KEY = "YOUR_SHARED_SECRET";

    String EMPTY_STRING = "";

    /**
     * The constructor takes directory first and extension second, the reverse of the field order.
     * IMAGE_FILE has an empty extension.
     */
    enum FileType {
        LOG_FILE("logs", ".log"), IMAGE_FILE("snapshots", ""), GENERAL_FILE("public", ".txt"), PRIVATE_FILE("system", ".sys");
        public final String extension;
        public final String directory;

        private FileType(String directory, String extension) {
            this.extension = extension;
            this.directory = directory;
        }
    }
}
