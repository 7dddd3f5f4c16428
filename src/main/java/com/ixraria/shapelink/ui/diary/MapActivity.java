/*
 * Draws one workout's GPS route on a Google Map, with a start marker, a goal marker and a spinner
 * that switches the map type. onCreate fills the spinner and asks for the map asynchronously;
 * onMapReady stores the map, applies the pending type and requests the route for the workoutId
 * extra. The route listener adds the line and markers and moves the camera to fit them.
 * mMapTypeOnLoaded carries a spinner choice made before the map exists.
 */
package com.ixraria.shapelink.ui.diary;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.diary.GetWorkoutRouteRequest;
import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.octo.android.robospice.persistence.exception.SpiceException;

import me.twiik.twiikapp.R;

public class MapActivity extends ShapeLinkActivity implements OnMapReadyCallback {

  private Spinner terrainSpinner;
  private GoogleMap map;
  /**
   * Starts as terrain to match the spinner's first entry.
   */
  private int mMapTypeOnLoaded = GoogleMap.MAP_TYPE_TERRAIN;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mapview_fragment);
    // The label order must match the switch cases in onItemSelected: 0 terrain, 1 normal, 2
    // satellite, 3 hybrid.
    String[] array_spinner = new String[4];
    array_spinner[0] = getResources().getString(R.string.Terrain);
    array_spinner[1] = getResources().getString(R.string.Normal);
    array_spinner[2] = getResources().getString(R.string.Satellite);
    array_spinner[3] = getResources().getString(R.string.Hybrid);
    ArrayAdapter adapter =
        new ArrayAdapter<String>(MapActivity.this, R.layout.action_dropdown_item,
                                 android.R.id.text1, array_spinner);
    terrainSpinner = (Spinner) findViewById(R.id.terrainSpinner);
    terrainSpinner.setAdapter(adapter);
    terrainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
        int selectedMapType;

        switch (position) {
          case 0:
            selectedMapType = GoogleMap.MAP_TYPE_TERRAIN;
            break;
          case 1:
            selectedMapType = GoogleMap.MAP_TYPE_NORMAL;
            break;
          case 2:
            selectedMapType = GoogleMap.MAP_TYPE_SATELLITE;
            break;
          case 3:
            selectedMapType = GoogleMap.MAP_TYPE_HYBRID;
            break;
          default:
            selectedMapType = GoogleMap.MAP_TYPE_TERRAIN;
            break;

        }
        // With no map yet the choice is kept and onMapReady applies it.
        if (map != null) {
          map.setMapType(selectedMapType);
        }
        else {
          mMapTypeOnLoaded = selectedMapType;
        }

      }

      @Override public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    ((TwiikTitleBar) findViewById(R.id.twiik_title_bar)).setBackFinishes(MapActivity.this);

    // the route is drawn anew after a recreation too: the map keeps no lines or markers
    MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
    // Calls onMapReady on this activity once the map can be used.
    mapFragment.getMapAsync(this);
  }

  @Override public void onMapReady(GoogleMap googleMap) {
    this.map = googleMap;
    map.setMapType(mMapTypeOnLoaded);
    final String workoutId = getIntent().getStringExtra("workoutId");

    final ModelListener listener = new ModelListener() {
      @Override public void onRequestSuccess(Model m) {
        // A flat array of latitude and longitude pairs, e.g. [59.3, 18.0, 59.4, 18.1] holds two
        // points.
        final double[] route = (double[]) m.get("data_gps");
        PolylineOptions plo = new PolylineOptions();
        plo.color(getResources().getColor(R.color.colorAccent));
        plo.width(8);
        plo.geodesic(true);
        boolean first = true;

        double lat = 0;
        // Each bound starts past its far limit, so the first kept point sets all four; x is
        // longitude and y is latitude.
        double xmin = 180, xmax = -180, ymin = 90, ymax = -90, lastLng = 0;

        for (int i = 0; i < route.length; i += 2) {
          double pointLat = route[i];
          double lng = route[i + 1];

          if (pointLat > 1000 || lng > 1000) // Skip weird values (caused by stored data)
            continue;
          // lat and lastLng always hold the most recent kept point, which places the goal marker.
          lat = pointLat;

          ymax = Math.max(ymax, lat);
          ymin = Math.min(ymin, lat);
          xmin = Math.min(xmin, lng);
          xmax = Math.max(xmax, lng);

          LatLng l = new LatLng(lat, lng);
          plo.add(l);
          if (first) {
            first = false;
            mark(true, lat, lng);
          }
          lastLng = lng;
        }
        if (first) // no valid point: nothing to show
          return;
        // With a single kept point the goal marker sits on the start marker.
        mark(false, lat, lastLng);

        // For the two-point example the corners are (59.3, 18.0) and (59.4, 18.1), with 100 pixels
        // of padding around them.
        LatLngBounds bounds = new LatLngBounds(new LatLng(ymin, xmin), new LatLng(ymax, xmax));
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        map.addPolyline(plo);
      }

      private void mark(boolean start, double lat, double lng) {
        MarkerOptions ma = new MarkerOptions();

        if (start) {
          ma.icon(BitmapDescriptorFactory.fromResource(R.drawable.start));
          // Centres the icon on the point rather than hanging it from the icon's bottom edge.
          ma.anchor(0.5f, 0.5f);
        }
        else {
          ma.icon(BitmapDescriptorFactory.fromResource(R.drawable.goal));
          ma.anchor(0.5f, 0.5f);
        }
        ma.position(new LatLng(lat, lng));
        map.addMarker(ma);
      }

      @Override public void onRequestFailure(SpiceException spiceException) {
        // On failure only a toast shows; the map keeps its type and shows no route.
        Toast.makeText(MapActivity.this, R.string.connection_error_title, Toast.LENGTH_SHORT).show();
      }
    };
    GetWorkoutRouteRequest request = new GetWorkoutRouteRequest(workoutId);
    getShapeLinkManager().loadOnce(request, listener);
  }

}
