package com.ixraria.shapelink.ui.diary.edit.workout.strength;

import com.ixraria.shapelink.ui.diary.edit.workout.BackgroundData;
import com.ixraria.shapelink.ui.diary.edit.workout.BaseWorkoutActivity;

/**
 * Edits the strength workout handed over in BackgroundData; "stepping" opens its exercises.
 */
public class StrengthEditActivity extends BaseWorkoutActivity {

    @Override
    protected void doLoadWorkout() {
        workoutLoaded(BackgroundData.get(BackgroundData.BACKGROUND_DATA_WORKOUT));
    }
}
