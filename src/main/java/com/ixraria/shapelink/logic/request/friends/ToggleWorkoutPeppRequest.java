package com.ixraria.shapelink.logic.request.friends;

import com.ixraria.shapelink.logic.request.LoadableModelRequest;

/** Likes ("pepps") a workout, or takes the like back: answers the workout. */
public class ToggleWorkoutPeppRequest extends LoadableModelRequest {

    public ToggleWorkoutPeppRequest(String workoutId, boolean pepp) {
        super(pepp ? "POST" : "DELETE", "diary/notations/" + workoutId + "/pepps", "workout", workoutId);
    }
}
