/*
 * Shows one workout edit screen, using the standard layout or the advanced one according to the
 * "type" argument that standard() and advanced() set. Once the host activity exists, it takes the
 * workout model from BackgroundData and the resources model from the BaseWorkoutActivity host. It
 * passes these and the inflated view to a WorkoutEditBinder and binds them. When the view is
 * destroyed, readBack is called on that binder. On state save it persists both BackgroundData
 * entries.
 */
package com.ixraria.shapelink.ui.diary.edit.workout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.shared.ShapeLinkFragment;

import me.twiik.twiikapp.R;

public class WorkoutEditFragment extends ShapeLinkFragment {

    private WorkoutEditBinder workoutEditBinder;
    private View rootView;

    public WorkoutEditFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must exist, as the factories guarantee. Any type other than "standard",
        // including a missing one, gives the advanced layout.
        if ("standard".equals(getArguments().getString("type"))) {
            rootView = inflater.inflate(R.layout.workout_edit_standard_fragment, container, false);
        } else {
            rootView = inflater.inflate(R.layout.workout_edit_advanced_fragment, container, false);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both entries are persisted here, and onActivityCreated reads the workout entry back by
        // the same key.
        BackgroundData.persist("background_data_workout");
        BackgroundData.persist("background_data_resources");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Model model = BackgroundData.get("background_data_workout");

        if (model == null) {
            // The message tells a fresh start apart from a restore from saved state.
            throw new NullPointerException("Model is null" + (savedInstanceState != null ? ", has saved instance state" : ", no saved instance state"));
        }

        // The host must be a BaseWorkoutActivity, otherwise this cast throws ClassCastException.
        BaseWorkoutActivity activity = (BaseWorkoutActivity) getActivity();

        workoutEditBinder = new WorkoutEditBinder(activity, getChildFragmentManager(), model, activity.getResourcesModel(), rootView);
        workoutEditBinder.bind();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        readBack();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void readBack() {
        // Uses the binder created in onActivityCreated, which runs after onCreateView has set
        // rootView.
        workoutEditBinder.readBack();
    }

    public static Fragment standard() {
        return withType("standard");
    }

    public static Fragment advanced() {
        return withType("advanced");
    }

    private static Fragment withType(String type) {
        WorkoutEditFragment f = new WorkoutEditFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        f.setArguments(args);
        return f;
    }

}
