// Stand-in for Google Maps' Projection (com.google.android.gms.maps, play-services-maps): screen
// pixels to and from LatLng on the Web Mercator world, 256 dp wide at zoom 0, with the camera's target
// at the given centre.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double size, targetX, targetY;
    private final int centreX, centreY;

    Projection(CameraPosition camera, float density, int centreX, int centreY) {
        // Bearing and tilt are ignored, unlike Maps.
        size = 256 * density * Math.pow(2, camera.zoom);
        targetX = x(camera.target);
        targetY = y(camera.target);
        this.centreX = centreX;
        this.centreY = centreY;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(centreX + x(location) - targetX), (int) Math.round(centreY + y(location) - targetY));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = targetX + point.x - centreX, y = targetY + point.y - centreY;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size)))), x / size * 360 - 180);
    }

    private double x(LatLng location) {
        return (location.longitude + 180) / 360 * size;
    }

    private double y(LatLng location) {
        double sin = Math.sin(Math.toRadians(location.latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
    }
}
