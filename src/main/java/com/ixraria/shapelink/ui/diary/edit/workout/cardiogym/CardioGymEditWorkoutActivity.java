/*
 * Lists the cardio and gym activities of one workout and lets the user open, add or delete them,
 * then save the whole workout. On create it restores the activity resources from saved state, or
 * loads them with GetActivitiesRequest. Only after that does it take the workout, either from the
 * intent's "model" extra or by fetching it by "id". It stores the workout in BackgroundData and
 * builds the list over the workout's "cardiogym_activities". Each edit opens
 * CardioGymEditActivityActivity by position and refreshes the list when it returns. Save sends the
 * workout and finishes with RESULT_OK.
 */
package com.ixraria.shapelink.ui.diary.edit.workout.cardiogym;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.model.S;
import com.ixraria.shapelink.logic.request.diary.GetActivitiesRequest;
import com.ixraria.shapelink.logic.request.diary.GetWorkoutRequest;
import com.ixraria.shapelink.logic.request.diary.SaveWorkoutRequest;
import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.diary.edit.SaveHelperShapeLinkActivity;
import com.ixraria.shapelink.ui.diary.edit.workout.BackgroundData;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.ixraria.shapelink.ui.util.Holder;
import com.ixraria.shapelink.ui.util.Utilities;
import com.octo.android.robospice.persistence.DurationInMillis;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import me.twiik.twiikapp.R;

public class CardioGymEditWorkoutActivity extends SaveHelperShapeLinkActivity implements AdapterView.OnItemClickListener
{

    /**
     * ArrayAdapter wraps the list it is given, so removals through it change the workout that
     * onSave sends.
     */
    private ActivitiesAdapter listAdapter;
    private Model resources;

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stays null if the resources had not loaded yet, and onCreate then loads them again.
        outState.putSerializable("resources", resources);
    }

    private void displayUi()
    {
        final List<Model> cardioGymActivities = getCardioGymActivities();
        listAdapter = new ActivitiesAdapter(this, R.layout.cardio_gym_edit_activity_list_item, resources, cardioGymActivities);
        activityListView.setAdapter(listAdapter);
        activityListView.setOnItemClickListener(this);
        // Long-pressing a row opens the edit/delete context menu handled below.
        registerForContextMenu(activityListView);
        setLoaded(true);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.edit_delete, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == R.id.edit)
        {
            editItem(info.position, false);
        } else if (item.getItemId() == R.id.delete)
        {
            final Model toDelete = listAdapter.getItem(info.position);
            // Removing through the adapter refreshes the list. The server only sees the change
            // when the workout is saved.
            listAdapter.remove(toDelete);

            toastShort(R.string.Deleted);

        }
        // Returns true for every item, so the selection counts as handled.
        return true;
    }

    private List<Model> getCardioGymActivities()
    {
        Model workout = getWorkout();

        // With no stored workout a new empty list is returned on each call.
        if (workout == null)
        {
            return new LinkedList<>();
        }

        return workout.getModelList("cardiogym_activities");
    }

    private Model getWorkout()
    {
        // Same key that notationLoaded writes and getCurrentModel reads.
        return BackgroundData.get("background_data_cardio");
    }

    ListView activityListView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cardio_gym_edit_activity_list_activity);


        // Stays not loaded until displayUi runs with both resources and workout present.
        setLoaded(false);

        activityListView = findViewById(R.id.activityListView);

        TwiikTitleBar titleBar = findViewById(R.id.twiik_title_bar);

        titleBar.setBackAction(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        titleBar.addMenuItem(new TwiikTitleBar.MenuItem(getString(R.string.Save), new Runnable()
        {
            @Override
            public void run()
            {
                onSave();
            }
        }), this);


        // the resources are not kept when the screen was recreated before they had loaded: load again then
        if (savedInstanceState != null && savedInstanceState.getSerializable("resources") != null)
        {
            resources = (Model) savedInstanceState.getSerializable("resources");

            displayUi();
        } else
        {
            // The workout is only loaded after the resources arrive, because displayUi builds the
            // adapter from the resources to map icons.
            getShapeLinkManager().loadOnce(new GetActivitiesRequest(), new ToastingModelListener(getActivity())
            {
                @Override
                protected void onSuccess(Model resources)
                {
                    CardioGymEditWorkoutActivity.this.resources = resources;

                    loadNotation();
                }
            });
        }
    }

    private void loadNotation()
    {
        // An "id" extra means an existing workout to fetch. Without it, the "model" extra is the
        // workout and is tagged as a workout notation.
        String notationId = getIntent().getStringExtra("id");

        if (notationId == null)
        {
            Model model = (Model) getIntent().getSerializableExtra("model");
            model.put("notation_type", "workout");
            notationLoaded(model);
        } else
        {
            GetWorkoutRequest request = new GetWorkoutRequest(notationId);
            // ALWAYS_EXPIRED makes RoboSpice ignore any cached copy, so the latest stored workout
            // is fetched.
            request.setExpire(DurationInMillis.ALWAYS_EXPIRED);

            getShapeLinkManager().loadOnce(request, new ToastingModelListener(getActivity())
            {
                @Override
                protected void onSuccess(Model model)
                {
                    notationLoaded(model);
                }
            });
        }
    }

    private void notationLoaded(Model model)
    {
        // Keep the workout in the background store so the activity editor can reach it.
        BackgroundData.put("background_data_cardio", model);

        // The default of -1 means no position. For example, edit_position 2 is removed from the
        // model and the editor opens the third activity in save-only mode.
        int editPosition = model.getInt("edit_position", -1);
        if (editPosition > -1)
        {
            model.remove("edit_position");
            // The editor starts before displayUi, but displayUi runs right after in the same call.
            // This sets listAdapter before onActivityResult can use it.
            editItem(editPosition, true);
        }

        displayUi();
    }




    @Override
    protected void onSave()
    {
        // Sends whatever workout is stored under the cardio key, with every deletion and addition
        // made on this screen.
        Model workout = getWorkout();

        getShapeLinkManager().execute(new SaveWorkoutRequest(workout), new ToastingModelListener(getActivity()){
            @Override
            public void onSuccess(Model notation){
                Toast.makeText(getApplicationContext(), R.string.workout_saved, Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
            }
            }.progress(R.string.general_saving_progress));

    }

    private void fixKcalAndDistance(Model activity)
    {


        if ("".equals(activity.getString("kcal")))
        {
            activity.put("kcal", "0");
        }
        if ("".equals(activity.getString("distance")))
        {
            activity.put("distance", "0");
        }
    }

    @Override
    protected Model getCurrentModel() {
        // Returns the same workout as getWorkout.
        return BackgroundData.get("background_data_cardio");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        editItem(position, false);
    }

    public void onAddNewActivity(View view) {
        Model newActivity = new Model();
        // A new activity starts with activity_id 1, a placeholder name and the "new" flag.
        newActivity.put("activity_id", 1);
        newActivity.put("activity", "running?");
        newActivity.put("new", true);

        getCardioGymActivities().add(newActivity);

        // getCount() - 1 is the new item's index when getModelList returns the list the adapter
        // wraps. For example, with 3 activities the new one sits at 3 and the editor opens
        // position 3 in save-only mode.
        editItem(listAdapter.getCount() - 1, true);
    }

    private void editItem(int position, boolean saveOnly) {
        Intent intent = new Intent(this, CardioGymEditActivityActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("SAVE_ONLY", saveOnly);
        // Uses request code 1. onActivityResult refreshes the list for any code or result.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Rows show the activity name, its duration in whole minutes and an icon found by icon_id.
     */
    private static class ActivitiesAdapter extends ArrayAdapter<Model>
    {
        private final LayoutInflater inflater;
        private final Map<String,Model> resourceActivityMap;

        public ActivitiesAdapter(Activity context, int resource, Model resources, List<Model> activities)
        {
            super(context, resource, activities);

            inflater = context.getLayoutInflater();

            // Built once, so the resources must be non-null and hold an "activities" list.
            resourceActivityMap = mapActivities(resources);
        }

        private Map<String, Model> mapActivities(Model resources) {
            Map<String,Model> map = new HashMap<>();

            for (Model activity : resources.getModelList("activities")) {
                // If two resource activities share an id, the later one replaces the earlier.
                map.put(activity.getString("id"), activity);
            }

            return map;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses convertView when given and looks up the icon, text and time views once per
            // row view.
            Holder holder = Utilities.hold(convertView, R.layout.cardio_gym_edit_activity_list_item, parent, inflater,
                    R.id.icon, R.id.text, R.id.time);


            Model activity = getItem(position);
            TextView textView = holder.getText(R.id.text);
            textView.setText(activity.getString("activity"));

            long duration = activity.getLong("duration", 0);
            // The duration is treated as seconds, and integer division truncates: 150 gives 2.
            long minutes = duration / 60;
            TextView timeText = holder.getText(R.id.time);
            timeText.setText("" + (minutes));

            try {
                fixIcon(activity);

                // With no icon_id even after fixIcon, the name becomes "workout_null".
                String icon = "workout_" + activity.getString("icon_id");
                // getIdentifier returns 0 when no drawable has that name. getDrawable(0) then
                // throws NotFoundException, which is caught and logged, and the row is still
                // returned.
                int iconId = getContext().getResources().getIdentifier(icon, "drawable", getContext().getPackageName());
                holder.getImage(R.id.icon).setImageDrawable(getContext().getResources().getDrawable(iconId));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            return holder.root;
        }

        private void fixIcon(Model workoutCardioGymActivity) {
            // An icon_id already present is kept, and the resource lookup is skipped.
            if (workoutCardioGymActivity.getString("icon_id") != null) {
                return;
            }

            String workoutCardioGymActivityActivityId = workoutCardioGymActivity.getString("activity_id");

            if (workoutCardioGymActivityActivityId == null) {
                return;
            }

            Model resourceActivity = resourceActivityMap.get(workoutCardioGymActivityActivityId);

            if (resourceActivity == null) {
                return;
            }

            // Writes into the workout's own activity model, so the copied icon_id becomes part of
            // the workout that is saved.
            workoutCardioGymActivity.put("icon_id", resourceActivity.get("icon_id"));
        }
    }
}
