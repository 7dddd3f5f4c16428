/*
 * Base activity that owns a ShapeLinkManager for the activity's lifetime. The manager is created,
 * set to sync and started in onCreate, started again in onStart when it reports not started, and
 * asked to stop in onStop. reload calls reload on every attached fragment that implements
 * ReloadableFragment and refreshes the adapters of the pagers given to registerViewPager.
 * editNotation sends each notation to the editor for its type and workout kind.
 */
package com.ixraria.shapelink.ui.shared;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.model.NotationTypes;
import com.ixraria.shapelink.logic.model.S;
import com.ixraria.shapelink.logic.service.ShapeLinkManager;
import com.ixraria.shapelink.ui.diary.StepTroughWizardActivity;
import com.ixraria.shapelink.ui.diary.addworkout.AddWorkoutActivity;
import com.ixraria.shapelink.ui.diary.edit.ImageNotationEditActivity;
import com.ixraria.shapelink.ui.diary.edit.MeasureEditActivity;
import com.ixraria.shapelink.ui.diary.edit.ValueNotationEditDialog;
import com.ixraria.shapelink.ui.diary.edit.workout.BackgroundData;
import com.ixraria.shapelink.ui.diary.edit.workout.cardiogym.CardioGymEditWorkoutActivity;
import com.ixraria.shapelink.ui.diary.edit.workout.strength.StrengthEditActivity;
import com.ixraria.shapelink.ui.util.Log;
import com.ixraria.shapelink.ui.util.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity with its own ShapeLinkManager, started and stopped with the activity.
 */
public class ShapeLinkActivity extends TwiikBaseActivity {

    /**
     * Null until onCreate runs; getShapeLinkManager returns it to this activity's fragments and
     * screens.
     */
    private ShapeLinkManager shapeLinkManager;
    /**
     * Filled by registerViewPager and never emptied here, so each registered pager stays refreshed
     * by reload for the activity's lifetime.
     */
    private final List<ViewPager> viewPagers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shapeLinkManager = new ShapeLinkManager(getApplication());
        shapeLinkManager.toggleSync(true);
        // Started at once, so that what onCreate asks of it (such as clearing the cache) takes effect
        shapeLinkManager.start(getApplicationContext());
        Log.init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart also follows onCreate, where the manager was just started, so this check avoids
        // a second start. After onStop it restarts the manager only if it reports not started.
        if (!shapeLinkManager.isStarted()) {
            shapeLinkManager.start(getApplicationContext());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only signals the manager; onStart checks isStarted to decide whether to start it again.
        shapeLinkManager.shouldStop();
    }

    @Override
    public ShapeLinkManager getShapeLinkManager() {
        return shapeLinkManager;
    }

    public Activity getActivity() {
        return this;
    }

    /** Reloads what the screen shows: its reloadable fragments and the pages of its view pagers. */
    public void reload() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReloadableFragment) {
                ((ReloadableFragment) fragment).reload();
            }
        }
        for (ViewPager pager : viewPagers) {
            // Makes each pager ask its adapter again for its pages. A registered pager must have
            // an adapter by the time reload runs.
            pager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * The one way to edit a notation: value types in a dialog, which reloads the screen once saved;
     * measures, images and workouts in their edit screens (workouts handed over in BackgroundData).
     */
    @Override
    public void editNotation(Model notation, boolean step) {
        NotationTypes T = S.Notation.Types;
        // Weight, steps, pulse, feeling and injury share one dialog, tagged with the notation
        // type. A type that matches none of the branches opens nothing.
        if (notation.is(S.Notation.notation_type, T.weight, T.steps, T.pulse, T.feeling, T.injury)) {
            new ValueNotationEditDialog().setup(getShapeLinkManager(), notation, new ValueNotationEditDialog.Callback() {
                @Override
                public void done(boolean saved) {
                    if (saved) {
                        reload();
                    }
                }
            }).show(getSupportFragmentManager(), notation.getString(S.Notation.notation_type));
        } else if (notation.is(S.Notation.notation_type, T.measure)) {
            // Measures are handed over by id and date, not as the model itself.
            startActivity(new Intent(this, MeasureEditActivity.class)
                    .putExtra("id", notation.getString(S.id)).putExtra("date", notation.getString(S.Notation.date)));
        } else if (notation.is(S.Notation.notation_type, T.image)) {
            // Images are passed whole as a serializable extra, together with their date.
            startActivity(new Intent(this, ImageNotationEditActivity.class)
                    .putExtra("notation", notation).putExtra("date", notation.getString(S.Notation.date)));
        } else if (notation.is(S.Notation.notation_type, T.workout)) {
            // Cardio gym workouts go to their own editor with the id and model in the intent, not
            // through BackgroundData.
            if (notation.is(S.Workout.type, S.Workout.Types.cardiogym)) {
                startActivity(new Intent(this, CardioGymEditWorkoutActivity.class)
                        .putExtra("id", notation.getString(S.id)).putExtra("model", notation));
                return;
            }
            // Every other workout is placed in BackgroundData before its editor starts, and that
            // editor loads it from there.
            BackgroundData.put(BackgroundData.BACKGROUND_DATA_WORKOUT, notation);
            // Workout types other than cardiogym and strength open AddWorkoutActivity. With no
            // "date" extra, it edits the workout from BackgroundData.
            Class<?> editor = AddWorkoutActivity.class;
            if (notation.is(S.Workout.type, S.Workout.Types.strength)) {
                // the wizard steps through the exercises: a workout without any opens the editor
                boolean exercises = !Utilities.flattenWorkoutOrders(notation.getModelList("workout_order")).isEmpty();
                // For example, step true and a strength workout whose workout_order flattens to
                // three exercises opens StepTroughWizardActivity. With step false, or no
                // exercises, StrengthEditActivity opens instead.
                editor = step && exercises ? StepTroughWizardActivity.class : StrengthEditActivity.class;
            }
            startActivity(new Intent(this, editor));
        }
    }

    public void registerViewPager(ViewPager pager) {
        viewPagers.add(pager);
    }

    public void toastShort(int stringRes) {
        Toast.makeText(this, stringRes, Toast.LENGTH_SHORT).show();
    }
}
