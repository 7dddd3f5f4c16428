/*
 * Base screen for editing a workout in a swipeable pager. On a fresh start it loads the activity
 * list, then the tracks, and then calls the subclass's doLoadWorkout. The subclass passes the
 * workout to workoutLoaded, which stores the workout and the resources in BackgroundData and
 * builds the pages. After recreation of an already loaded screen, both models come back from
 * BackgroundData instead. Saving reads every edit fragment and the binder back into the workout,
 * refuses a zero duration, and sends a SaveWorkoutRequest. On success it clears the disk copies
 * and finishes with RESULT_OK.
 */
package com.ixraria.shapelink.ui.diary.edit.workout;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.model.S;
import com.ixraria.shapelink.logic.reactnativebridge.NavigationUtils;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.diary.GetActivitiesRequest;
import com.ixraria.shapelink.logic.request.diary.GetTracksRequest;
import com.ixraria.shapelink.logic.request.diary.SaveWorkoutRequest;
import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.diary.edit.ActivitySpinnerArrayAdapter;
import com.ixraria.shapelink.ui.diary.edit.SaveHelperShapeLinkActivity;
import com.ixraria.shapelink.ui.diary.edit.workout.strength.ExercisesFragment;
import com.ixraria.shapelink.ui.diary.edit.workout.strength.StrengthEditActivity;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.ixraria.shapelink.ui.util.Log;
import com.ixraria.shapelink.ui.util.ModelInputBinder;
import com.ixraria.utils.SwipeStrip;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.twiik.twiikapp.R;

public abstract class BaseWorkoutActivity extends SaveHelperShapeLinkActivity {

    /**
     * Bound to the workout model. It is set in workoutLoaded or on restore, and getCurrentModel
     * needs it set before it reads back.
     */
    ModelInputBinder binder;
    /**
     * The activities response, with the track list added under "tracks"; the activity picker
     * filters its "activities" list.
     */
    private Model resourcesModel;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.loadable_swipestrip_viewpager_container);

        TwiikTitleBar twiikTitleBar = (TwiikTitleBar) findViewById(R.id.twiik_title_bar);
        twiikTitleBar.setBackAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        twiikTitleBar.addMenuItem(new TwiikTitleBar.MenuItem(getString(R.string.Save), new Runnable() {
            @Override
            public void run() {
                save();
            }
        }), this);

        if (bundle == null || !bundle.getBoolean("loaded")) { // recreated before it had loaded: load now
            // Refresh all list content
            getShapeLinkManager().loadOnce(new GetActivitiesRequest(), new ToastingModelListener(getActivity()) {
                @Override
                protected void onSuccess(Model response) {
                    // Keep the activity resources
                    resourcesModel = response;

                    // The tracks request is nested inside the first success, so resourcesModel is
                    // already set when the tracks are attached to it.
                    getShapeLinkManager().loadOnce(new GetTracksRequest(), new ToastingModelListener(BaseWorkoutActivity.this.getActivity()) {
                        @Override
                        protected void onSuccess(Model response) {

                            System.out.println(">>>>>>Result is ");
                            System.out.println(response);
                            // Stores the response's "result" list under "tracks" before the
                            // subclass loads, so pages reading resources find it.
                            resourcesModel.put("tracks", response.getModelList("result"));

                            // Load our specialized Activity details
                            doLoadWorkout();
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            super.onRequestFailure(spiceException);
                            finish(); // The activity is useless without its resources
                        }
                    });
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    super.onRequestFailure(spiceException);
                    finish(); // The activity is useless without its resources
                }
            });
        } else { // Restore data from background data
            // Restore path. get may fall back to the disk copy, which was saved by
            // onSaveInstanceState and workoutLoaded.
            Model workout = BackgroundData.get(BackgroundData.BACKGROUND_DATA_WORKOUT);
            resourcesModel = BackgroundData.get(BackgroundData.BACKGROUND_DATA_RESOURCES);
            binder = new ModelInputBinder(workout, getActivity());
            displayUi();
        }
    }

    /**
     * Saves the loaded flag that onCreate checks. getCurrentModel copies the on-screen edits into
     * the workout before it is written to disk, so a killed process can restore the latest values.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("loaded", loaded);
        getCurrentModel();
        BackgroundData.persist(BackgroundData.BACKGROUND_DATA_WORKOUT);
    }

    /**
     * Called when you are expected to create a state for this workout!
     */
    protected void workoutLoaded(Model workout) {
        // The stepping intent extra is copied into the workout; displayUi uses it to open the
        // exercises page first.
        boolean isstepping = getIntent().getBooleanExtra("stepping", false);
        workout.put("stepping", isstepping);

        BackgroundData.put(BackgroundData.BACKGROUND_DATA_WORKOUT, workout);
        BackgroundData.put(BackgroundData.BACKGROUND_DATA_RESOURCES, resourcesModel);
        // Resources are persisted once here, while the workout is persisted again on every
        // onSaveInstanceState.
        BackgroundData.persist(BackgroundData.BACKGROUND_DATA_RESOURCES);

        binder = new ModelInputBinder(workout, this);
        displayUi();
    }

    /**
     * Strength workouts get the extra Exercises page. setLoaded(true) at the end is what
     * onSaveInstanceState later records as loaded.
     */
    private void displayUi() {
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        boolean strength = this instanceof StrengthEditActivity;
        pager.setAdapter(new SectionsPagerAdapter(getActivity(), getSupportFragmentManager(), strength));
        bindActivityPicker();
        SwipeStrip strip = (SwipeStrip) findViewById(R.id.swipeStrip);
        strip.bindToPager(pager);
        registerViewPager(pager);
        
        Model workout = BackgroundData.get(BackgroundData.BACKGROUND_DATA_WORKOUT);
        if (strength && workout != null && workout.getBoolean("stepping", false)) {
            // Open the exercises page directly
            pager.setCurrentItem(1);
        }

        setLoaded(true);
    }

    /**
     * Strength workouts hide the spinner and show only the activity name row, when a name exists.
     * Other types fill the spinner with matching activities.
     */
    private void bindActivityPicker() {
        final Model model = BackgroundData.get(BackgroundData.BACKGROUND_DATA_WORKOUT);

        if (model == null) {
            Log.out("xxx Model was null in bindActivityPicker!");
            return;
        }

        final String type = model.getString(S.Workout.type);
        final View containerActivity = findViewById(R.id.containerActivity);

        if (type == null) {
            Log.out("xxx Type was null in bindActivityPicker!");
            return;
        }

        if (containerActivity != null) {
            View container = findViewById(R.id.containerActivity2);
            container.setVisibility(View.GONE);

            if (S.Workout.Types.strength.equals(type)) {
                containerActivity.setVisibility(View.GONE);
                String name = model.getString("activity");
                if (name != null) {
                    container.setVisibility(View.VISIBLE);

                    ((ImageView) container.findViewById(R.id.icon)).setImageResource(R.drawable.workout_55);
                    TextView txt = (TextView) container.findViewById(R.id.text);
                    txt.setText(name);
                }

            } else {
                /** Fill the activity picker */
                final Spinner inputActivity = (Spinner) findViewById(R.id.inputActivity);
                containerActivity.setVisibility(View.VISIBLE);

                List<Model> activities = resourcesModel.getModelList("activities");

                ArrayList<String> ids = new ArrayList<String>();
                int selected = 0;
                int counter = 0;
                // Keep only non-recent activities of the workout's type
                Iterator<Model> iterator = resourcesModel.getModelList("activities").iterator();
                while (iterator.hasNext()) {
                    Model activity = iterator.next();
                    boolean notRecent = "false".equals(activity.getString(S.Activity.is_recent));
                    if (type.equals(activity.getString(S.Workout.type)) && notRecent) {
                        ids.add(activity.getString("id"));
                        if (activity.getString("id").equals(model.getString("activity_id"))) {
                            selected = counter;
                        }
                        counter++;
                    } else {
                        iterator.remove();
                    }
                }
                ActivitySpinnerArrayAdapter activityAdapter = new ActivitySpinnerArrayAdapter(this, R.layout.workout_edit_activity_spinner_item, activities);
                inputActivity.setAdapter(activityAdapter);
                    // bindSpinner pairs spinner positions with the ids list built above and stores
                    // the chosen id under activity_id.
                    binder.bindSpinner(inputActivity, ids, "activity_id");

                    // For a cardiogym workout whose activity_id is 1, the spinner opens itself so
                    // the user picks an activity straight away.
                    if(model.getInt("activity_id") == 1){
                        if (S.Workout.Types.cardiogym.equals(type)) {
                            inputActivity.performClick();
                        }
                    }

                    // On readBack, copies the selected activity's name and icon_id into the
                    // workout, so they are saved along with the id.
                    binder.bindSaver(new Runnable() {
                        @Override
                        public void run() {
                            Model selectedItem = (Model) inputActivity.getSelectedItem();
                            model.put(S.Workout.activity, selectedItem.getString("name"));
                            model.put(S.Workout.icon_id, selectedItem.getString("icon_id"));
                        }
                    });

                // Set after binding so the spinner starts on the saved activity.
                inputActivity.setSelection(selected);
            }
        }
    }

    /**
     * Subclasses fetch their workout here. displayUi runs only from workoutLoaded or the restore
     * path, so the pages appear only after workoutLoaded is called.
     */
    protected abstract void doLoadWorkout();


    /**
     * On success, the saved id goes to NavigationUtils and both disk entries are purged, though
     * the memory entries stay. The screen then finishes with RESULT_OK. On failure the screen
     * stays open with a connection error toast.
     */
    @Override
    protected void onSave() {
        // Make sure we allways save models in background data stack!
        Model model = getCurrentModel();
        if (model != null) {

            getShapeLinkManager().execute(new SaveWorkoutRequest(model), new ModelListener() {

                @Override
                public void onRequestSuccess(Model model) {
                    NavigationUtils.onActivityLogged(model.getString("id"));
                    BackgroundData.purge(BackgroundData.BACKGROUND_DATA_WORKOUT);
                    BackgroundData.purge(BackgroundData.BACKGROUND_DATA_RESOURCES);
                    Toast.makeText(getApplicationContext(), R.string.workout_saved, Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    spiceException.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.connection_error_title, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * For each WorkoutEditFragment currently attached, it reads that fragment back and then the
     * activity's own binder. It then returns the workout from BackgroundData, which may be loaded
     * from disk.
     */
    @Override
    protected Model getCurrentModel() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof WorkoutEditFragment) {
                        WorkoutEditFragment workoutFragment = (WorkoutEditFragment) fragment;
                        workoutFragment.readBack();
                        binder.readBack();
                    }
                }
            }
        }
        return BackgroundData.get(BackgroundData.BACKGROUND_DATA_WORKOUT);
    }

    /**
     * A duration of exactly the string "0" blocks saving. A null model passes the check, but
     * onSave then sends nothing.
     */
    private void save() {
        Model model = getCurrentModel();
        // A workout without duration cannot be saved
        if (model != null && "0".equals(model.getString("duration"))) {
            Toast.makeText(this, getString(R.string.You_need_to_enter_time_to_be_able_to_save), Toast.LENGTH_SHORT).show();
            return;
        }
        onSave();
    }

    public Model getResourcesModel() {
        return resourcesModel;
    }

    /**
     * Without strength, position 0 is Standard and 1 is Advanced. With strength, 0 is Standard, 1
     * is Exercises and 2 is Advanced. Titles and fragments follow the same branches.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {

        private Context context;
        private boolean strength;

        public SectionsPagerAdapter(Context context, FragmentManager fm, boolean strength) {
            super(fm);
            this.context = context;
            this.strength = strength;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return WorkoutEditFragment.standard();
            } else if (position == 1 && strength) {
                return new ExercisesFragment();
            } else {
                return WorkoutEditFragment.advanced();
            }
        }

        @Override
        public int getCount() {
            return strength ? 3 : 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return context.getString(R.string.Standard);
            } else if (position == 1 && strength) {
                return context.getString(R.string.Exercises);
            } else {
                return context.getString(R.string.Advanced);
            }
        }
    }
}
