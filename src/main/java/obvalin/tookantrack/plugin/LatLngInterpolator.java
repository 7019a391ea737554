/*
 * Defines how a map position is blended between two coordinates by a fraction, where 0 gives the
 * start point and 1 gives the end. The Spherical implementation moves along the great circle. It
 * measures the central angle between the points, weights their 3-D unit vectors by spherical
 * linear interpolation, and converts the result back to latitude and longitude in degrees.
 */
package obvalin.tookantrack.plugin;

import com.google.android.gms.maps.model.LatLng;

import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

public interface LatLngInterpolator {

    LatLng interpolate(float fraction, LatLng a, LatLng b);

    class Spherical implements LatLngInterpolator {

        @Override
        public LatLng interpolate(float fraction, LatLng from, LatLng to) {

            double fromLat = toRadians(from.latitude);
            double fromLng = toRadians(from.longitude);
            double toLat = toRadians(to.latitude);
            double toLng = toRadians(to.longitude);
            double cosFromLat = cos(fromLat);
            double cosToLat = cos(toLat);

            double angle = computeAngleBetween(fromLat, fromLng, toLat, toLng);
            double sinAngle = sin(angle);
            // A near-zero sine means the points coincide or are almost opposite. Dividing by it
            // would blow up, so the start point is returned unchanged.
            if (sinAngle < 1E-6) {
                return from;
            }
            // These are the spherical weights: fraction 0 gives a=1, b=0 (the start point), and
            // fraction 1 gives a=0, b=1 (the end point).
            double a = sin((1 - fraction) * angle) / sinAngle;
            double b = sin(fraction * angle) / sinAngle;
            // Each point becomes a unit vector on the sphere, and the weighted sum is converted
            // back to angles with atan2.
            double x = a * cosFromLat * cos(fromLng) + b * cosToLat * cos(toLng);
            double y = a * cosFromLat * sin(fromLng) + b * cosToLat * sin(toLng);
            double z = a * sin(fromLat) + b * sin(toLat);
            double lat = atan2(z, sqrt(x * x + y * y));
            double lng = atan2(y, x);
            return new LatLng(toDegrees(lat), toDegrees(lng));
        }

        private double computeAngleBetween(double fromLat, double fromLng, double toLat, double toLng) {
            double dLat = fromLat - toLat;
            double dLng = fromLng - toLng;
            // Uses the haversine form of the central angle in radians, which stays accurate for
            // very short distances.
            return 2 * asin(sqrt(pow(sin(dLat / 2), 2) +
                    cos(fromLat) * cos(toLat) * pow(sin(dLng / 2), 2)));
        }
    }
}
