// Stand-in for Google Maps' MapFragment (a framework fragment), which needs Google Play services.
// Its view is a plain FrameLayout, and getMapAsync answers, posted on the main looper, with the
// fragment's one GoogleMap, which keeps what it is given and draws nothing.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mMap == null) {
                mMap = new GoogleMap(getView());
            }
            callback.onMapReady(mMap);
        });
    }
}
