package com.ixraria.shapelink.ui.diary.addworkout;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.model.S;
import com.ixraria.shapelink.ui.diary.edit.workout.BackgroundData;
import com.ixraria.shapelink.ui.diary.edit.workout.BaseWorkoutActivity;

/**
 * Adds a workout on the day of the extra "date", or, without a date, edits the workout handed over in BackgroundData.
 */
public class AddWorkoutActivity extends BaseWorkoutActivity {

    @Override
    protected void doLoadWorkout() {
        String date = getIntent().getStringExtra("date");
        if (date == null) {
            workoutLoaded(BackgroundData.get(BackgroundData.BACKGROUND_DATA_WORKOUT));
            return;
        }
        // The activity picker chooses the activity; 0 stands for none yet
        workoutLoaded(new Model().put(S.Notation.notation_type, S.Notation.Types.workout).put(S.Notation.date, date)
                .put(S.Workout.type, "standard").put("activity_id", 0).put("duration", 0));
    }
}
