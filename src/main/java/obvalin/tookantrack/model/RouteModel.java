/*
 * Wraps the routes list of a directions response and derives two results from its first route
 * only: a travel time in minutes and a drawable polyline. Both methods catch any exception and
 * fall back to a default.
 */
package obvalin.tookantrack.model;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import obvalin.tookantrack.R;
import obvalin.tookantrack.utils.MapUtils;

public class RouteModel {
    /**
     * Gson fills this field from the JSON key "routes".
     */
    @Expose
    @SerializedName("routes")
    private List<Route> routes;
    /**
     * Sums the first route's leg durations, divides by 60 and rounds. For example, legs of 300 and
     * 150 give 450 / 60 = 7.5, returned as "8". A null or empty routes list, or any other
     * exception, gives "0".
     */
    public String getEta() {
        try {
            double totalDuration = 0;
            List<Leg> leg = routes.get(0).getLeg();
            for (Leg legItem : leg) {
                totalDuration += legItem.getDuration().getValue();
            }
            //Convert Duration into minutes
            return String.valueOf(Math.round(totalDuration / 60));
        } catch (Exception ignored) {
        }
        return String.valueOf(0);
    }

    public PolylineOptions getPolylines(Context context) {
        try {
            List<LatLng> list = MapUtils.decodeDirectionsPolyline(routes.get(0).getOverview_polyline().getPoints());
            PolylineOptions polyLine = new PolylineOptions().width(12f).color(ContextCompat.getColor(context, R.color.theme_color));
            // Adds each consecutive pair as two points, so n decoded points add 2(n-1) entries and
            // the inner points appear twice. A list of one or zero points adds none.
            for (int i = 0; i < list.size() - 1; i++) {
                LatLng src = list.get(i);
                LatLng dest = list.get(i + 1);
                polyLine.add(new LatLng(src.latitude, src.longitude), new LatLng(dest.latitude, dest.longitude));
            }
            return polyLine;
        } catch (Exception ignored) {
        }
        // Reached when routes is missing or empty, or when decoding or the colour lookup throws.
        return null;
    }

}
