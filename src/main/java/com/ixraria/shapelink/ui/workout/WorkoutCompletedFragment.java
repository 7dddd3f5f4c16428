/*
 * Inflates workout_completed_fragment and makes its save button call save() on the hosting
 * PerformWorkoutActivity.
 */
package com.ixraria.shapelink.ui.workout;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.twiik.twiikapp.R;

/**
 * Shown over the timed workout when its last item is done: saves the performed workout.
 */
public class WorkoutCompletedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workout_completed_fragment, container, false);
        // The activity is looked up when the button is tapped, not when the view is created, so
        // the host must be a PerformWorkoutActivity at that moment.
        view.findViewById(R.id.workout_completed_fragment_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PerformWorkoutActivity) getActivity()).save();
            }
        });
        return view;
    }
}
