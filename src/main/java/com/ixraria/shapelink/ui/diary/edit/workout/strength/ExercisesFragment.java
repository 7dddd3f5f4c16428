/*
 * Lists a strength workout's exercises as one text row each, in the order of "workout_order". A
 * "lap" entry is opened and its "lap_order" entries are added in turn, and any entry that is not
 * an exercise is skipped. Each row names the exercise found by id in "strength_exercises" and
 * shows either its duration in seconds or reps times weight in the user's weight unit.
 */
package com.ixraria.shapelink.ui.diary.edit.workout.strength;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.diary.edit.workout.BackgroundData;
import com.ixraria.shapelink.ui.settings.SettingsActivity;
import com.ixraria.shapelink.ui.util.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Exercises" page of a strength workout: its exercises in order, those of laps included.
 */
public class ExercisesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Model workout = BackgroundData.get(BackgroundData.BACKGROUND_DATA_WORKOUT);
        List<String> rows = new ArrayList<String>();
        // A workout without an order shows an empty list.
        if (workout.get("workout_order") != null) {
            for (Model order : workout.getModelList("workout_order")) {
                if ("lap".equals(order.getString("type"))) {
                    // Laps are opened one level only; a lap inside a lap's order is not of type
                    // "exercise", so addRow skips it.
                    for (Model lapOrder : order.getModel("data").getModelList("lap_order")) {
                        addRow(rows, workout, lapOrder);
                    }
                } else {
                    addRow(rows, workout, order);
                }
            }
        }

        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, rows));
        return list;
    }

    private void addRow(List<String> rows, Model workout, Model order) {
        if (!"exercise".equals(order.getString("type"))) {
            return;
        }
        Model data = order.getModel("data");
        Model exercise = Utilities.getExercise(data.getString("exercise_id"), workout.getModelList("strength_exercises"));
        // An id not found in strength_exercises gives a row with an empty name.
        String name = exercise == null ? "" : exercise.getString("name");
        if ("time".equals(data.getString("execution_type"))) {
            rows.add(name + ": " + data.getString("duration") + " s");
        } else {
            String unit = Utilities.getUnits(getContext()).getString(SettingsActivity.UNIT_WEIGHT);
            // Weight defaults to "0". For example, 10 reps at 50 with the unit kg gives "Name: 10
            // x 50 kg".
            rows.add(name + ": " + data.getString("reps") + " x " + data.getString("weight", "0") + " " + unit);
        }
    }
}
