package com.ixraria.shapelink.logic.request.diary;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelRequest;

/** Creates a workout, or updates the one with the model's id; answers the saved workout. */
public class SaveWorkoutRequest extends ModelRequest {

    public SaveWorkoutRequest(Model workout) {
        super("POST", "diary/workouts", workout.putIfEmpty("notation_type", "workout"));
    }
}
