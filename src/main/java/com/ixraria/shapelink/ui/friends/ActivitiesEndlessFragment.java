/*
 * Shows a paged list of diary notations, either planned or past ones depending on a flag set at
 * creation, fetched twenty at a time through GetNotationRequestV3. Each loaded page stores its
 * "next_start" value as the offset for the next request, and loadMore stops issuing requests once
 * that offset is -1. The adapter draws each notation by its "type" field as a row with title,
 * date, weekday, tinted icon and a detail line. A long press offers Delete, which removes the row
 * on success and moves the offset back by one. A tap is routed by type to a survey, workout intro
 * or notation details screen.
 */
package com.ixraria.shapelink.ui.friends;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.ixraria.shapelink.logic.RequestAndListen;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.diary.DeleteNotationRequest;
import com.ixraria.shapelink.logic.request.diary.GetNotationRequestV3;
import com.ixraria.shapelink.ui.diary.NotationDetailsActivity;
import com.ixraria.shapelink.ui.diary.edit.workout.BackgroundData;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.ixraria.shapelink.ui.survey.SurveyActivity;
import com.ixraria.shapelink.ui.survey.SurveyResultActivity;
import com.ixraria.shapelink.ui.util.EndlessListShapeLinkFragment;
import com.ixraria.shapelink.ui.util.ForwardListListener;
import com.ixraria.shapelink.ui.util.LatoLightTextView;
import com.ixraria.shapelink.ui.util.Log;
import com.ixraria.shapelink.ui.workout.PerformWorkoutIntroActivity;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.List;

import me.twiik.twiikapp.R;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ActivitiesEndlessFragment extends EndlessListShapeLinkFragment {

    /**
     * Used both as the popup item ids in showContextMenu and as the cases its click listener
     * switches on, so the two must stay distinct.
     */
    private static final int ITEM_ID_EDIT = 0;
    private static final int ITEM_ID_DELETE = 1;

    /**
     * Picks planned notations in the request, the empty-list text and the tap routing in the
     * adapter.
     */
    private boolean mPlannedActivities = false;

    // Offset of the next page; -1 once the server reports no more pages
    private int mNextOffset = 0;

    /**
     * Sets the flag directly on the new instance.
     */
    public static ActivitiesEndlessFragment newInstance(boolean plannedActivities) {
        ActivitiesEndlessFragment fragment = new ActivitiesEndlessFragment();
        fragment.mPlannedActivities = plannedActivities;
        return fragment;
    }

    @Override
    protected View getEmptyView() {

        // Shown when the list has no items; the text differs only by the planned flag.
        TextView out =  new LatoLightTextView(getContext());

        if (mPlannedActivities) {
            out.setText(R.string.no_planned_activities);
        } else {
            out.setText(R.string.no_activities);
        }

        return  out;
    }

    @Override
    protected boolean getSupportsLoadMore() {
        // Enables paging, so the base class calls loadMore for further pages.
        return true;
    }

    /**
     * Taps are handled by the click listener the adapter sets on each row view, so nothing happens
     * here.
     */
    @Override
    protected void onItemClicked(Model item) {
    }

    @Override
    protected ArrayAdapter<Model> createAdapter(LayoutInflater inflater) {
        return new ActivitiesEndlessAdapter(getContext());
    }

    @Override
    protected RequestAndListen createLoadable(RequestListener<List<Model>> listener) {
        // The first page goes through the same path as later pages and starts at the current
        // mNextOffset, which is 0 for a new fragment.
        return loadMore(listener, null);
    }

    @Override
    protected RequestAndListen loadMore(RequestListener<List<Model>> listener, final Model item) {

        // -1 means the last reply had no "next_start", so no request is built.
        if (mNextOffset == -1) {
            return null;
        } else {
            // Requests 20 notations from the current offset, passing the planned flag and a
            // comma-separated list of the notation types the adapter can draw.
            return new RequestAndListen(new GetNotationRequestV3(
                    mNextOffset,
                    20,
                    null,
                    null,
                    mPlannedActivities,
                    "workout,weight,task,steps,image,test"),
                    new ForwardListListener(listener) {
                
                @Override
                protected List<Model> getList(Model result) {
                    // The offset is updated before the list is handed on. For example, a first
                    // page read from 0 that returns next_start 20 makes the next request start at
                    // 20. A reply without the key yields -1 and ends paging.
                    mNextOffset = result.getInt("next_start", -1);
                    return result.getModelList("diarynotations");
                }
            });
        }
    }

    /**
     * Builds a popup anchored to v. In this fragment it is only called with edit false, so only
     * Delete is shown. Edit requires the hosting activity to be a ShapeLinkActivity.
     */
    private void showContextMenu(View v, final Model item, boolean edit) {

        // Captured once so that both the edit and delete branches act on the same inner model.
        final Model data = item.getModel("data");

        PopupMenu popup = new PopupMenu(FacebookSdk.getApplicationContext(), v);
        Menu menu = popup.getMenu();

        // count gives the menu order. With edit false, Delete gets order 0.
        int count = 0;
        if (edit) {
            menu.add(0, ITEM_ID_EDIT, count++, getString(R.string.Edit));
        }
        menu.add(0, ITEM_ID_DELETE, count++, getString(R.string.Delete));

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case ITEM_ID_EDIT:
                        ShapeLinkActivity activity = (ShapeLinkActivity) getActivity();
                        activity.editNotation(data, false);
                        break;
                    case ITEM_ID_DELETE:
                        deleteItem(item, data);
                        break;
                }

                // Returns true so the click counts as handled for both items.
                return true;
            }
        });
        popup.show();
    }

    /**
     * Sends the inner data model to the server, but removes the whole notation from the adapter,
     * since the adapter holds notations.
     */
    private void deleteItem(final Model item, final Model itemData) {
        ToastingModelListener listener = new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(Model model) {
                ArrayAdapter<Model> adapter = getAdapter();
                adapter.remove(item);
                adapter.notifyDataSetChanged();

                // A deleted row shifts later server items down by one, so the next page must start
                // one earlier. For example, after deleting one of 20 loaded rows the old item 20
                // is now item 19. The check leaves 0 and the -1 end marker unchanged.
                if (mNextOffset > 0) {
                    mNextOffset--;
                }
            }
        };

        getShapeLinkManager().execute(new DeleteNotationRequest(itemData), listener);
    }

    /**
     * Draws one notation per row. It reads the outer fragment's resources, activity and planned
     * flag, and its listeners call the fragment's menu and delete methods.
     */
    private class ActivitiesEndlessAdapter extends ArrayAdapter<Model> {

        public ActivitiesEndlessAdapter(Context context) {
            super(context, R.layout.latest_activities_endless_activity_item);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Inflates only when there is no recycled row. A recycled row keeps its old views,
            // which every case below overwrites.
            if (v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.latest_activities_endless_activity_item, parent, false);
            }

            TextView title = v.findViewById(R.id.latest_activity_endles_fragment_item_title);
            TextView date = v.findViewById(R.id.latest_activity_endles_fragment_item_date);
            ImageView icon = v.findViewById(R.id.latest_activity_endles_fragment_item_icon);
            TextView duration = v.findViewById(R.id.latest_activity_endles_fragment_item_duration);
            TextView weekday = v.findViewById(R.id.latest_activity_endles_fragment_item_weekday);


            final Model notation = getItem(position);
            // Each notation wraps a "data" model. Every case and both click listeners read from
            // it.
            final Model data = notation.getModel("data");

            String type = notation.getString("type");

            // Decides whether the open-arrow is visible. Weight and steps set it to false,
            // matching the tap handler, which ignores those two types.
            boolean action = true;

            DateTime notationDate;
            switch (type) {
                case "workout":
                    String workoutTitle = data.getString("title");
                    // A missing or empty title falls back to the activity name.
                    if (workoutTitle == null || "".equals(workoutTitle)) {
                        workoutTitle =data.getString("activity");
                    }

                    title.setText(workoutTitle);
                    // The duration is read in seconds and shown as whole minutes by integer
                    // division. For example, 150 gives 2 and 59 gives 0.
                    duration.setText(getString(R.string.minutes_short, (data.getInt("duration", 0) / 60)));

                    // The date string must match yyyy-MM-dd. It is shown as the day plus a
                    // capitalized month and year, with a capitalized short weekday beside it.
                    notationDate = DateTime.parse(data.getString("date"), DateTimeFormat.forPattern("yyyy-MM-dd"));

                    date.setText(notationDate.toString("dd ") + StringUtils.capitalize(notationDate.toString("MMM yyyy")));
                    weekday.setText(StringUtils.capitalize(notationDate.toString("EE")));

                    String iconName = "w_workout_" + data.getString("icon_id");

                    // getIdentifier returns 0 when no drawable has the built name, so a fallback
                    // icon is looked up in that case.
                    int iconId = getActivity().getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName());
                    if (iconId == 0) {
                        Log.out("xxx missing!! iconName = " +  iconName);
                        iconId = getActivity().getResources().getIdentifier("workout_1", "drawable", getActivity().getPackageName());
                    }
                    icon.setImageDrawable(getResources().getDrawable(iconId));
                    break;
                case "task":
                    String taskTitle = data.getString("title");
                    if (taskTitle == null || "".equals(taskTitle)) {
                        taskTitle = data.getString("activity");
                    }
                    title.setText(taskTitle);

                    notationDate = DateTime.parse(data.getString("date"), DateTimeFormat.forPattern("yyyy-MM-dd"));

                    date.setText(notationDate.toString("dd ") + StringUtils.capitalize(notationDate.toString("MMM yyyy")));
                    weekday.setText(StringUtils.capitalize(notationDate.toString("EE")));

                    icon.setImageResource(R.drawable.ic_layout_accept);

                    // The product line is left empty when the task has no coachinfo.
                    Model coachInfo = data.getModel("coachinfo");
                    String product = coachInfo != null ? coachInfo.getString("product") : "";
                    duration.setText(product);
                    break;
                case "weight":
                    action = false;
                    icon.setImageResource(R.drawable.add_weight);

                    // Weight rows show value and unit joined by a space as the detail line.
                    title.setText(R.string.Weight);
                    duration.setText(data.getString("value") + " " + data.getString("unit"));

                    notationDate = DateTime.parse(data.getString("date"), DateTimeFormat.forPattern("yyyy-MM-dd"));

                    date.setText(notationDate.toString("dd ") + StringUtils.capitalize(notationDate.toString("MMM yyyy")));
                    weekday.setText(StringUtils.capitalize(notationDate.toString("EE")));
                    break;
                case "image":
                    icon.setImageResource(R.drawable.add_photo);
                    title.setText(R.string.shared_an_image);
                    // With coachinfo the detail line is its product. Otherwise it is a plural
                    // count of the attached images.
                    if (data.getModel("coachinfo") != null) {
                        duration.setText(data.getModel("coachinfo").getString("product"));
                    } else {
                        int nrImages = data.getModelList("images").size();
                        duration.setText(getResources().getQuantityString(R.plurals.images, nrImages, nrImages));
                    }

                    notationDate = DateTime.parse(data.getString("date"), DateTimeFormat.forPattern("yyyy-MM-dd"));

                    date.setText(notationDate.toString("dd ") + StringUtils.capitalize(notationDate.toString("MMM yyyy")));
                    weekday.setText(StringUtils.capitalize(notationDate.toString("EE")));
                    break;
                case "test":
                    action = true;
                    // Test rows fall back to the w_workout_25 icon and show the number of entries
                    // in "values" as a question count.
                    title.setText(data.getString("title"));

                    iconName = "w_workout_" + data.getString("icon_id");

                    iconId = getActivity().getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName());

                    if (iconId == 0) {
                        iconId = R.drawable.w_workout_25;
                    }

                    icon.setImageDrawable(getResources().getDrawable(iconId));

                    notationDate = DateTime.parse(data.getString("date"), DateTimeFormat.forPattern("yyyy-MM-dd"));

                    date.setText(notationDate.toString("dd ") + StringUtils.capitalize(notationDate.toString("MMM yyyy")));
                    weekday.setText(StringUtils.capitalize(notationDate.toString("EE")));

                    int nrOfValues = data.getModelList("values").size();
                    duration.setText(getResources().getQuantityString(R.plurals.x_questions, nrOfValues, nrOfValues));
                    break;
                case "steps":
                    // Steps rows show the raw value and fall back to the w_workout_131 icon.
                    action = false;
                    title.setText(getString(R.string.Steps));

                    iconName = "w_workout_" + data.getString("icon_id");

                    iconId = getActivity().getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName());

                    if (iconId == 0) {
                        iconId = R.drawable.w_workout_131;
                    }

                    icon.setImageDrawable(getResources().getDrawable(iconId));


                    duration.setText(data.getString("value"));

                    notationDate = DateTime.parse(data.getString("date"), DateTimeFormat.forPattern("yyyy-MM-dd"));

                    date.setText(notationDate.toString("dd ") + StringUtils.capitalize(notationDate.toString("MMM yyyy")));
                    weekday.setText(StringUtils.capitalize(notationDate.toString("EE")));

                    break;
            }


            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The popup is anchored on the title view of the pressed row, with edit off.
                    showContextMenu(v.findViewById(R.id.latest_activity_endles_fragment_item_title), notation, false);
                    return true;
                }
            });

            // Tints whichever icon the case above set.
            Drawable drawable = icon.getDrawable();
            if (drawable!= null) {
                drawable.setTint(getResources().getColor(R.color.dark_gray));
            }

            View imgView = v.findViewById(R.id.latest_activity_endles_fragment_item_open_activity_arrow);
            // INVISIBLE instead of GONE keeps the arrow's space, so rows stay aligned.
            imgView.setVisibility(action ? View.VISIBLE : View.INVISIBLE);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String notationType = notation.getString("type");

                    if("weight".equals(notationType) || "steps".equals(notationType)) {
                        return;
                    }

                    // Planned notations pass their data to the next screen through BackgroundData
                    // under this key.
                    if (mPlannedActivities) {
                        BackgroundData.put("background_data_workout", notation.getModel("data"));
                    }

                    // Tasks are always stored, planned or not. A task whose status is not
                    // "performed" gets a "task" flag. That flag is written into the model the
                    // adapter still holds, so it stays for later taps.
                    if ("task".equals(notationType)) {
                        Model task = notation.getModel("data");

                        BackgroundData.put("background_data_workout", task);

                        String status = task.getString("status");
                        if(!"performed".equals(status))
                        {
                            task.put("task", true);
                        }
                    }


                    // Lifestyle tests open the survey when planned and the results screen when
                    // done. Other tests always open the survey. A test never reaches the screens
                    // below.
                    if ("test".equals(notationType)) {
                        if (data.getBoolean("is_lifestyletest", false)) {
                            if (mPlannedActivities) {
                                SurveyActivity.start(getActivity(), data);
                            } else {
                                SurveyResultActivity.start(getActivity(), true);
                            }
                        } else {
                            SurveyActivity.start(getActivity(), data);
                        }
                        return;
                    }

                    List<Model> order = data.getModelList("workout_order");

                    if (mPlannedActivities) {
                        // Only planned strength workouts with a non-empty workout order open the
                        // workout intro, with request code 1. Anything else falls through to the
                        // details screen.
                        if ("strength".equals(data.getString("type")) && order != null && order.size() > 0) {
                            Intent intent = new Intent(ActivitiesEndlessAdapter.this.getContext(), PerformWorkoutIntroActivity.class);
                            intent.putExtra("workout", data);
                            startActivityForResult(intent, 1);

                            return;
                        }
                    }

                    // Opens details by type, id and title, all read from the notation's data.
                    NotationDetailsActivity.start(getActivity(), notationType, notation.getModel("data").getString("id"), notation.getModel("data").getString("title"));
                }
            });
            return v;
        }
    }
}
