// Stand-in for Google Maps' PolylineOptions: the points and colour of a line to add to a map.
// Width and geodesic only matter when drawing, which the stand-in map does not do.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> mPoints = new ArrayList<>();
    private int mColor = 0xff000000;

    public PolylineOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public int getColor() {
        return mColor;
    }
}
