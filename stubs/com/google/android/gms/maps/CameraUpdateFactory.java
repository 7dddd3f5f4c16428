// Stand-in for Google Maps' CameraUpdateFactory. The padding only matters when drawing, which
// the stand-in map does not do.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds);
    }
}
