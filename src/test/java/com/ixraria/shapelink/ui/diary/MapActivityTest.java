/*
 * Robolectric tests for MapActivity, which loads a workout's route by its "workoutId" extra and
 * draws it on a Google map as a polyline with start and goal markers, with a spinner that switches
 * the map type. The map helper asks the MapFragment for its GoogleMap and waits until it is
 * delivered, since nothing can be checked before the map is ready. Workout "102" has a four-point
 * route, while "108" has none. Rotation is simulated with ActivityController.recreate, after which
 * the route must be drawn again on the new map.
 */
package com.ixraria.shapelink.ui.diary;

import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.diary.GetWorkoutRouteRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import me.twiik.twiikapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void drawsTheWorkoutsRouteFromStartToGoal() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("workoutId", "102");
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> map[0] = googleMap);
        // Markers appear only after the route has been drawn, so a non-empty marker list means
        // drawing is done.
        TestHost.idleUntil(() -> map[0] != null && !map[0].getMarkers().isEmpty());

        // The single polyline is the route: point 0 is the start and point 3 is the goal.
        List<LatLng> route = map[0].getPolylines().get(0).getPoints();
        assertEquals(4, route.size());
        assertEquals(59.3293, route.get(0).latitude, 1e-6);
        assertEquals(18.0745, route.get(3).longitude, 1e-6);
        // Two markers, start and goal; marker 1 sits at the goal's longitude, the same as the last
        // route point.
        assertEquals(2, map[0].getMarkers().size());
        assertEquals(18.0745, map[0].getMarkers().get(1).getPosition().longitude, 1e-6);
        // Terrain is the map type before any spinner choice.
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map[0].getMapType());

        // Spinner position 2 stands for satellite, as the next wait shows.
        activity.<android.widget.Spinner>findViewById(R.id.terrainSpinner).setSelection(2);
        // The new type is applied by the selection listener through the looper, hence the wait.
        TestHost.idleUntil(() -> map[0].getMapType() == GoogleMap.MAP_TYPE_SATELLITE);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map[0].getMapType());
    }

    @Test
    public void drawsTheRouteAgainAfterARotation() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("workoutId", "102");
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        // Waiting for the first drawing ensures the route was shown before recreate, so the check
        // afterwards is about redrawing.
        GoogleMap first = map(controller.get());
        TestHost.idleUntil(() -> !first.getMarkers().isEmpty());

        // recreate builds a new activity with a new map; exactly one polyline of four points must
        // appear on it.
        GoogleMap map = map(controller.recreate().get());
        TestHost.idleUntil(() -> map.getPolylines().size() == 1);
        assertEquals(4, map.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void aWorkoutWithoutARouteGetsNoMarkers() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("workoutId", "108");
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        GoogleMap map = map(controller.get());
        // a second ask of the route joins the screen's (or takes its cached answer): answered, the screen has its answer
        final boolean[] answered = new boolean[1];
        controller.get().getShapeLinkManager().loadOnce(new GetWorkoutRouteRequest("108"), new ModelListener() {
            @Override public void onRequestSuccess(Model m) { answered[0] = true; }
            @Override public void onRequestFailure(SpiceException e) { throw new AssertionError(e); }
        });
        TestHost.idleUntil(() -> answered[0]);
        // The check runs only after the screen's request has been answered, so an empty marker
        // list reflects the empty route and not a pending load.
        assertTrue(map.getMarkers().isEmpty());
    }

    /** The screen's map, once it is ready. */
    private static GoogleMap map(MapActivity activity) throws InterruptedException {
        // Same one-element array hand-off as in the first test, waiting only for the map and not
        // for any drawing.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> map[0] = googleMap);
        TestHost.idleUntil(() -> map[0] != null);
        return map[0];
    }
}
