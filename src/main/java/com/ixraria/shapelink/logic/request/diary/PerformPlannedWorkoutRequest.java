package com.ixraria.shapelink.logic.request.diary;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelRequest;

/** Logs a planned workout as performed: answers the new workout ("id", "performed_workout_id"). */
public class PerformPlannedWorkoutRequest extends ModelRequest {

    public PerformPlannedWorkoutRequest(Model workout) {
        super("POST", "diary/workouts/perform", workout);
    }
}
