// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps, play-services-maps): where a
// camera move takes the map's camera from where it is.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public interface CameraUpdate {
    CameraPosition from(CameraPosition current);
}
