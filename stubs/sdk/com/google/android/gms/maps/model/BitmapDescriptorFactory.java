// Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms.maps.model,
// play-services-maps): descriptors holding the drawable resource or bitmap asked for; the real one asks
// Play services' renderer, which can't run on this host.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import com.google.android.gms.dynamic.ObjectWrapper;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        // Works before Maps is initialized, where Maps throws.
        return new BitmapDescriptor(ObjectWrapper.wrap(resourceId));
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(ObjectWrapper.wrap(image));
    }
}
