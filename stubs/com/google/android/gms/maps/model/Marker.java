// Stand-in for Google Maps' Marker: a marker on the map, with its position and its icon decoded
// as a bitmap. As with Google Maps, an icon that is not a bitmap is refused.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class Marker {

    private final LatLng mPosition;
    private final Bitmap mIcon;

    public Marker(MarkerOptions options, Resources resources) {
        mPosition = options.getPosition();
        mIcon = BitmapFactory.decodeResource(resources, options.getIcon().mResourceId);
        if (mIcon == null) {
            throw new IllegalArgumentException("Failed to decode image. The provided image must be a Bitmap.");
        }
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public Bitmap getIcon() {
        return mIcon;
    }
}
