/*
 * Builds the list mode from the activity's workout model. It walks workout_order in order and
 * inflates one row per item by its type. Exercises are looked up by id in strength_exercises and
 * shown either as a countdown row or as a reps row, each bound to the item's own Model. Save hands
 * over to the activity.
 */
package com.ixraria.shapelink.ui.workout;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.util.Utilities;

import java.util.List;

import me.twiik.twiikapp.R;

/**
 * The list mode of performing a workout: every item of the workout in one list, where the user
 * ticks off each exercise when done (timed exercises have their own countdown), then saves.
 */
public class RepsWorkoutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reps_workout_fragment, container, false);
        // The cast requires the fragment to be hosted by PerformWorkoutActivity; any other host
        // throws ClassCastException.
        final PerformWorkoutActivity activity = (PerformWorkoutActivity) getActivity();
        Model workout = activity.getWorkoutModel();
        List<Model> exercises = workout.getModelList("strength_exercises");
        ViewGroup list = (ViewGroup) view.findViewById(R.id.reps_workout_fragment_list);

        // Rows are appended in workout_order order, so block and lap rows head the items that
        // follow them.
        for (Model item : workout.getModelList("workout_order")) {
            Model data = item.getModel("data");
            // Types other than the four cases add no row. A null type makes the string switch
            // throw NullPointerException.
            switch (item.getString("type")) {
                case "block":
                    TextView block = (TextView) inflater.inflate(R.layout.perform_workout_block_item, list, false);
                    block.setText(item.getString("title"));
                    list.addView(block);
                    break;
                case "lap":
                    TextView lap = (TextView) inflater.inflate(R.layout.perform_workout_laps_item, list, false);
                    // lap_x is formatted with the lap number and the lap count, for example 2 and
                    // 3.
                    lap.setText(getString(R.string.lap_x, item.getInt("lap_number"), item.getInt("lap_count")));
                    list.addView(lap);
                    break;
                case "rest":
                    View rest = inflater.inflate(R.layout.perform_workout_rest_item, list, false);
                    ((TextView) rest.findViewById(R.id.perform_workout_rest_item_text))
                            .setText(getString(R.string.seconds_short, data.getInt("duration")));
                    list.addView(rest);
                    break;
                case "exercise":
                    Model exercise = Utilities.getExercise(data.getString("exercise_id"), exercises);
                    // Only the execution type "time" gets a countdown row. Any other value, or a
                    // missing one, gets a reps row.
                    if ("time".equals(data.getString("execution_type"))) {
                        ExpandedTimeView timeView = (ExpandedTimeView) inflater.inflate(R.layout.expanded_time_view, list, false);
                        // The timed row is given the activity's audio handler for its countdown.
                        timeView.populate(item, exercise, activity.getAudioHandler());
                        list.addView(timeView);
                    } else {
                        ExpandedRepsView repsView = (ExpandedRepsView) inflater.inflate(R.layout.expanded_reps_view, list, false);
                        repsView.populate(item, exercise);
                        list.addView(repsView);
                    }
                    break;
            }
        }

        // Nothing here reads the rows before saving. Values typed into a reps row reach its item
        // only through that row's onDone.
        view.findViewById(R.id.reps_workout_fragment_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.save();
            }
        });
        return view;
    }
}
