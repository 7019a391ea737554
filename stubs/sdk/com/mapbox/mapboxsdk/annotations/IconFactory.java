// Stand-in for the Mapbox Maps SDK's IconFactory (com.mapbox.mapboxsdk.annotations): icons from bitmaps.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;

public final class IconFactory {
    private static IconFactory instance;

    public static synchronized IconFactory getInstance(Context context) {
        if (instance == null) instance = new IconFactory();
        return instance;
    }

    public Icon fromBitmap(Bitmap bitmap) {
        return new Icon(bitmap);
    }

    public static final class Icon {
        private final Bitmap bitmap;

        Icon(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }
}
