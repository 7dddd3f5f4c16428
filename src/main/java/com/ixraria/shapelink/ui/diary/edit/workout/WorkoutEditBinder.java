/*
 * Binds the workout form's inputs to a workout Model through one ModelInputBinder. bind() looks up
 * each known input id in the given root view and binds only the ones found, so one class serves
 * pages that hold different sets of fields. readBack() then has the binder write every bound input
 * back into the model. Duration is shown in minutes but stored in seconds, with a saver that
 * writes only when the text was changed; the cardio gym activity editor reuses that conversion.
 */
package com.ixraria.shapelink.ui.diary.edit.workout;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.FragmentManager;

import com.google.common.primitives.Ints;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.settings.SettingsActivity;
import com.ixraria.shapelink.ui.util.ModelInputBinder;

import java.util.Arrays;

import me.twiik.twiikapp.R;

/**
 * Binds a page of the workout form (standard or advanced) to the workout: each page binds the inputs it holds.
 */
public class WorkoutEditBinder {

    private final Model workout;
    private final View root;
    /**
     * The one binder that every input on this page is registered with; readBack depends on it
     * holding all the bindings.
     */
    private final ModelInputBinder binder;

    public WorkoutEditBinder(BaseWorkoutActivity activity, FragmentManager childFm, Model workout, Model resources, View root) {
        this.workout = workout;
        this.root = root;
        this.binder = new ModelInputBinder(workout, activity);
    }

    /**
     * Any lookup may find nothing on a given page, and that field is then left unbound.
     */
    public void bind() {
        bindText(R.id.inputTitle, "title");
        bindText(R.id.inputDate, "date");
        bindText(R.id.inputKcal, "kcal");
        bindText(R.id.inputDescription, "description");
        bindText(R.id.inputLevel, "level");
        bindText(R.id.inputPulseAverage, "pulse_average");
        bindText(R.id.inputPulseMax, "pulse_max");

        EditText duration = (EditText) root.findViewById(R.id.inputDuration);
        if (duration != null) {
            bindMinutes(binder, duration, workout);
        }
        EditText distance = (EditText) root.findViewById(R.id.inputDistance);
        if (distance != null) {
            binder.bindFloat(distance, "distance", "0.##", SettingsActivity.UNIT_DISTANCE);
        }
        Spinner intensity = (Spinner) root.findViewById(R.id.inputIntensity);
        if (intensity != null) {
            // Index 1 of the list below is "normal"; it is selected before bindSpinner, so any
            // selection the binder applies comes after it.
            intensity.setSelection(1);
            binder.bindSpinner(intensity, Arrays.asList("low", "normal", "high"), "intensity");
        }
    }

    /**
     * Call only after bind(); it writes each bound input back into the workout model.
     */
    public void readBack() {
        binder.readBack();
    }

    private void bindText(int id, String key) {
        EditText input = (EditText) root.findViewById(id);
        if (input != null) {
            binder.bind(input, key);
        }
    }

    /**
     * Shows the model's "duration" (seconds) in minutes; readBack stores the minutes typed as seconds
     * and leaves the duration as it was while the input shows what it showed.
     */
    public static void bindMinutes(ModelInputBinder binder, final EditText input, final Model model) {
        int seconds = model.getInt("duration", 0);
        // Minutes are truncated: 150 seconds shows "2". A zero or missing duration shows an empty
        // field.
        final String shown = seconds > 0 ? String.valueOf(seconds / 60) : "";
        input.setText(shown);
        binder.bindSaver(new Runnable() {
            @Override
            public void run() {
                String typed = input.getText().toString();
                // Comparing with the text first shown keeps the stored seconds when nothing was
                // edited. Without it, 150 s shown as "2" would be saved as 120 s.
                if (!typed.equals(shown)) {
                    Integer minutes = Ints.tryParse(typed);
                    // Text that is not an integer, including an empty field, stores 0; "5" stores
                    // 300.
                    model.put("duration", minutes == null ? 0 : minutes * 60);
                }
            }
        });
    }
}
