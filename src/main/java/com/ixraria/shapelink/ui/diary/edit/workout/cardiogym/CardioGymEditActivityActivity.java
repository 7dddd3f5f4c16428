/*
 * Edits one entry of the cardio gym workout's "cardiogym_activities" list, picked by the
 * "position" extra, on a serialized copy, so leaving without saving leaves the list untouched.
 * onCreate clones the entry and then loads the activity catalogue once. Only when the catalogue
 * arrives does bind() build the spinner and the binder and mark the screen loaded.
 * getCurrentModel() reads the inputs back into the copy, and onSave() writes that copy into the
 * list slot it came from and finishes with RESULT_OK.
 */
package com.ixraria.shapelink.ui.diary.edit.workout.cardiogym;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.model.S;
import com.ixraria.shapelink.logic.request.diary.GetActivitiesRequest;
import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.diary.edit.ActivitySpinnerArrayAdapter;
import com.ixraria.shapelink.ui.diary.edit.SaveHelperShapeLinkActivity;
import com.ixraria.shapelink.ui.diary.edit.workout.BackgroundData;
import com.ixraria.shapelink.ui.diary.edit.workout.WorkoutEditBinder;
import com.ixraria.shapelink.ui.settings.SettingsActivity;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.ixraria.shapelink.ui.util.ModelInputBinder;

import org.apache.commons.lang3.SerializationUtils;

import java.util.ArrayList;
import java.util.List;

import me.twiik.twiikapp.R;

/**
 * Edits one activity ("position") of the cardio gym workout in BackgroundData "background_data_cardio".
 * The edit is made on a copy that Save puts in the workout; with "SAVE_ONLY", back saves without asking.
 */
public class CardioGymEditActivityActivity extends SaveHelperShapeLinkActivity {

    private Model activity;
    private ModelInputBinder binder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cardio_gym_edit_activity_activity);
        // Stays unloaded until the catalogue arrives and bind() has run.
        setLoaded(false);
        setDialogEnabled(!getIntent().getBooleanExtra("SAVE_ONLY", false));

        TwiikTitleBar titleBar = (TwiikTitleBar) findViewById(R.id.twiik_title_bar);
        titleBar.setBackAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleBar.addMenuItem(new TwiikTitleBar.MenuItem(getString(R.string.Save), new Runnable() {
            @Override
            public void run() {
                onSave();
            }
        }), this);

        // All edits go to the clone, not to the list's own entry, so binder writes never touch the
        // shared list before Save. A missing extra edits position 0.
        activity = SerializationUtils.clone(getActivities().get(getIntent().getIntExtra("position", 0)));

        getShapeLinkManager().loadOnce(new GetActivitiesRequest(), new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(Model resources) {
                bind(resources);
            }
        });
    }

    private List<Model> getActivities() {
        // The list is shared with whatever put the cardio workout into BackgroundData, so the
        // set() in onSave is visible there.
        return BackgroundData.get(BackgroundData.BACKGROUND_DATA_CARDIO).getModelList("cardiogym_activities");
    }

    private void bind(Model resources) {
        final List<Model> choices = new ArrayList<Model>();
        List<String> ids = new ArrayList<String>();
        // Only entries whose is_recent is the string "false" are offered. The ids list is filled
        // in step with choices, so spinner index i maps to the id at index i.
        for (Model choice : resources.getModelList("activities")) {
            if ("false".equals(choice.getString(S.Activity.is_recent))) {
                choices.add(choice);
                ids.add(choice.getString("id"));
            }
        }
        final Spinner inputActivity = (Spinner) findViewById(R.id.inputActivity);
        inputActivity.setAdapter(new ActivitySpinnerArrayAdapter(this, R.layout.workout_edit_activity_spinner_item, choices));

        binder = new ModelInputBinder(activity, this);
        binder.bindSpinner(inputActivity, ids, "activity_id");
        // Runs on readBack and copies the selected catalogue entry's name and icon into the edited
        // activity, keeping them in line with the activity_id bound above.
        binder.bindSaver(new Runnable() {
            @Override
            public void run() {
                Model selected = (Model) inputActivity.getSelectedItem();
                activity.put("activity", selected.getString("name"));
                activity.put("icon_id", selected.getString("icon_id"));
            }
        });
        WorkoutEditBinder.bindMinutes(binder, (EditText) findViewById(R.id.inputDuration), activity);
        binder.bindFloat((EditText) findViewById(R.id.inputDistance), "distance", "0.##", SettingsActivity.UNIT_DISTANCE);
        binder.bind((EditText) findViewById(R.id.inputKcal), "kcal");
        binder.bind((EditText) findViewById(R.id.inputDescription), "description");
        setLoaded(true);
    }

    @Override
    protected Model getCurrentModel() {
        // Before bind() has run there is no binder, so the copy is returned as it was cloned.
        if (binder != null) {
            binder.readBack();
        }
        return activity;
    }

    @Override
    protected void onSave() {
        // getCurrentModel reads the inputs back first; the "new" flag is then dropped from the
        // copy before it is stored.
        getCurrentModel().remove("new");
        // Replaces the original entry at the same position with the edited copy.
        getActivities().set(getIntent().getIntExtra("position", 0), activity);
        setResult(RESULT_OK);
        finish();
    }
}
