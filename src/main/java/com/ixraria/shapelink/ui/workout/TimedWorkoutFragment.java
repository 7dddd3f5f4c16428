/*
 * Runs a timed workout screen that steps through the workout's ordered items one at a time: an
 * intro countdown, then exercises, rests, laps and blocks. The ordered list and the exercise
 * catalogue come from the host activity's workout model. mExerciseIndex is the shared cursor:
 * nextExercise advances it, saves it back to the model and calls populateExercise to rebuild the
 * overlay, list position and video for the new item. Countdown timers drive timed items and call
 * nextExercise when they finish, while reps items wait for the done button. Pause, skip and
 * completion add or remove other fragments on the activity's content container, and an inner
 * adapter renders the whole order as done, rest, lap and block rows.
 */
package com.ixraria.shapelink.ui.workout;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.transitions.Rotate;
import com.ixraria.shapelink.ui.transitions.RotateX;
import com.ixraria.shapelink.ui.transitions.TextColorTransition;
import com.ixraria.shapelink.ui.transitions.TextSizeTransition;
import com.ixraria.shapelink.ui.util.Log;
import com.ixraria.shapelink.ui.util.PauseableCountdownTimer;
import com.ixraria.shapelink.ui.util.Utilities;
import com.ixraria.shapelink.ui.util.imagetransform.RoundedCornersTransform;
import com.squareup.picasso.Picasso;

import java.util.List;

import me.twiik.twiikapp.R;

public class TimedWorkoutFragment extends Fragment {
    /**
     * Phase values read by the video toggle, pause and the playback listener. STATE_DONE makes the
     * playback listener pause any video that starts playing.
     */
    private static final int STATE_REST = 0;
    private static final int STATE_INTRO = 1;
    private static final int STATE_EXERCISE = 2;
    private static final int STATE_DONE = 4;


    /**
     * Thumbnail size in pixels for the adapter's Picasso resize. The height is the list row height
     * minus a standard margin at the top and bottom. Both are set in onCreateView before the
     * adapter is created.
     */
    private int mThumbHeight;
    private int mThumbWidth;

    private Model mWorkoutModel;
    private List<Model> mWorkoutOrder;
    private List<Model> mExercises;
    /**
     * Position in mWorkoutOrder of the item on screen, where -1 means the intro countdown has not
     * yet handed over to the first item. It is read from and written back to the workout model's
     * current_exercise. The adapter compares it against list positions to pick done rows.
     */
    private int mExerciseIndex = -1;
    /**
     * Set by findNextExercise to the position of the next exercise after mExerciseIndex, or to -1
     * when no exercise follows.
     */
    private int mNextExerciseIndex = 0;
    /**
     * Total number of exercise items in the order, counted once in processExercises.
     * mExerciseCount is how many have been reached, and the overlay shows the pair as
     * mExerciseCount/mNumberOfExercises.
     */
    private int mNumberOfExercises;
    private int mExerciseCount = 0;

    /**
     * True while the video is shown full size, and flipped by toggleVideoView. The countdowns,
     * video loading and initYoutube read it to decide whether to animate the progress bar and
     * whether the player should pause.
     */
    private boolean mVideoMode = true;

    /**
     * Whether the coach instruction text is expanded. It is kept across items, so each new item
     * reuses the last choice.
     */
    private boolean mShowInstruction = true;

    private ExercisesAdapter mAdapter;
    private ListView mListView;

    private YouTubePlayer mYouTubePlayer;
    private String mPlayingVideoId;

    TransitionSet mToggleTransitionSet;

    private PauseableCountdownTimer mCurrentCountdown;

    private AnimationSet mGoAnim;

    /**
     * True between the start and the end or cancel of mToggleTransitionSet. While it is true,
     * countdown ticks skip their own progress-bar transition, so the two delayed transitions on
     * overlapping views do not run together.
     */
    private boolean mVideoTransitionInProgress = false;

    /**
     * Deferred action that onResume runs once and then clears. onWorkoutFinished sets it when its
     * fragment transaction throws.
     */
    private Runnable mRunOnResume;

    /**
     * Which phase is on screen. It starts as intro and is set by populateExercise for each item
     * and by onWorkoutFinished.
     */
    private int mCurrentState = STATE_INTRO;

    /**
     * Listener attached to every player that initYoutube creates, so its rules still apply after
     * the player is reinitialised.
     */
    private YouTubePlayer.PlaybackEventListener mPlaybackListener = new YouTubePlayer.PlaybackEventListener() {
        @Override
        public void onPlaying() {
            // Once the workout is done, playback that starts is paused at once.
            if (mCurrentState == STATE_DONE) {
                mYouTubePlayer.pause();
            }
        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onStopped() {
            // Restarts playback when the player reports a stop, so a stopped video does not stay
            // stopped. The null check matters because onDestroy clears the field before releasing
            // the player.
            if (mYouTubePlayer != null) {
                mYouTubePlayer.play();
            }
        }

        @Override
        public void onBuffering(boolean b) {

        }

        @Override
        public void onSeekTo(int i) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.timed_workout_fragment, container, false);
        Resources r = getResources();

        // Calculate thumb height for use in adapter
        mThumbHeight = r.getDimensionPixelSize(R.dimen.perform_workout_list_item_height) -
                2 * r.getDimensionPixelOffset(R.dimen.standard_margin);
        mThumbWidth = r.getDimensionPixelSize(R.dimen.perform_workout_thumbnail_width);

        // One transition set shared by toggleInstruction and toggleVideoView. ORDERING_TOGETHER
        // runs every child at once, so fades, rotations, bounds, text size and text colour changes
        // animate as a single step. The listener below keeps mVideoTransitionInProgress in step
        // with it.
        mToggleTransitionSet = new TransitionSet();
        mToggleTransitionSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
        mToggleTransitionSet.addTransition(new Fade(Fade.OUT));
        mToggleTransitionSet.addTransition(new Fade(Fade.IN));
        mToggleTransitionSet.addTransition(new Rotate());
        mToggleTransitionSet.addTransition(new RotateX());
        mToggleTransitionSet.addTransition(new ChangeBounds());
        mToggleTransitionSet.addTransition(new TextSizeTransition());
        mToggleTransitionSet.addTransition(new TextColorTransition());

        mToggleTransitionSet.addListener(new TransitionSet.TransitionListener() {

            @Override
            public void onTransitionCancel(Transition transition) {
                mVideoTransitionInProgress = false;
            }

            @Override
            public void onTransitionPause(Transition transition) {

            }

            @Override
            public void onTransitionResume(Transition transition) {

            }

            @Override
            public void onTransitionStart(Transition transition) {
                mVideoTransitionInProgress = true;
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                mVideoTransitionInProgress = false;
            }
        });

        // Requires the host to be PerformWorkoutActivity, since the cast throws otherwise.
        // current_exercise defaults to -1 when absent, which selects the intro path in
        // populateExercise.
        mWorkoutModel = ((PerformWorkoutActivity) getActivity()).getWorkoutModel();
        mWorkoutOrder = mWorkoutModel.getModelList("workout_order");
        mExercises = mWorkoutModel.getModelList("strength_exercises");
        mExerciseIndex = mWorkoutModel.getInt("current_exercise", -1);

        // Must run after mExerciseIndex is loaded, because it counts the exercises lying before
        // that index into mExerciseCount.
        processExercises(mWorkoutOrder);

        // Resuming mid-workout applies the layout that the intro countdown's onFinish would have
        // set: the start string, the timer at bottom left, left-aligned timer text and, in video
        // mode, the progress background. The intro does not run again on this path.
        if (mExerciseIndex >= 0) {
            ((TextView) view.findViewById(R.id.timed_workout_fragment_overlay_get_ready))
                    .setText(getString(R.string.start));
            ((FrameLayout.LayoutParams) view
                    .findViewById(R.id.timed_workout_fragment_overlay_timer_layout)
                    .getLayoutParams()).gravity = Gravity.LEFT | Gravity.BOTTOM;
            view.findViewById(R.id.timed_workout_fragment_overlay).requestLayout();
            ((TextView) view.findViewById(R.id.timed_workout_fragment_overlay_timer))
                    .setGravity(Gravity.LEFT);
            if (mVideoMode) {
                view.findViewById(R.id.timed_workout_fragment_overlay_progress_background)
                        .setVisibility(View.VISIBLE);
            }
        }

        mListView = (ListView) view.findViewById(R.id.timed_workout_fragment_list);
        // The adapter must be set before populateExercise runs, because that method calls
        // mAdapter.notifyDataSetChanged and scrolls mListView.
        mListView.setAdapter(mAdapter = new ExercisesAdapter());

        view.findViewById(R.id.timed_workout_fragment_expand_arrow)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleInstruction();
                    }
                });

        // Go flash used by flashGo. AnimationSet(false) lets each child keep its own timing: the
        // label fades in over 0 to 500 ms, holds, then fades out from 1000 to 1500 ms. When the
        // fade-out ends, the listener clears the animation and hides the label, so the label that
        // flashGo made visible does not reappear.
        mGoAnim = new AnimationSet(false);
        Animation fadeInAnim = new AlphaAnimation(0f, 1f);
        fadeInAnim.setDuration(500);
        Animation fadeOutAnim = new AlphaAnimation(1f, 0f);
        fadeOutAnim.setStartOffset(1000);
        fadeOutAnim.setDuration(500);

        mGoAnim.addAnimation(fadeInAnim);
        mGoAnim.addAnimation(fadeOutAnim);

        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fragment may already have lost its view when the animation ends. In that
                // case getView is null and nothing is touched.
                View view = getView();
                if (view != null) {
                    view.findViewById(R.id.timed_workout_fragment_overlay_get_ready).clearAnimation();
                    view.findViewById(R.id.timed_workout_fragment_overlay_get_ready).setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.findViewById(R.id.timed_workout_fragment_paus)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pause(v);
                    }
                });

        // The steppers work directly on the text fields, so a typed value is also stepped. The
        // done button parses whatever text is there.
        final EditText reps = (EditText) view.findViewById(R.id.timed_workout_fragment_reps_edittext);
        final EditText weight = (EditText) view.findViewById(R.id.timed_workout_fragment_weight_edittext);

        view.findViewById(R.id.timed_workout_fragment_reps_plus)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty or unparsable text counts as 0, so the first plus press shows 1.
                        // For example, "4" becomes "5".
                        int reps_number = 0;
                        try {
                            reps_number = Integer.parseInt(reps.getText().toString());
                        } catch(NumberFormatException e) {}
                        reps.setText(Integer.toString(reps_number + 1));
                    }
                });

        view.findViewById(R.id.timed_workout_fragment_reps_minus)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unparsable text starts at 1, so it drops to 0 and clears the field. Any
                        // result of 0 or below blanks the field instead of showing 0: for example,
                        // "1" becomes empty and "3" becomes "2".
                        int reps_number = 1;
                        try {
                            reps_number = Integer.parseInt(reps.getText().toString());
                        } catch(NumberFormatException e) {}
                        reps_number--;
                        if (reps_number <= 0) {
                            reps.setText("");
                        } else {
                            reps.setText(Integer.toString(reps_number));
                        }
                    }
                });

        view.findViewById(R.id.timed_workout_fragment_weight_plus)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A decimal comma becomes a point before parsing, so "12,5" parses as 12.5
                        // and shows 13.5. The %.1f format uses the default locale and may print a
                        // comma again, and the replacement lets the next press read that text
                        // back.
                        float weight_number = 0f;
                        try {
                            weight_number = Float.parseFloat(weight.getText().toString().replace(",", "."));
                        } catch(NumberFormatException e) {}
                        weight.setText(String.format("%.1f", weight_number + 1));
                    }
                });

        view.findViewById(R.id.timed_workout_fragment_weight_minus)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Parses the same way as the plus button. Any result of 0 or below, for
                        // example 0.5 - 1 = -0.5, clears the field instead of showing a
                        // non-positive weight.
                        float weight_number = 1f;
                        try {
                            weight_number = Float.parseFloat(weight.getText().toString().replace(",", "."));
                        } catch(NumberFormatException e) {}
                        weight_number -= 1;
                        if (weight_number <= 0) {
                            weight.setText("");
                        } else {
                            weight.setText(String.format("%.1f", weight_number));
                        }
                    }
                });

        // Called last, once every listener is in place, to show either the intro or the resumed
        // item.
        populateExercise(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the deferred workout-finished retry now that transactions can be committed, then
        // clears it so it runs only once.
        if (mRunOnResume != null) {
            mRunOnResume.run();
            mRunOnResume = null;
        }
    }

    /**
     * Makes a single pass over the order. It counts exercise items into mNumberOfExercises and, of
     * those, the ones before mExerciseIndex into mExerciseCount. For example, [exercise, rest,
     * exercise, rest] with index 2 gives 2 exercises and a count of 1; populateExercise then adds
     * 1 when it shows index 2, giving 2/2. The list must not be empty, because the last item is
     * read without a size check.
     */
    private void processExercises(List<Model> workoutOrder) {
        int i = 0;
        for (Model m: workoutOrder) {
            if (m.getString("type").equals("exercise")) {
                mNumberOfExercises++;
                if (i < mExerciseIndex) {
                    mExerciseCount++;
                }
            }
            i++;
        }

        // Remove last rest cause we don't need it
        if (workoutOrder.get(workoutOrder.size() - 1).getString("type").equals("rest")) {
            workoutOrder.remove(workoutOrder.size() - 1);
        }
    }

    /**
     * Builds the screen for mExerciseIndex. The switch sets mCurrentState, starts the matching
     * countdown or reps input, and picks current (the item whose reps, time and instruction are
     * shown) and exercise (the catalogue entry whose name and video are shown). Laps and blocks
     * advance at once and return. The shared code after the switch fills in the details, counter,
     * list position and video. During intro and rest, current is the next exercise, so the
     * upcoming exercise is previewed.
     */
    private void populateExercise(final View view) {
        Model exercise;
        View overlay = view.findViewById(R.id.timed_workout_fragment_overlay);
        Model current = null;
        // Intro path: because the index is still -1, findNextExercise scans from position 0, so
        // the first exercise is previewed while a 15 second get-ready countdown runs.
        if (mExerciseIndex == -1) {
            // Show first exercise and intro
            mCurrentState = STATE_INTRO;
            current = findNextExercise();

            overlay.setBackgroundColor(getResources().getColor(R.color.dark_overlay));
            exercise = getExercise(current.getModel("data").getInt("exercise_id"));

            view.findViewById(R.id.timed_workout_fragment_overlay_get_ready).setVisibility(View.VISIBLE);
            // Each tick shows the remaining time minus 1000 ms, so the display reads one second
            // less than the timer holds. While getReady is true only the get-ready label shows.
            // The first tick whose adjusted value is 10000 or below, about 4 s into the 15 s,
            // swaps the label for the timer and its title. After that, adjusted values strictly
            // between 0 and 4000 ms play the last-three sound.
            mCurrentCountdown = new PauseableCountdownTimer(15000, 990) {
                private boolean getReady = true;

                @Override
                public void onTick(long millisUntilFinished) {
                    millisUntilFinished -= 1000;

                    View view = getView();
                    if (view != null) {
                        if (getReady) {
                            if (millisUntilFinished <= 10000) {
                                getReady = false;

                                // The delayed transition on the container animates the swap from
                                // label to timer made on the next lines.
                                TransitionManager.beginDelayedTransition((ViewGroup) view.findViewById(R.id.timed_workout_framgent_youtube_fooler));
                                view.findViewById(R.id.timed_workout_fragment_overlay_get_ready).setVisibility(View.GONE);
                                view.findViewById(R.id.timed_workout_fragment_overlay_timer_layout).setVisibility(View.VISIBLE);
                                view.findViewById(R.id.timed_workout_fragment_overlay_timer_title).setVisibility(View.VISIBLE);

                                ((TextView) view.findViewById(R.id.timed_workout_fragment_overlay_timer)).setText(getTimestringFromMillis(millisUntilFinished));
                            }
                        } else {
                            if (millisUntilFinished < 4000 && millisUntilFinished > 0) {
                                ((PerformWorkoutActivity) getActivity()).getAudioHandler()
                                        .playSound(WorkoutAudioHandler.Sound.LAST_THREE);
                            }
                            ((TextView) view.findViewById(R.id.timed_workout_fragment_overlay_timer))
                                    .setText(getTimestringFromMillis(millisUntilFinished));
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // onTick(0) becomes -1000 after the offset, so the timer shows 00:00 before
                    // the layout changes.
                    onTick(0);

                    View v = getView();

                    // Play sound
                    ((PerformWorkoutActivity) getActivity()).getAudioHandler()
                            .playSound(WorkoutAudioHandler.Sound.START_STOP);

                    if (v != null) {
                        ((TextView) v.findViewById(R.id.timed_workout_fragment_overlay_get_ready))
                                .setText(getString(R.string.start));
                        ((FrameLayout.LayoutParams) v
                                .findViewById(R.id.timed_workout_fragment_overlay_timer_layout)
                                .getLayoutParams()).gravity = Gravity.LEFT | Gravity.BOTTOM;
                        v.findViewById(R.id.timed_workout_fragment_overlay_timer_title).setVisibility(View.GONE);
                        // Advances to index 0 and rebuilds the screen for the first item before
                        // the overlay relayout below.
                        nextExercise();
                        v.findViewById(R.id.timed_workout_fragment_overlay).requestLayout();
                        ((TextView) v.findViewById(R.id.timed_workout_fragment_overlay_timer))
                                .setGravity(Gravity.LEFT);
                        if (mVideoMode) {
                            v.findViewById(R.id.timed_workout_fragment_overlay_progress_background)
                                    .setVisibility(View.VISIBLE);
                        }
                    }
                }
            }.start();

        } else {
            Model current_data;
            // Each item has a type and a data model. exercise_id, execution_type, reps, weight,
            // duration and coach_instruction are all read from data.
            current = mWorkoutOrder.get(mExerciseIndex);
            current_data = current.getModel("data");

            switch (current.getString("type")) {
                case "exercise":
                    mCurrentState = STATE_EXERCISE;
                    // Exercise path: clears the overlay background. The count is raised here, so
                    // mExerciseCount includes the exercise now on screen. findNextExercise is
                    // called only to refresh mNextExerciseIndex.
                    overlay.setBackground(null);
                    TransitionManager.beginDelayedTransition((ViewGroup) view.findViewById(R.id.timed_workout_fragment_overlay));

                    mExerciseCount++;
                    findNextExercise();
                    exercise = getExercise(current_data.getInt("exercise_id"));
                    view.findViewById(R.id.timed_workout_fragment_overlay_time_to).setVisibility(View.GONE);
                    view.findViewById(R.id.timed_workout_fragment_overlay_rest_layout).setVisibility(View.GONE);
                    view.findViewById(R.id.timed_workout_fragment_overlay_timer_rest_header).setVisibility(View.GONE);

                    String executionType = current_data.getString("execution_type");

                    final ViewGroup repsAndTimeLayout = (ViewGroup) view.findViewById(R.id.timed_workout_fragment_time_and_reps_layout);

                    // Reps items have no timer: the user enters reps and weight, and the done
                    // button advances. A stored "0" for reps or weight means unset, so reps shows
                    // blank and the weight is taken from the cache.
                    if ("reps".equals(executionType)) {
                        repsAndTimeLayout.setVisibility(View.VISIBLE);
                        view.findViewById(R.id.timed_workout_fragment_overlay_timer_layout).setVisibility(View.GONE);
                        final EditText reps = (EditText) view.findViewById(R.id.timed_workout_fragment_reps_edittext);
                        final EditText weight = (EditText) view.findViewById(R.id.timed_workout_fragment_weight_edittext);
                        String repsString = current_data.getString("reps");
                        if ("0".equals(repsString)) {
                            repsString = "";
                        }
                        reps.setText(repsString);
                        String weightString = current_data.getString("weight");
                        if ("0".equals(weightString)) {
                            // Load cached weight if possible
                            SharedPreferences pref = getContext().getSharedPreferences("expanded_reps_view_cached_weights", Context.MODE_PRIVATE);
                            if (repsString.length() > 0) {
                                weightString = pref.getString(PerformWorkoutActivity.getKey(exercise.getString("id"), repsString),
                                        pref.getString(PerformWorkoutActivity.getKey(exercise.getString("id")), ""));
                            } else {
                                weightString = pref.getString(PerformWorkoutActivity.getKey(exercise.getString("id")), "");
                            }
                        }

                        weight.setText(weightString);

                        final Model currentData = current_data;
                        final Model currentItem = current;
                        final Model finalExercise = exercise;
                        view.findViewById(R.id.timed_workout_fragment_reps_done)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A parse failure is logged and leaves the model's stored
                                        // value untouched. repsNumber then stays 0, so no per-rep
                                        // cache entry is written.
                                        int repsNumber = 0;
                                        try {
                                            repsNumber = Integer.parseInt(reps.getText().toString());
                                            currentData.put("reps", repsNumber);
                                        } catch (NumberFormatException e) {
                                            Log.exception(e);
                                        }

                                        float weightNumber = 0f;
                                        try {
                                            weightNumber = Float.parseFloat(weight.getText().toString().replace(",", "."));
                                            currentData.put("weight", weightNumber);
                                        } catch (NumberFormatException e) {
                                            Log.exception(e);
                                        }

                                        // check if we need to update the cached value
                                        if (weightNumber > 0) {
                                            // Stores the text with a point as the separator, the
                                            // same form the parsing above accepts.
                                            String weightString = weight.getText().toString().replace(",", ".");
                                            String repsWeightKey = PerformWorkoutActivity.getKey(finalExercise.getString("id"), Integer.toString(repsNumber));
                                            String weightKey = PerformWorkoutActivity.getKey(finalExercise.getString("id"));
                                            SharedPreferences.Editor pref = getActivity().getSharedPreferences("expanded_reps_view_cached_weights", Context.MODE_PRIVATE).edit();
                                            if (repsNumber > 0) {
                                                pref.putString(repsWeightKey, weightString);
                                            }
                                            pref.putString(weightKey,
                                                    weightString);
                                            pref.commit();
                                        }

                                        // Marks the item performed on the shared model before
                                        // advancing.
                                        currentItem.put("performed", true);
                                        nextExercise();
                                    }
                                });

                        // With no timer, the progress bar is collapsed to zero width.
                        final View progress = view.findViewById(R.id.timed_workout_fragment_overlay_progress);
                        progress.getLayoutParams().width = 0;
                        progress.requestLayout();
                    } else if ("time".equals(executionType)) {
                        // Timed exercise: flashes the go label, shows the timer and runs a
                        // countdown for the item's duration.
                        flashGo();
                        repsAndTimeLayout.setVisibility(View.GONE);
                        view.findViewById(R.id.timed_workout_fragment_overlay_timer_layout).setVisibility(View.VISIBLE);

                        // The duration in seconds becomes milliseconds plus 1, so 30 s gives 30001
                        // ms and the initial label reads 00:30. A tick at 15001 ms left reads
                        // 00:14 after the 1000 ms offset.
                        final int duration = current_data.getInt("duration") * 1000 + 1;
                        ((TextView) view.findViewById(R.id.timed_workout_fragment_overlay_timer))
                                .setText(getTimestringFromMillis(duration));
                        final Model currentItem = current;
                        mCurrentCountdown = new PauseableCountdownTimer(duration, 990) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                millisUntilFinished -= 1000;

                                View view = getView();
                                if (view != null) {
                                    ((TextView) view.findViewById(R.id.timed_workout_fragment_overlay_timer))
                                            .setText(getTimestringFromMillis(millisUntilFinished));

                                    View v = view.findViewById(R.id.timed_workout_fragment_overlay_progress);
                                    ViewGroup vg = (ViewGroup) view.findViewById(R.id.timed_workout_fragment_overlay_progress_background);
                                    // A one-second linear ChangeBounds makes the bar slide between
                                    // ticks. It is skipped in minimised mode, where the progress
                                    // background is hidden, and while a toggle transition is
                                    // running.
                                    if (mVideoMode && !mVideoTransitionInProgress) {
                                        TransitionManager.beginDelayedTransition(vg, new ChangeBounds().setDuration(1000).setInterpolator(new LinearInterpolator()));
                                    }
                                    // The bar width is the adjusted remaining time over the full
                                    // duration, times the fragment view's width. For example,
                                    // 14001 of 30001 ms on a 1080 px view gives 504 px.
                                    v.getLayoutParams().width = (int) (((float) millisUntilFinished / duration) * view.getWidth());
                                    v.requestLayout();
                                    if (millisUntilFinished < 4000 && millisUntilFinished > 0) {
                                        ((PerformWorkoutActivity) getActivity()).getAudioHandler()
                                                .playSound(WorkoutAudioHandler.Sound.LAST_THREE);
                                    }
                                }
                            }

                            @Override
                            public void onFinish() {
                                // Make sure we redraw everything properly
                                onTick(0);


                                // Play sound
                                ((PerformWorkoutActivity) getActivity()).getAudioHandler()
                                        .playSound(WorkoutAudioHandler.Sound.START_STOP);

                                // A timed exercise is marked performed only when its countdown
                                // finishes. skipItem advances without setting this flag.
                                currentItem.put("performed", true);
                                nextExercise();
                            }
                        }.start();
                    }

                    break;
                case "rest":
                    // Rest path: dark overlay and hidden reps input. current switches to the next
                    // exercise, so the details and the next-exercise line preview it, while
                    // currentItem keeps the rest item so it can be marked performed.
                    mCurrentState = STATE_REST;
                    overlay.setBackgroundColor(getResources().getColor(R.color.dark_overlay));
                    TransitionManager.beginDelayedTransition((ViewGroup) view.findViewById(R.id.timed_workout_fragment_overlay));
                    view.findViewById(R.id.timed_workout_fragment_time_and_reps_layout).setVisibility(View.GONE);
                    final Model currentItem = current;
                    current = findNextExercise();
                    exercise = getExercise(current.getModel("data").getInt("exercise_id"));

                    view.findViewById(R.id.timed_workout_fragment_overlay_timer_layout).setVisibility(View.VISIBLE);

                    final TextView timer = (TextView) view.findViewById(R.id.timed_workout_fragment_overlay_timer);

                    // Video mode shows the 'time to' line and the rest block over the video.
                    // Minimised mode shows only the rest header above the timer.
                    if (mVideoMode) {
                        view.findViewById(R.id.timed_workout_fragment_overlay_time_to).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.timed_workout_fragment_overlay_rest_layout).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.timed_workout_fragment_overlay_timer_rest_header).setVisibility(View.VISIBLE);
                    }

                    if (exercise != null) {
                        ((TextView) view.findViewById(R.id.timed_workout_fragment_overlay_next_exercise))
                                .setText(getString(R.string.next_exercise_shown, exercise.getString("name")));
                    }

                    final int restDuration = current_data.getInt("duration") * 1000 + 1;
                    timer.setText(getTimestringFromMillis(restDuration));

                    // Uses the same offset and progress maths as the timed exercise, with
                    // restDuration. Lookups go through the view captured from the enclosing call;
                    // getView is checked only to skip ticks once the fragment's view is gone.
                    mCurrentCountdown = new PauseableCountdownTimer(restDuration, 990) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (getView() != null) {
                                millisUntilFinished -= 1000;
                                timer.setText(getTimestringFromMillis(millisUntilFinished));
                                final View v = view.findViewById(R.id.timed_workout_fragment_overlay_progress);
                                ViewGroup.LayoutParams params = v.getLayoutParams();
                                ViewGroup vg = (ViewGroup) view.findViewById(R.id.timed_workout_fragment_overlay_progress_background);
                                if (mVideoMode && !mVideoTransitionInProgress) {
                                    TransitionManager.beginDelayedTransition(vg, new ChangeBounds().setDuration(1000).setInterpolator(new LinearInterpolator()));
                                }
                                params.width = (int) (((float) millisUntilFinished / restDuration) * view.getWidth());
                                v.requestLayout();
                                if (millisUntilFinished < 4000) {
                                    ((PerformWorkoutActivity) getActivity()).getAudioHandler()
                                            .playSound(WorkoutAudioHandler.Sound.LAST_THREE);
                                }
                            }
                        }

                        @Override
                        public void onFinish() {
                            // The whole finish step is skipped when the view is gone, so the rest
                            // is then neither marked performed nor advanced.
                            if (getView() != null) {
                                timer.setText(getTimestringFromMillis(0));
                                currentItem.put("performed", true);
                                nextExercise();

                                // Play sound
                                ((PerformWorkoutActivity) getActivity()).getAudioHandler()
                                        .playSound(WorkoutAudioHandler.Sound.START_STOP);
                            }
                        }
                    }.start();
                    break;
                // Laps and blocks act only as list headers. They advance at once, recursing
                // through nextExercise, and return before the shared display code.
                case "lap":
                    nextExercise();
                    return;
                case "block":
                    nextExercise();
                    return;
                // An unknown type leaves exercise null, so the check below throws. When
                // populateExercise was called from nextExercise, that exception is caught and
                // logged, and the workout stays on that item.
                default:
                    current = null;
                    exercise = null;
                    break;
            }
        }

        // Also reached when getExercise finds no catalogue entry for the exercise_id.
        if (exercise == null) {
            throw new NullPointerException("Exercise was null");
        }
        
        TextView text = (TextView) view.findViewById(R.id.timed_workout_fragment_exercise_text);
        TextView name  = (TextView) view.findViewById(R.id.timed_workout_fragment_exercise_name);
        TextView repsOrTime = (TextView) view.findViewById(R.id.timed_workout_fragment_reps_or_time);
        ImageView expandArrow = (ImageView) view.findViewById(R.id.timed_workout_fragment_expand_arrow);
        
        name.setText(exercise.getString("name"));
        if (current != null) {
            // Decide if we show reps, or timed exercise
            TextView exerciseCount = (TextView) view.findViewById(R.id.timed_workout_fragment_overlay_exercise_counter);
            // The counter shows n/total once an exercise has been reached, for example 2/5. During
            // the intro the count is 0 and the counter is blank.
            if (mExerciseCount > 0) {
                exerciseCount.setText(mExerciseCount + "/" + mNumberOfExercises);
            } else {
                exerciseCount.setText("");
            }

            Model current_data = current.getModel("data");
            String repsOrTimeText;
            switch(current_data.getString("execution_type")) {
                case "reps":
                    int reps = current_data.getInt("reps");
                    float weight = current_data.getFloat("weight", 0f);
                    // Weight is formatted from whole tenths with a point separator. 12.5 rounds to
                    // 125 tenths and prints 12.5, 20.0 gives 200 and prints 20, and 12.04 gives
                    // 120 and prints 12. A weight of 0 uses the plural reps string instead.
                    int weightTenths = Math.round(weight * 10);
                    int weightDecimals = weightTenths % 10;
                    if (weight == 0) {
                        repsOrTimeText = getResources().getQuantityString(R.plurals.reps, reps,
                                reps);
                    } else {
                        repsOrTimeText = getString(R.string.x_times_y_kg,
                                reps, (weightTenths / 10) + (weightDecimals == 0 ? "" : "." + weightDecimals));

                    }
                    break;
                case "time":
                    repsOrTimeText = getString(R.string.seconds_short, current_data.getInt("duration"));
                    break;
                default:
                    repsOrTimeText = "";
                    break;
            }
            repsOrTime.setText(repsOrTimeText);


            String coachInstruction = current_data.getString("coach_instruction");
            // With no instruction, both the text and its expand arrow are hidden. Otherwise the
            // text follows mShowInstruction and the arrow stays available.
            if (coachInstruction == null || coachInstruction.length() == 0) {
                text.setText("");
                text.setVisibility(View.GONE);
                expandArrow.setVisibility(View.GONE);
            } else {
                text.setText(coachInstruction);
                text.setVisibility(mShowInstruction ? View.VISIBLE : View.GONE);
                expandArrow.setVisibility(View.VISIBLE);
            }
            text.setText(coachInstruction);
            
            // Refreshes the list so view types are recomputed against the new index and finished
            // items become done rows. It then scrolls to the item after the current one, clamped
            // to the last position.
            mAdapter.notifyDataSetChanged();
            final int index = Math.min(mExerciseIndex + 1, mAdapter.getCount() - 1);
            mListView.smoothScrollToPosition(index);
            // Once the smooth scroll reaches its first idle state, the listener removes itself and
            // posts setSelection, so the list ends exactly at index.
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(final AbsListView absListView, int i) {
                    switch (i) {
                        case SCROLL_STATE_IDLE:
                            absListView.setOnScrollListener(null);
                            absListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    absListView.setSelection(index);
                                }
                            });
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                }
            });
        }

        // Setup video
        Model videoModel = exercise.getModel("video");
        // The video comes from the catalogue exercise, so during intro and rest the upcoming
        // exercise's video plays.
        if (videoModel != null) {
            view.findViewById(R.id.timed_workout_fragment_overlay_banner).setVisibility(View.GONE);

            YouTubePlayerView videoView = (YouTubePlayerView) view.findViewById(R.id.timed_workout_fragment_player);
            final String videoId = videoModel.getString("id");

            // With no player yet, the id is stored and initYoutube's success callback loads it.
            // With a player, only a different id triggers loadVideo, so the same video keeps
            // playing from a rest into its exercise. If the player throws IllegalStateException,
            // it is reinitialised.
            if (mYouTubePlayer == null) {
                mPlayingVideoId = videoId;
                initYoutube(videoView);

            } else if (!videoId.equals(mPlayingVideoId)) {
                mPlayingVideoId = videoId;
                try {
                    mYouTubePlayer.loadVideo(videoId);
                    if (!mVideoMode) {
                        mYouTubePlayer.pause();
                    }
                } catch(IllegalStateException e) {
                    initYoutube(videoView);
                }
            }
        } else {
            // Show exercise image
            ImageView banner = (ImageView) view.findViewById(R.id.timed_workout_fragment_overlay_banner);
            // Without a video, the banner shows the workout's background image, chosen from its
            // icon_id and type.
            banner.setImageResource(Utilities.getWorkoutBgImageId(
                    getActivity(),
                    mWorkoutModel.getString("icon_id"),
                    mWorkoutModel.getString("type")));
            banner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flips the flag before the view check, so the choice sticks even when there is no view.
     * Expanding shows the text only if it has content. The arrow's X rotation of 180 or 0 marks
     * expanded or collapsed, animated by the shared set.
     */
    private void toggleInstruction() {
        mShowInstruction = !mShowInstruction;
        ViewGroup view = (ViewGroup) getView();
        if (view == null) {
            return;
        }
        TextView instructions = (TextView) view.findViewById(R.id.timed_workout_fragment_exercise_text);
        ImageView arrow = (ImageView) view.findViewById(R.id.timed_workout_fragment_expand_arrow);
        TransitionManager.beginDelayedTransition(view, mToggleTransitionSet);
        if (mShowInstruction) {
            if (instructions.getText().length() > 0) {
                instructions.setVisibility(View.VISIBLE);
            }
            arrow.setRotationX(180);
        } else {
            instructions.setVisibility(View.GONE);
            arrow.setRotationX(0);
        }
        view.requestLayout();
    }

    /**
     * Switches between the full video layout and a minimised timer layout. The branch is chosen
     * from the old mVideoMode, which flips only at the end; with no view, only the flag flips.
     * Collapsing pauses the player and enlarges the timer, while expanding plays the video again
     * and restores the overlay styles.
     */
    private void toggleVideoView() {

        ViewGroup view = (ViewGroup) getView();
        if (view == null) {
            mVideoMode = !mVideoMode;
            return;
        }

        // Expand and minimise scrolling video view.
        YouTubePlayerView videoView = (YouTubePlayerView) view.findViewById(R.id.timed_workout_fragment_player);
        LinearLayout timerLayout = (LinearLayout) view.findViewById(R.id.timed_workout_fragment_overlay_timer_layout);
        LinearLayout restLayout = (LinearLayout) view.findViewById(R.id.timed_workout_fragment_overlay_rest_layout);
        FrameLayout.LayoutParams timerParams = (FrameLayout.LayoutParams) timerLayout.getLayoutParams();
        TextView timer = (TextView) view.findViewById(R.id.timed_workout_fragment_overlay_timer);
        ImageView expandArrow = (ImageView) view.findViewById(R.id.timed_workout_fragment_expand_arrow);
        TextView rest = (TextView) view.findViewById(R.id.timed_workout_fragment_overlay_rest);
        TextView nextExercise = (TextView) view.findViewById(R.id.timed_workout_fragment_overlay_next_exercise);
        TextView timeTo = (TextView) view.findViewById(R.id.timed_workout_fragment_overlay_time_to);
        TextView timerRestHeader = (TextView) view.findViewById(R.id.timed_workout_fragment_overlay_timer_rest_header);
        TextView timerTitle = (TextView) view.findViewById(R.id.timed_workout_fragment_overlay_timer_title);
        View progressBackground = view.findViewById(R.id.timed_workout_fragment_overlay_progress_background);
        TransitionManager.beginDelayedTransition(view, mToggleTransitionSet);
        if (mVideoMode) {
            // The width is read before the video is hidden, so the minimised timer can take the
            // video's width.
            int width = videoView.getWidth();
            videoView.setVisibility(View.GONE);
            if (mYouTubePlayer != null) {
                mYouTubePlayer.pause();
            }
            nextExercise.setVisibility(View.GONE);
            timeTo.setVisibility(View.GONE);
            timerLayout.setGravity(Gravity.CENTER);
            timerParams.height = getResources().getDimensionPixelSize(R.dimen.perform_workout_minimised_timer_height);
            timerParams.width = width;
            view.findViewById(R.id.timed_workout_fragment_overlay_exercise_counter).setVisibility(View.GONE);
            timer.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_gigantic));
            timer.setTextColor(getResources().getColor(R.color.colorAccent));
            timer.setShadowLayer(0, 0, 0, 0);
            rest.setTextColor(getResources().getColor(R.color.colorAccent));
            rest.setShadowLayer(0, 0, 0, 0);
            timer.setGravity(Gravity.CENTER_HORIZONTAL);
            restLayout.setVisibility(View.GONE);
            progressBackground.setVisibility(View.INVISIBLE);
            // In rest, the minimised layout needs the rest header because the rest block is
            // hidden. In the intro, the timer title turns to the accent colour to match the timer.
            if (mCurrentState == STATE_REST) {
                timerRestHeader.setVisibility(View.VISIBLE);
            } else if (mCurrentState == STATE_INTRO) {
                timerTitle.setTextColor(getResources().getColor(R.color.colorAccent));
            }

            expandArrow.setRotation(0);
        } else {
            videoView.setVisibility(View.VISIBLE);
            if (mYouTubePlayer != null) {
                mYouTubePlayer.play();
            }
            nextExercise.setVisibility(View.VISIBLE);
            // What is restored depends on the phase. Rest brings back the 'time to' line and the
            // rest block, and the progress background returns for every phase except the intro.
            if (mCurrentState == STATE_REST) {
                timeTo.setVisibility(View.VISIBLE);
                restLayout.setVisibility(View.VISIBLE);
                timerRestHeader.setVisibility(View.GONE);

            }
            if (mCurrentState == STATE_INTRO) {
                timerTitle.setTextColor(getResources().getColor(R.color.white));
            } else {
                progressBackground.setVisibility(View.VISIBLE);
            }
            timerLayout.setGravity(Gravity.LEFT);
            timerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            timerParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.findViewById(R.id.timed_workout_fragment_overlay_exercise_counter).setVisibility(View.VISIBLE);
            timer.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_normal));
            timer.setTextColor(getResources().getColor(R.color.white));
            timer.setShadowLayer(1.2f, 0, 0, getResources().getColor(R.color.text_shadow_color));
            rest.setTextColor(getResources().getColor(R.color.white));
            rest.setShadowLayer(1.2f, 0, 0, getResources().getColor(R.color.text_shadow_color));
            timer.setGravity(Gravity.LEFT);
            expandArrow.setRotation(180);
        }
        mVideoMode = !mVideoMode;
        view.requestLayout();
    }

    /**
     * Scans forward from the item after mExerciseIndex for the next item of type exercise,
     * skipping rests, laps and blocks. For example, with index 1 and order [exercise, rest, lap,
     * exercise], position 2 is skipped and position 3 is returned. When no exercise follows, it
     * returns null and leaves mNextExerciseIndex at -1.
     */
    private Model findNextExercise() {
        Model next = null;
        mNextExerciseIndex = -1;
        for (int i = 1; mExerciseIndex + i < mWorkoutOrder.size(); i++) {
            next = mWorkoutOrder.get(mExerciseIndex + i);
            if (next.getString("type").equals("exercise")) {
                mNextExerciseIndex = mExerciseIndex + i;
                return next;
            }
        }
        return null;
    }

    /**
     * Formats the time as mm:ss, truncated to whole seconds. Zero or a negative value gives 00:00,
     * and 125999 ms gives 125 s, which is 02:05. Minutes are not capped, so 100 minutes prints as
     * 100:00.
     */
    private String getTimestringFromMillis(long millis) {
        // Round down to clock accuracy
        if (millis <= 0) {
            return "00:00";
        }
        int seconds = (int) (millis / 1000);

        int minutes = seconds / 60;
        seconds = seconds % 60;

        String text = "";
        if (minutes < 10) {
            text += "0";
        }
        text += minutes;

        text += ":";

        if (seconds < 10) {
            text += "0";
        }
        text += seconds;
        return text;
    }

    /**
     * The one place that advances the cursor. Past the last item it finishes the workout.
     * Otherwise it saves the index to current_exercise, which onCreateView reads to resume, and
     * rebuilds the screen. If getView returns null, the resulting exception is logged like any
     * other from populateExercise, and the index still moves.
     */
    private void nextExercise() {
        mExerciseIndex++;
        if (mExerciseIndex >= mWorkoutOrder.size()) {
            onWorkoutFinished();
            return;
        }
        mWorkoutModel.put("current_exercise", mExerciseIndex);
        try {
            populateExercise(getView());
        } catch (Exception e) {
            Log.exception(e, "Tried to start next exercise, probabaly don't have the screen.");
        }
    }

    /**
     * Searches the catalogue linearly by id and returns null if no entry matches.
     */
    private Model getExercise(int id) {
        for (Model m: mExercises) {
            if (m.getInt("id") == id) {
                return m;
            }
        }
        return null;
    }

    /**
     * Restarts mGoAnim on the get-ready label and makes it visible. The fade-out listener set up
     * in onCreateView hides it again.
     */
    private void flashGo() {
        View view = getView();
        if (view != null) {
            View getReady = view.findViewById(R.id.timed_workout_fragment_overlay_get_ready);
            getReady.startAnimation(mGoAnim);
            getReady.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the host activity's application context, or null once getActivity returns null. It
     * is used for preferences, list inflation and Picasso.
     */
    @Override
    public Context getContext() {
        try {
            // Notice that getActivity -> null pointer when the activity is done fragment.
            return getActivity().getApplicationContext();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Freezes the countdown and video, then adds a pause fragment over the activity content. The
     * timer text uses the same minus-1000 offset as onTick, clamped at 0, so the paused screen
     * matches the last display; it stays null when no countdown is running. The fragment also
     * receives the anchor's centre in its parent's coordinates, this view's size, whether the
     * phase is rest or intro, and the position after the current item.
     */
    protected void pause(View anchor) {
        // Send countdowns to redisplay when unpausing.

        // Pause timer
        String timerText = null;
        if (mCurrentCountdown != null && !mCurrentCountdown.isFinished()) {
            mCurrentCountdown.pause();
            timerText = getTimestringFromMillis(Math.max(mCurrentCountdown.getRemainingTime() - 1000, 0));
            mCurrentCountdown.pause();
        }

        // Pause video
        if (mYouTubePlayer != null) {
            mYouTubePlayer.pause();
        }

        View view = getView();

        int cx = ((int) anchor.getX()) + anchor.getWidth() / 2;
        int cy = ((int) anchor.getY()) + anchor.getHeight() / 2;
        int width = view.getWidth();
        int height = view.getHeight();

        Fragment pausedFragment = PausedWorkoutFragment.getInstance(this,
                cx, cy,
                width, height,
                timerText,
                mCurrentState == STATE_REST || mCurrentState == STATE_INTRO,
                mExerciseIndex + 1);

        getFragmentManager()
                .beginTransaction()
                .add(R.id.perform_workout_activity_content, pausedFragment)
                .commit();
    }

    /**
     * Reverses pause. It removes the given fragment and restarts the countdown only if it is
     * paused and not finished. It then resumes the video, reinitialising the player view if play
     * throws IllegalStateException.
     */
    protected void unPause(Fragment pausedFragment) {
        getFragmentManager()
                .beginTransaction()
                .remove(pausedFragment)
                .commit();
        if (mCurrentCountdown != null) {
            if (mCurrentCountdown.isPaused()
                    && !mCurrentCountdown.isFinished()) {
                mCurrentCountdown.start();
            }
        }

        if (mYouTubePlayer != null) {
            try {
                mYouTubePlayer.play();
            } catch (IllegalStateException e) {
                View view = getView();
                if (view != null) {
                    YouTubePlayerView videoView = (YouTubePlayerView) view.findViewById(R.id.timed_workout_fragment_player);
                    initYoutube(videoView); // Reinit on bad state.
                }
            }
        }
    }

    /**
     * The player field is cleared before release, so the playback listener's onStopped sees null
     * and does not call play on a released player. The countdown is cancelled so no tick or finish
     * runs after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mYouTubePlayer != null) {
            YouTubePlayer tmp = mYouTubePlayer;
            mYouTubePlayer = null;
            tmp.release();
        }

        if (mCurrentCountdown != null) {
            mCurrentCountdown.cancel();
            mCurrentCountdown = null;
        }
    }

    /**
     * Skips the current item. The countdown field is cleared first; a running countdown is
     * cancelled and a paused one is just dropped. In the intro, the countdown's finish is run by
     * hand, which sets up the post-intro layout and, when a view exists, calls nextExercise
     * itself, so the method returns instead of advancing a second time. Otherwise, or when there
     * is no active countdown, nextExercise moves on.
     */
    protected void skipItem() {
        if (mCurrentCountdown != null && !mCurrentCountdown.isFinished()) {
            PauseableCountdownTimer current = mCurrentCountdown;
            mCurrentCountdown = null;
            if (!current.isPaused()) {
                current.cancel();
            }
            if (mExerciseIndex < 0) {
                // Finish the intro countdown to ensure correct visual state.
                current.onTick(0);
                current.onFinish();
                return;
            }
        }
        nextExercise();
    }

    /**
     * Sets STATE_DONE first so the playback listener pauses any video that starts playing. It then
     * forgets the video id, pauses the player and adds the completed fragment over the content.
     */
    private void onWorkoutFinished() {
        try {
            mCurrentState = STATE_DONE;
            if (mYouTubePlayer != null) {
                mPlayingVideoId = null;
                mYouTubePlayer.pause();
            }

            Fragment done = new WorkoutCompletedFragment();
            getFragmentManager().beginTransaction().add(R.id.perform_workout_activity_content, done)
                    .commit();
        } catch(IllegalStateException e) {
            // The transaction can't be committed right now; retry on resume.
            mRunOnResume = new Runnable() {
                @Override
                public void run() {
                    onWorkoutFinished();
                }
            };
        }
    }

    /**
     * Initialises the player view asynchronously. On success the player is stored, audio focus is
     * left unmanaged, controls are hidden with the chromeless style and the shared playback
     * listener is attached. The stored id is then loaded, and playback is paused at once in
     * minimised mode. A failure is ignored and leaves mYouTubePlayer null, so the next item with a
     * video tries initialising again.
     */
    private void initYoutube(final YouTubePlayerView videoView) {
        videoView.initialize(getString(R.string.youtube_developer_key), new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                mYouTubePlayer = youTubePlayer;
                mYouTubePlayer.setManageAudioFocus(false);
                mYouTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                mYouTubePlayer.setPlaybackEventListener(mPlaybackListener);
                if (mPlayingVideoId != null) {
                    mYouTubePlayer.loadVideo(mPlayingVideoId);
                }
                if (!mVideoMode) {
                    mYouTubePlayer.pause();
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
            }
        });
    }

    /**
     * Renders the whole workout order for the list, one row per item. It has six row kinds, chosen
     * from the item type and its position relative to mExerciseIndex.
     */
    private class ExercisesAdapter extends BaseAdapter {
        private static final int VIEW_TYPE_EXERCISE = 0;
        private static final int VIEW_TYPE_REST = 1;
        private static final int VIEW_TYPE_LAP = 2;
        private static final int VIEW_TYPE_EXERCISE_DONE = 3;
        private static final int VIEW_TYPE_REST_DONE = 4;
        private static final int VIEW_TYPE_BLOCK = 5;
        /**
         * Created with getContext when onCreateView builds the adapter, while the fragment is
         * attached.
         */
        private Picasso picasso = Picasso.with(getContext());

        @Override
        public int getCount() {
            return mWorkoutOrder.size();
        }

        @Override
        public Model getItem(int position) {
            return mWorkoutOrder.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 6;
        }

        /**
         * Exercises and rests before mExerciseIndex become done rows. For example, with index 3,
         * an exercise at 0 is EXERCISE_DONE, a rest at 1 is REST_DONE and an exercise at 4 stays
         * EXERCISE. Any type other than exercise, lap or block is treated as a rest.
         */
        @Override
        public int getItemViewType(int position) {
            Model item = getItem(position);
            String type = item.getString("type");
            if ("exercise".equals(type)) {
                if (position < mExerciseIndex) {
                    return VIEW_TYPE_EXERCISE_DONE;
                }
                return VIEW_TYPE_EXERCISE;
            }
            if ("lap".equals(type)) {
                return VIEW_TYPE_LAP;
            }
            if ("block".equals(type)) {
                return VIEW_TYPE_BLOCK;
            }
            if (position < mExerciseIndex) {
                return VIEW_TYPE_REST_DONE;
            }
            return VIEW_TYPE_REST;
        }

        /**
         * convertView is reused without checks because ListView passes back only a view of the
         * type reported by getItemViewType, given a getViewTypeCount of 6.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Model item = getItem(position);
            Model data = item.getModel("data");

            int type = getItemViewType(position);
            View view;
            TextView title;
            TextView text;
            TextView duration;
            ImageView image;

            switch (type) {
                case VIEW_TYPE_LAP:
                    if (convertView == null) {
                        view = LayoutInflater.from(getContext())
                                .inflate(R.layout.perform_workout_laps_item, parent, false);
                    } else {
                        view = convertView;
                    }
                    ((TextView) view).setText(getString(R.string.lap_x, item.getInt("lap_number"), item.getInt("lap_count")));
                    return view;
                case VIEW_TYPE_BLOCK:
                    if (convertView == null) {
                        view = LayoutInflater.from(getContext())
                                .inflate(R.layout.perform_workout_block_item, parent, false);
                    } else {
                        view = convertView;
                    }
                    ((TextView) view).setText(item.getString("title"));
                    return view;
                case VIEW_TYPE_REST:
                    if (convertView == null) {
                        view = LayoutInflater.from(getContext())
                                .inflate(R.layout.perform_workout_rest_item, parent, false);
                        // The rest image depends only on the workout, not on the item, so it is
                        // loaded once when the row is inflated and recycled rows keep it.
                        int resource = Utilities.getWorkoutBgImageId(
                                getActivity(),
                                mWorkoutModel.getString("icon_id"),
                                mWorkoutModel.getString("type"));
                        picasso.load(resource)
                                .resizeDimen(R.dimen.perform_workout_thumbnail_width,
                                        R.dimen.perform_workout_rest_thumbnail_height)
                                .transform(new RoundedCornersTransform(true))
                                .into((ImageView) view.findViewById(R.id.perform_workout_rest_item_image));
                    } else {
                        view = convertView;
                    }
                    ((TextView) view.findViewById(R.id.perform_workout_rest_item_text)).setText(getString(R.string.seconds_short, data.getInt("duration")));
                    return view;
                case VIEW_TYPE_REST_DONE:
                    if (convertView == null) {
                        view = LayoutInflater.from(getContext())
                                .inflate(R.layout.perform_workout_done_item, parent, false);
                    } else {
                        view = convertView;
                    }
                    title = (TextView) view.findViewById(R.id.perform_workout_timed_list_item_title);
                    duration = (TextView) view.findViewById(R.id.perform_workout_timed_list_item_duration);
                    title.setText(R.string.Rest);
                    duration.setText(getString(R.string.seconds_short, data.getInt("duration")));
                    return view;
                case VIEW_TYPE_EXERCISE_DONE:
                    if (convertView == null) {
                        view = LayoutInflater.from(getContext())
                                .inflate(R.layout.perform_workout_done_item, parent, false);
                    } else {
                        view = convertView;
                    }

                    title = (TextView) view.findViewById(R.id.perform_workout_timed_list_item_title);
                    duration = (TextView) view.findViewById(R.id.perform_workout_timed_list_item_duration);
                    String durationText = "";
                    String executionType = data.getString("execution_type");

                    // Builds the same reps-or-time text as the details area in populateExercise,
                    // with the same tenths formatting for weight.
                    switch (executionType) {
                        case "reps":
                            int reps = data.getInt("reps");
                            float weight = data.getFloat("weight");
                            int weightTenths = Math.round(weight * 10);
                            int weightDecimals = weightTenths % 10;


                            if (weight == 0) {
                                durationText = getResources().getQuantityString(R.plurals.reps, reps,
                                        reps);
                            } else {
                                durationText = getString(R.string.x_times_y_kg,
                                        reps, (weightTenths / 10) + (weightDecimals == 0 ? "" : "." + weightDecimals));
                            }
                            break;
                        case "time":
                            durationText = getString(R.string.seconds_short, data.getInt("duration"));
                            break;
                        default:
                            break;
                    }
                    duration.setText(durationText);

                    try {
                        Model exercise = getExercise(data.getInt("exercise_id"));
                        title.setText(exercise.getString("name"));
                    } catch (NullPointerException e) {
                        // getExercise returns null when the exercise id isn't among the workout's exercises.
                        Log.exception(e);
                    }
                    return view;

                case VIEW_TYPE_EXERCISE:
                default:
                    Model exercise = getExercise(data.getInt("exercise_id"));
                    if (convertView == null) {
                        view = LayoutInflater.from(getContext())
                                .inflate(R.layout.perform_workout_timed_list_item, parent, false);
                    } else {
                        view = convertView;
                    }
                    title = (TextView) view.findViewById(R.id.perform_workout_timed_list_item_title);
                    text = (TextView) view.findViewById(R.id.perform_workout_timed_list_item_text);
                    duration = (TextView) view.findViewById(R.id.perform_workout_timed_list_item_duration);
                    image = (ImageView) view.findViewById(R.id.perform_workout_timed_list_item_image);

                    String durationTextEx = "";
                    String executionTypeEx = data.getString("execution_type");

                    switch (executionTypeEx) {
                        case "reps":
                            int reps = data.getInt("reps");
                            float weight = data.getFloat("weight", 0f);
                            int weightTenths = Math.round(weight * 10);
                            int weightDecimals = weightTenths % 10;


                            if (weight == 0) {
                                durationTextEx = getResources().getQuantityString(R.plurals.reps, reps,
                                        reps);
                            } else {
                                durationTextEx = getString(R.string.x_times_y_kg,
                                        reps, (weightTenths / 10) + (weightDecimals == 0 ? "" : "." + weightDecimals));
                            }
                            break;
                        case "time":
                            durationTextEx = getString(R.string.seconds_short, data.getInt("duration"));
                            break;
                        default:
                            break;
                    }
                    duration.setText(durationTextEx);
                    title.setText(exercise.getString("name"));
                    text.setText(data.getString("coach_instruction"));

                    // The thumbnail is the YouTube still for the exercise's video, fetched from
                    // YouTube's image host and resized to the size computed in onCreateView.
                    // Without a video, the workout background image is used instead.
                    Model video = exercise.getModel("video");
                    if (video != null) {
                        picasso.load("https://img.youtube.com/vi/" + video.getString("id") + "/mqdefault.jpg")
                                .resize(mThumbWidth, mThumbHeight)
                                .transform(new RoundedCornersTransform(false))
                                .into(image);
                    } else {
                        picasso.load(Utilities.getWorkoutBgImageId(
                                getActivity(),
                                mWorkoutModel.getString("icon_id"),
                                mWorkoutModel.getString("type")))
                                .resize(mThumbWidth, mThumbHeight)
                                .transform(new RoundedCornersTransform(false))
                                .into(image);
                    }

                    return view;
            }
        }
    }
}
