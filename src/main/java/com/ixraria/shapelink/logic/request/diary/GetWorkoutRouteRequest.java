/*
 * Loads a workout's route and replaces its "data_gps" list of numbers with a primitive double
 * array of the same length and order.
 */
package com.ixraria.shapelink.logic.request.diary;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.LoadableModelRequest;

import java.util.List;

/** The GPS route of a workout: "data_gps", latitude/longitude pairs as a double[]. */
public class GetWorkoutRouteRequest extends LoadableModelRequest {

    public GetWorkoutRouteRequest(String workoutId) {
        super("GET", "diary/workouts/" + workoutId + "/route", null, null);
    }

    @Override
    public Model loadDataFromNetwork() throws Exception {
        Model route = super.loadDataFromNetwork();
        // A missing "data_gps" throws NullPointerException; a non-number item throws
        // ClassCastException.
        List<?> points = (List<?>) route.get("data_gps");
        double[] gps = new double[points.size()];
        for (int i = 0; i < gps.length; i++) {
            gps[i] = ((Number) points.get(i)).doubleValue();
        }
        return route.put("data_gps", gps);
    }
}
