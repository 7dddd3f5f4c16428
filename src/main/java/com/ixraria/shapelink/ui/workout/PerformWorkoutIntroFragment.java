/*
 * Builds the workout intro screen as a ListView: a header summarises the workout and holds start
 * and skip buttons, and the rows list the workout's steps. buildHeaderView reads the workout model
 * from the host activity and fills mWorkoutOrder and mExercises, and unpackWorkout flattens laps
 * into rows. The adapter reads these lists, so the header must be built before the adapter is set.
 * Start shows a chooser fragment whose two listeners launch the workout in normal or list mode,
 * and skip sends a delete request. Exercise rows expand one at a time: mExpandedView tracks the
 * open row, and Maximiser and Minimiser swap themselves as click listeners.
 */
package com.ixraria.shapelink.ui.workout;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.diary.DeleteNotationRequest;
import com.ixraria.shapelink.ui.util.ImageUtils;
import com.ixraria.shapelink.ui.util.Utilities;
import com.ixraria.shapelink.ui.util.imagetransform.RoundedCornersTransform;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import me.twiik.twiikapp.R;

public class PerformWorkoutIntroFragment extends Fragment {

    /**
     * Thumbnail height is the list item height less the standard margin above and below, e.g. an
     * 80px item with 8px margins gives 64px.
     */
    private int mThumbHeight;
    private int mThumbWidth;
    private Model mWorkoutModel;
    /**
     * After unpackWorkout, this holds one entry per list row, and the adapter's count and items
     * come straight from it.
     */
    private List<Model> mWorkoutOrder;
    private List<Model> mExercises;
    /**
     * The exercise row now shown expanded, or null; cleared when that view is recycled for another
     * position.
     */
    private PerformWorkoutExerciseItemView mExpandedView;
    /**
     * Scene root for the delayed transitions that animate rows expanding and collapsing.
     */
    ViewGroup mRoot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Resources res = getResources();
        mThumbHeight = res.getDimensionPixelSize(R.dimen.perform_workout_list_item_height) -
                res.getDimensionPixelOffset(R.dimen.standard_margin) * 2;
        mThumbWidth = res.getDimensionPixelSize(R.dimen.perform_workout_thumbnail_width);

        ListView root = (ListView)inflater.inflate(R.layout.perform_workout_intro_fragment, container, false);

        // The header is added before setAdapter because building it fills the lists the adapter
        // reads, and older ListView versions accept headers only before an adapter is set.
        root.addHeaderView(buildHeaderView(root));

        root.setAdapter(new ExercisesAdapter());

        mRoot = root;

        return root;
    }

    private View buildHeaderView(ViewGroup root) {

        View header = LayoutInflater.from(getActivity().getApplicationContext())
                .inflate(R.layout.perform_workout_intro_fragment_header, root, false);
        // The host must be a PerformWorkoutIntroActivity, or this cast throws.
        mWorkoutModel = ((PerformWorkoutIntroActivity)getActivity()).getWorkoutModel();


        mWorkoutOrder = mWorkoutModel.getModelList("workout_order");
        mExercises = mWorkoutModel.getModelList("strength_exercises");
        // Runs after both lists are read and before any row is counted, so the adapter only ever
        // sees the flattened order.
        unpackWorkout();

        Picasso picasso = Picasso.with(getActivity().getApplicationContext());

        TextView title = (TextView) header.findViewById(R.id.perform_workout_intro_fragment_title);
        TextView coachName = (TextView) header.findViewById(R.id.perform_workout_intro_fragment_text_coachname);
        ImageView coachImage = (ImageView) header.findViewById(R.id.perform_workout_intro_fragment_image_coach);
        TextView duration = (TextView) header.findViewById(R.id.perform_workout_intro_fragment_text_duration);
        TextView index = (TextView) header.findViewById(R.id.perform_workout_intro_fragment_text_index);
        TextView difficulty = (TextView) header.findViewById(R.id.perform_workout_intro_fragment_text_difficulty);
        TextView description = (TextView) header.findViewById(R.id.perform_workout_intro_fragment_text_description);
        LinearLayout topLayout = (LinearLayout) header.findViewById(R.id.perform_workout_intro_fragment_layout_top);

        Button start = (Button) header.findViewById(R.id.perform_workout_intro_button_start);
        Button skip = (Button) header.findViewById(R.id.perform_workout_intro_button_skip);

        Bitmap blurred = ImageUtils.blurResource(Utilities.getWorkoutBgImageId(getActivity(), mWorkoutModel.getString("icon_id"), mWorkoutModel.getString("type")),
                getActivity().getApplicationContext());
        // The return value of darken is not used, so square works on blurred as darken left it.
        ImageUtils.darken(blurred);
        Bitmap square = ImageUtils.square(blurred, true);
        topLayout.setBackground(new BitmapDrawable(getResources(), square));

        String titleString = mWorkoutModel.getString("title");
        // Falls back to the template name when the title is null or empty.
        title.setText(titleString != null && titleString.length() != 0 ? titleString : mWorkoutModel.getString("template_name"));


        // Durations of 60 seconds or more show whole minutes, truncated: 150 gives 2. 45 shows as
        // 45 seconds, and 0 leaves the layout's text.
        int seconds = mWorkoutModel.getInt("duration");
        if (seconds != 0) {
            if (seconds >= 60) {
                duration.setText(getString(R.string.minutes_short, seconds / 60));
            } else {
                duration.setText(getString(R.string.seconds_short, seconds));
            }
        }

        String intensity = mWorkoutModel.getString("intensity");
        // Intensity values other than these three leave the difficulty text as the layout sets it.
        switch (intensity) {
            case "low":
                difficulty.setText(getString(R.string.workoutedit_intensity_low));
                break;
            case "normal":
                difficulty.setText(getString(R.string.workoutedit_intensity_normal));
                break;
            case "high":
                difficulty.setText(getString(R.string.workoutedit_intensity_high));
                break;
        }


        description.setText(mWorkoutModel.getString("comment"));

        Model coachInfo = mWorkoutModel.getModel("coachinfo");
        if (coachInfo != null) {
            coachName.setText(coachInfo.getString("name"));
            picasso.load(coachInfo.getString("image")).into(coachImage);


            // If reading the day values throws NullPointerException, the index line is hidden.
            // When both are read but either is zero, the text is left unchanged and stays visible.
            try {
                int totalDays = coachInfo.getInt("total_days");
                int day = coachInfo.getInt("day");
                if (day != 0 && totalDays != 0)
                    index.setText(getString(R.string.day_x_of_y, day, totalDays));
            } catch (NullPointerException e) {
                index.setVisibility(View.GONE);
            }
        }


        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The first listener starts the workout normally and the second adds list_mode.
                // Both start it through the activity with request code 99, so the result goes to
                // the activity.
                Fragment fragment = ChooseWorkoutTypeFragment.getInstance(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity().getApplicationContext(), PerformWorkoutActivity.class);
                        i.putExtra("workout", mWorkoutModel);

                        getActivity().startActivityForResult(i, 99);

                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity().getApplicationContext(), PerformWorkoutActivity.class);
                        i.putExtra("workout", mWorkoutModel);
                        i.putExtra("list_mode", true);

                        getActivity().startActivityForResult(i, 99);

                    }
                });

                // The chooser is added over the content, not replacing it, and put on the back
                // stack so back removes it. Its tag is the one checked just below.
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                        .add(R.id.perform_workout_intro_activity_content, fragment, "choose_workout_type")
                        .addToBackStack("choose_workout_type")
                        .commit();
            }
        });
        // This runs after start's listener is set, so performClick adds the chooser again with
        // live listeners.
        if (getFragmentManager().findFragmentByTag("choose_workout_type") != null) {
            // the choice was restored without its listeners: show it again with them
            getFragmentManager().popBackStack();
            start.performClick();
        }

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PerformWorkoutIntroActivity) getActivity()).getShapeLinkManager().execute(new DeleteNotationRequest(mWorkoutModel), new ModelListener() {
                    @Override
                    public void onRequestSuccess(Model result) {

                        getActivity().finish();
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                                .setMessage(R.string.connection_error_title)
                                .setPositiveButton(R.string.reload, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        skip.callOnClick();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                    }
                                })
                                .show();

                    }
                });
            }
        });


        return header;
    }

    /**
     * Each lap entry becomes three things in order: a block heading row, the lap row, and the
     * lap's own lap_order entries inline. Other entries are copied as they are. Unnamed laps get
     * numbered titles from 1, and named laps don't use a number. Example: [exercise, lap with no
     * name and 2 children] becomes [exercise, "Block 1", lap, c1, c2], with blockNumber ending at
     * 2.
     */
    private void unpackWorkout() {

        List<Model> newOrder = new ArrayList<>();

        boolean namedBlocks = false;
        int blockNumber = 1;
        for (Model m : mWorkoutOrder) {
            if (m.getString("type").equals("lap")) {
                String name = m.getModel("data").getString("name");
                if (name == null || name.length() == 0) {
                    name = getString(R.string.block_x, blockNumber++);
                } else {
                    namedBlocks = true;
                }
                newOrder.add(Model.of("type", "block", "title", name));
                newOrder.add(m);
                newOrder.addAll(m.getModel("data").getModelList("lap_order"));
            } else {
                newOrder.add(m);
            }
        }

        // Headings are dropped when no lap had a name and fewer than two were numbered. That
        // covers the example above, which ends as [exercise, lap, c1, c2]. Two unnamed laps push
        // blockNumber to 3, and their headings stay.
        if (!namedBlocks && blockNumber < 3) {
            for (int i = 0; i < newOrder.size(); i++) {
                if (newOrder.get(i).getString("type").equals("block")) {
                    // Stepping i back after removal keeps the loop from skipping the entry that
                    // moves into this slot.
                    newOrder.remove(i--);
                }
            }
        }

        mWorkoutOrder = newOrder;


    }

    /**
     * Linear search by id; returns null when no exercise matches.
     */
    private Model getExercise(int id) {
        for (Model m : mExercises) {
            if (m.getInt("id") == id) {
                return m;
            }
        }
        return null;
    }


    /**
     * Declaring four view types lets ListView hand getView only recycled views of the same type,
     * so each branch can cast the view it gets. Any type string other than exercise, lap or block
     * is shown as a rest row.
     */
    private class ExercisesAdapter extends BaseAdapter {

        private static final int VIEW_TYPE_EXERCISE = 0;
        private static final int VIEW_TYPE_REST = 1;
        private static final int VIEW_TYPE_LAP = 2;
        private static final int VIEW_TYPE_BLOCK = 3;


        private Picasso picasso = Picasso.with(getActivity().getApplicationContext());

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public int getCount() {
            return mWorkoutOrder.size();
        }

        @Override
        public Model getItem(int i) {
            return mWorkoutOrder.get(i);
        }

        @Override
        public long getItemId(int i) {
            // A row's id is its position.
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            String type = getItem(position).getString("type");
            if ("exercise".equals(type)) {
                return VIEW_TYPE_EXERCISE;
            } else if ("lap".equals(type)) {
                return VIEW_TYPE_LAP;
            } else if ("block".equals(type)) {
                return VIEW_TYPE_BLOCK;
            } else {
                return VIEW_TYPE_REST;
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            Model workoutItem = getItem(i);
            Model workoutItemData = workoutItem.getModel("data");

            if (getItemViewType(i) == VIEW_TYPE_REST) {
                // The image is loaded only when the row is first inflated. That is enough because
                // it depends only on mWorkoutModel, so every rest row shows the same picture.
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.perform_workout_rest_item, viewGroup, false);

                    int workoutBgImageId = Utilities.getWorkoutBgImageId(getActivity(), mWorkoutModel.getString("icon_id"), mWorkoutModel.getString("type"));


                    picasso.load(workoutBgImageId)
                            .resizeDimen(R.dimen.perform_workout_thumbnail_width, R.dimen.perform_workout_rest_thumbnail_height)
                            .transform(new RoundedCornersTransform(true))
                            .into(((ImageView) view.findViewById(R.id.perform_workout_rest_item_image)));
                }

                ((TextView) view.findViewById(R.id.perform_workout_rest_item_text)).setText(getString(R.string.seconds_short, workoutItemData.getInt("duration")));

                return view;
            } else if (getItemViewType(i) == VIEW_TYPE_LAP) {
                if (view == null) {
                    // This layout's root is cast to TextView below, so it must be a TextView.
                    view = LayoutInflater.from(getContext()).inflate(R.layout.perform_workout_laps_item, viewGroup, false);

                }
                ((TextView) view).setText(getString(R.string._Laps, workoutItemData.getInt("iterations")));
                return view;
            } else if (getItemViewType(i) == VIEW_TYPE_BLOCK) {

                if (view == null) {
                    // As with laps, this layout's root must be a TextView.
                    view = LayoutInflater.from(getContext()).inflate(R.layout.perform_workout_block_item, viewGroup, false);
                }

                ((TextView) view).setText(workoutItem.getString("title"));
                return view;
            } else {


                // Looks up the exercise details by the step's exercise_id in the workout's
                // exercise list.
                Model exercise = getExercise(workoutItemData.getInt("exercise_id"));

                PerformWorkoutExerciseItemView exerciseView = ((PerformWorkoutExerciseItemView) view);

                if (exerciseView == null) {

                    exerciseView = (PerformWorkoutExerciseItemView) LayoutInflater.from(getActivity()).inflate(R.layout.perform_workout_expandable_timed_list_item, viewGroup, false);

                } else {
                    // A recycled exercise view is collapsed before reuse. If it was the expanded
                    // one, mExpandedView is cleared so a later expand doesn't collapse a row now
                    // showing another step.
                    if (exerciseView == mExpandedView) {
                        mExpandedView = null;
                    }
                    exerciseView.minimiseView();
                }


                TextView title = (TextView) exerciseView.findViewById(R.id.perform_workout_timed_list_item_title);
                TextView text = (TextView) exerciseView.findViewById(R.id.perform_workout_timed_list_item_text);
                TextView durationText = (TextView) exerciseView.findViewById(R.id.perform_workout_timed_list_item_duration);
                ImageView image = (ImageView) exerciseView.findViewById(R.id.perform_workout_timed_list_item_image);

                String durationTextString = "";
                // Execution types other than time and reps leave the duration text empty.
                switch (workoutItemData.getString("execution_type")) {
                    case "time":
                        // Time based: show the duration.
                        Integer duration = workoutItemData.getInt("duration");
                        durationTextString = getString(R.string.seconds_short, duration);
                        break;
                    case "reps":
                        // Rep based: show the reps, with the weight if one is set.
                        int reps = workoutItemData.getInt("reps");
                        float weight = workoutItemData.getFloat("weight", 0);
                        // The weight is rounded to tenths and built from integer parts. 12.46
                        // gives tens 125, so decimal is 5 and the text is "12.5". 20.0 gives 200
                        // and decimal 0, so it shows "20" with no trailing ".0".
                        int tens = Math.round(weight * 10);

                        int decimal = tens % 10;

                        // A zero weight, including one that is missing and so takes the default,
                        // shows only the plural reps text.
                        if (weight == 0) {
                            durationTextString = getResources().getQuantityString(R.plurals.reps,
                                    reps, reps);
                        } else {
                            durationTextString = getString(R.string.x_times_y_kg, reps, (tens / 10) + (decimal == 0 ? "" : "." + decimal));
                        }
                        break;
                }

                durationText.setText(durationTextString);

                title.setText(exercise.getString("name"));

                String coachTip = workoutItemData.getString("coach_instruction");
                String description = exercise.getString("instruction");

                // The coach tip and the exercise instruction are joined by a blank line when both
                // are non-empty. With no tip, the instruction alone is shown, which may itself be
                // null.
                if (coachTip != null && coachTip.length() > 0) {
                    if (description != null && description.length() > 0) {
                        coachTip = coachTip + "\n\n" + description;
                    }
                } else {
                    coachTip = description;
                }
                text.setText(coachTip);

                Model videoModel = exercise.getModel("video");

                final String youtubeVideoId;
                if (videoModel != null) {

                    // The thumbnail is the YouTube still for the video id, sized like the other
                    // thumbnails. The same id is kept so the expanded row can use it.
                    picasso.load("https://img.youtube.com/vi/" + videoModel.getString("id") + "/mqdefault.jpg")
                            .resize(mThumbWidth, mThumbHeight)
                            .transform(new RoundedCornersTransform(false))
                            .into(image);
                    youtubeVideoId = videoModel.getString("id");
                } else {
                    // Without a video, the workout's background image stands in for the thumbnail
                    // at the same size.
                    picasso.load(Utilities.getWorkoutBgImageId(getActivity(), mWorkoutModel.getString("icon_id"), mWorkoutModel.getString("type")))
                            .resize(mThumbWidth, mThumbHeight)
                            .transform(new RoundedCornersTransform(false))
                            .into(image);
                    youtubeVideoId = null;
                }

                // Every bound exercise row starts with a Maximiser, matching the collapsed state
                // set above.
                exerciseView.setOnClickListener(new Maximiser(youtubeVideoId));
                return exerciseView;
            }
        }
    }

    /**
     * Returns the application context, or null when no activity is attached and getActivity throws
     * on null.
     */
    @Override
    public Context getContext() {
        try {
            return getActivity().getApplicationContext();
        } catch (NullPointerException e) {
            return null;
        }
    }


    /**
     * Expands the clicked row. It starts a delayed transition so the layout change animates,
     * collapses any other expanded row, and records this one as expanded. It then swaps its own
     * listener for a Minimiser, so the next click collapses the row.
     */
    private class Maximiser implements View.OnClickListener {

        String youtubeVideoId;

        Maximiser(String youtubeVideoId) {
            this.youtubeVideoId = youtubeVideoId;
        }

        @Override
        public void onClick(View v) {


            TransitionManager.beginDelayedTransition(mRoot);
            if (mExpandedView != null) {
                mExpandedView.minimiseView();

            }
            mExpandedView = (PerformWorkoutExerciseItemView)v;
            mExpandedView.expandView(youtubeVideoId);

            v.setOnClickListener(new Minimiser(youtubeVideoId));
        }
    }

    /**
     * Collapses the clicked row and swaps a Maximiser back in, so the next click expands it again.
     */
    private class Minimiser implements View.OnClickListener {

        String youtubeVideoId;

        Minimiser(String youtubeVideoId) {
            this.youtubeVideoId = youtubeVideoId;
        }

        @Override
        public void onClick(View v) {
            if (v != mExpandedView) {
                // minimised already, when another row was expanded
                new Maximiser(youtubeVideoId).onClick(v);
                return;
            }

            // Animates the collapse the same way the expand was animated.
            TransitionManager.beginDelayedTransition(mRoot);
            ((PerformWorkoutExerciseItemView)v).minimiseView();

            v.setOnClickListener(new Maximiser(youtubeVideoId));
        }
    }

}
