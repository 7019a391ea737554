package obvalin.tookantrack.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Payload of the JungleMaps directions call.
 */
public class DirectionData {

    public static class Data {
        /**
         * Null when the JSON has no paths key, because nothing initialises it.
         */
        private ArrayList<Path> paths;

        public ArrayList<Path> getPaths() {
            return paths;
        }
    }

    /**
     * One route: its encoded polyline and the ETA text shown on the destination marker.
     */
    public static class Path {
        private String points;
        /**
         * JSON key eta_text maps to etaText.
         */
        @SerializedName("eta_text")
        private String etaText;

        public String getPoints() {
            return points;
        }

        public String getETAText() {
            return etaText;
        }
    }
}
