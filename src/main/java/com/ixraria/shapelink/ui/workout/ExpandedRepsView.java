/*
 * populate binds the row to a workout-order item and its exercise. It shows the item's reps and a
 * weight taken from the item, or else from the cached-weights preferences. onDone writes the typed
 * values back into the item's data Model, caches a positive weight, and marks the item performed.
 * setUnperformed only clears that mark.
 */
package com.ixraria.shapelink.ui.workout;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.ixraria.shapelink.logic.model.Model;

import me.twiik.twiikapp.R;

/**
 * A repetitions exercise of the list mode: the reps and weight done, ticked off when performed.
 * The weight is remembered per exercise (and per number of reps) for the next time.
 */
public class ExpandedRepsView extends ExpandedView {

    /**
     * These are null until populate runs, so setUnperformed and onDone must only be called after
     * it.
     */
    private Model mWorkoutOrder;
    private Model mExercise;

    public ExpandedRepsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    protected void populate(final Model pWorkoutOrder, final Model exercise) {
        mWorkoutOrder = pWorkoutOrder;
        mExercise = exercise;

        setupCheckbox(R.drawable.perform_workout_circle_large_unchecked,
                R.drawable.perform_workout_circle_large_checked,
                mWorkoutOrder.getBoolean(PerformWorkoutActivity.KEY_PERFORMED_EXERCISE, false));

        Model data = mWorkoutOrder.getModel("data");
        ((TextView) findViewById(R.id.expanded_reps_view_title)).setText(mExercise.getString("name"));
        ((TextView) findViewById(R.id.expanded_reps_view_text)).setText(data.getString("coach_instruction"));

        // A stored reps value of "0", or no value at all, leaves the field empty for the user to
        // fill in.
        String reps = data.getString("reps", "0");
        if ("0".equals(reps)) {
            reps = "";
        }
        // When the item has no weight, the cache is tried first under the key for this exercise
        // and this rep count. Then it falls back to the key for the exercise alone, and finally to
        // empty. For example, with reps "10" the lookup is getKey(id,"10"), then getKey(id).
        String weight = data.getString("weight", "0");
        if ("0".equals(weight)) {
            // the weight used last time
            SharedPreferences pref = getContext().getSharedPreferences(PerformWorkoutActivity.CACHED_WEIGHTS_STORAGE, Context.MODE_PRIVATE);
            weight = pref.getString(PerformWorkoutActivity.getKey(mExercise.getString("id"), reps),
                    pref.getString(PerformWorkoutActivity.getKey(mExercise.getString("id")), ""));
        }
        ((EditText) findViewById(R.id.expanded_reps_view_reps)).setText(reps);
        ((EditText) findViewById(R.id.expanded_reps_view_weight)).setText(weight);
    }

    @Override
    void setUnperformed() {
        // Only the performed flag is reset. Reps and weight already written into data, and any
        // cached weights, stay as they are.
        mWorkoutOrder.put(PerformWorkoutActivity.KEY_PERFORMED_EXERCISE, false);
        setupCheckbox(R.drawable.perform_workout_circle_large_unchecked,
                R.drawable.perform_workout_circle_large_checked,
                false);
    }

    @Override
    void onDone() {
        Model data = mWorkoutOrder.getModel("data");
        String reps = ((EditText) findViewById(R.id.expanded_reps_view_reps)).getText().toString();
        // A decimal comma is turned into a point, so "12,5" parses as 12.5.
        String weight = ((EditText) findViewById(R.id.expanded_reps_view_weight)).getText().toString().replace(",", ".");
        try {
            // If the text is blank or not a whole number, the item's previous reps value is left
            // alone. reps is then cleared so that no per-reps cache entry is written below.
            data.put("reps", Integer.parseInt(reps));
        } catch (NumberFormatException e) {
            reps = "";
        }
        try {
            float weightNumber = Float.parseFloat(weight);
            // Any parsable weight is stored in the item, even 0 or a negative value. A blank field
            // throws here, so nothing is stored.
            data.put("weight", weightNumber);
            if (weightNumber > 0) {
                SharedPreferences.Editor pref = getContext().getSharedPreferences(PerformWorkoutActivity.CACHED_WEIGHTS_STORAGE, Context.MODE_PRIVATE).edit();
                if (reps.length() > 0) {
                    // Doing 10 reps at 20 and then 8 reps at 25 leaves getKey(id,"10")=20,
                    // getKey(id,"8")=25 and getKey(id)=25.
                    pref.putString(PerformWorkoutActivity.getKey(mExercise.getString("id"), reps), weight);
                }
                // The exercise-wide key always holds the latest weight, which is what a rep count
                // with no entry of its own falls back to.
                pref.putString(PerformWorkoutActivity.getKey(mExercise.getString("id")), weight);
                pref.commit();
            }
        } catch (NumberFormatException e) {
            // no weight
        }
        // The item is marked performed even when neither field could be parsed.
        mWorkoutOrder.put(PerformWorkoutActivity.KEY_PERFORMED_EXERCISE, true);
    }
}
