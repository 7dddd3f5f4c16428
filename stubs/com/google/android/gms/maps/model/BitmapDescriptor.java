// Stand-in for Google Maps' BitmapDescriptor: an image for a marker, here a drawable resource that
// the map decodes when the marker is added.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
