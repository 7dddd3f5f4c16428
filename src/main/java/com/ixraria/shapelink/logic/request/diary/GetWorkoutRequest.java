/*
 * Loads one workout from the v2_workout path, tagged with notation type "workout" and its id.
 */
package com.ixraria.shapelink.logic.request.diary;

import com.ixraria.shapelink.logic.request.LoadableModelRequest;

/** One workout by its id. */
public class GetWorkoutRequest extends LoadableModelRequest {

    public GetWorkoutRequest(String id) {
        super("GET", "v2_workout/workout/" + id, "workout", id);
    }
}
