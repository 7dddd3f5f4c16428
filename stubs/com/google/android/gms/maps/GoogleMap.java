// Stand-in for Google Maps' GoogleMap. Nothing is drawn: the map keeps its type, the camera
// bounds, the polylines and the markers it is given, and a click on the map's view reports the
// camera's centre to the map click listener.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private final View mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<Marker> mMarkers = new ArrayList<>();
    private int mMapType = MAP_TYPE_NORMAL;
    private LatLngBounds mCameraBounds;
    private LatLng mCameraTarget = new LatLng(0, 0);

    GoogleMap(View view) {
        mView = view;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraBounds = update.mBounds;
        mCameraTarget = update.mBounds.getCenter();
    }

    public LatLngBounds getCameraBounds() {
        return mCameraBounds;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        return polyline;
    }

    public List<Polyline> getPolylines() {
        return mPolylines;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mView.getResources());
        mMarkers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * The listener gets the camera centre: the centre of the last moveCamera bounds, or (0,0)
     * before any. Google Maps instead reports the point that was tapped.
     */
    public void setOnMapClickListener(OnMapClickListener listener) {
        mView.setOnClickListener(v -> listener.onMapClick(mCameraTarget));
    }

    public interface OnMapClickListener {

        void onMapClick(LatLng latLng);
    }
}
