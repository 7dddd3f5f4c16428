/*
 * Walks the user through a planned workout one step at a time, then saves it as performed.
 * onCreate reads the workout from BackgroundData, flattens its order into a list of steps and
 * hands it to WizardPager, which builds one ViewPager page per step. Timed steps count down
 * through a chain of delayed Runnables posted on each page's progress circle, while reps steps
 * advance by button press. The counting state lives in view tags on that circle and in the shared
 * totalDuration, autorun and activityPaused fields. Sounds, spoken cues, an embedded exercise
 * video and a weighted progress bar follow the current step, and save() sends the workout and
 * returns the new id to the caller.
 */
package com.ixraria.shapelink.ui.diary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.model.S;
import com.ixraria.shapelink.logic.request.diary.PerformPlannedWorkoutRequest;
import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.diary.edit.workout.BackgroundData;
import com.ixraria.shapelink.ui.settings.SettingsActivity;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.ixraria.shapelink.ui.util.ColoredCircleView;
import com.ixraria.shapelink.ui.util.GradientCircleView;
import com.ixraria.shapelink.ui.util.Log;
import com.ixraria.shapelink.ui.util.Utilities;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.twiik.twiikapp.R;

public class StepTroughWizardActivity extends ShapeLinkActivity {

    /**
     * Request code that ties the TTS data check started in onCreate to its answer in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_TTS = 438;
    private ViewPager viewPager;
    private View progressBar;
    private TextToSpeech mTts;
    private Model workout;
    /**
     * Sum of step durations in seconds, counted only up to the first step without a duration.
     */
    private int totalInitialDuration = 0;
    /**
     * Seconds of the workout covered so far. Page changes reset it to the sum of earlier steps,
     * and every timer tick adds one.
     */
    private int totalDuration = 0;
    private SoundPool soundPool;
    private int startStopSoundId;
    private int tickSoundId;
    private int finalSoundId;
    private int lastThreeSoundId;
    /**
     * Shared by every page. The last page's checkbox sets it, and each newly selected page copies
     * it back into its own checkbox.
     */
    private boolean autorun = false;
    /**
     * True once any step lacks a duration. The overall bar then tracks the page index instead of
     * elapsed seconds.
     */
    private boolean hasReps;
    private WebView webView;
    /**
     * Read by every pending tick, so a countdown stops at its next tick while the activity is
     * paused.
     */
    private boolean activityPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.step_through_wizard_activity);
        TwiikTitleBar title = (TwiikTitleBar) findViewById(R.id.twiik_title_bar);

        // The title bar's back action and onBackPressed both open the same save-or-close dialog.
        title.setBackAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSaveDialog();
            }
        });

        // Loaded before any early finish below, so soundPool is non-null when onDestroy releases
        // it.
        loadSounds();

        // Asks the TTS engine whether voice data is present. The answer arrives in
        // onActivityResult, and speak() does nothing until then.
        try {
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            startActivityForResult(checkIntent, REQUEST_CODE_TTS);
        } catch (Exception e) {
            Log.out("Does not support TTS e = " + e);
        }
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        final TextView exerciseNumber = (TextView) findViewById(R.id.exerciseNumberText);
        this.workout = BackgroundData.get("background_data_workout");

        if (this.workout == null) {
            Log.out("workout was null in StepThroughWizardActivity::onCreate");
            finish();
            return;
        }

        title.setTitle(workout.getString("title"));

        List<Model> payload = workout.getModelList("workout_order");
        final List<Model> exercises = workout.getModelList("strength_exercises");
        // Nested workout orders are flattened into one list of steps. Each page index, the step
        // counter and the progress maths all refer to this list.
        final List<Model> workoutOrder = Utilities.flattenWorkoutOrders(payload);

        if (workoutOrder.size() == 0) {
            Log.out("No workout_order!\n " + payload.toString());
            finish();
            return;
        }

        // Sums durations until the first step without one. For durations 30, 10 and 30,
        // totalInitialDuration becomes 70. If the second step had none, hasReps would be set and
        // the sum would stay at 30.
        for (Model model : workoutOrder) {
            Integer duration = model.getModel("data").getInt("duration");
            if (duration == null) {
                hasReps = true;
                break;
            }
            totalInitialDuration += duration;
        }

        exerciseNumber.setText(getString(R.string.Exercise_x_of_x, 1, workoutOrder.size()));

        Model exercise = Utilities.getExercise(workoutOrder.get(0).getModel("data").getString("exercise_id"), exercises);
        // The first page gets no page-selected event, so its video is loaded here.
        addVideo(exercise);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                exerciseNumber.setText(getString(R.string.Exercise_x_of_x, i + 1, workoutOrder.size()));
                int duration = 0;
                float progress = 0f;
                Model wo = workoutOrder.get(i);
                // This branch only runs when every step has a duration, so the getInt calls below
                // are never null.
                if (!hasReps) {
                    // Elapsed time is the sum of all earlier steps. With durations 30, 10 and 30,
                    // selecting page 2 gives 40 seconds and progress 40/70 ≈ 0.57. The same sum
                    // becomes totalDuration, so later ticks continue from there.
                    for (int j = 0; j < i; j++) {
                        duration += workoutOrder.get(j).getModel("data").getInt("duration");
                        progress = (float) duration / totalInitialDuration;
                        totalDuration = duration;
                    }
                } else {
                    // With reps steps the bar follows the page index instead. For example, page 2
                    // of 5 gives 0.4.
                    progress = (float) i / workoutOrder.size();
                }
                setProgressBar(progress);
                // A rest step shows the video of the exercise that follows it, if any. A rest at
                // the very end falls through to the id lookup below.
                if (wo.getString("type").equals("rest") && workoutOrder.size() > i + 1) {
                    Model data = workoutOrder.get(i + 1).getModel("data");
                    Model exercise = Utilities.getExercise(data.getString(S.Workout.StrengthExercise.exercise_id), exercises);
                    if (exercise == null){
                        webView.setVisibility(View.GONE);
                    } else {
                        addVideo(exercise);
                    }
                } else {
                    String id = wo.getModel("data").getString(S.Workout.StrengthExercise.exercise_id);
                    if (id == null) {
                        webView.setVisibility(View.INVISIBLE);
                    } else {
                        Model exercise = Utilities.getExercise(id, exercises);
                        addVideo(exercise);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        PagerAdapter adapter = new WizardPager(workoutOrder, exercises);
        viewPager.setAdapter(adapter);
    }

    /**
     * Receives the TTS data check. On success the engine is created and switched to US English
     * once initialised. Otherwise the system installer for voice data is opened.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_TTS) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // success, create the TTS instance
                mTts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        mTts.setLanguage(Locale.US);
                    }
                });
            } else {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityPaused = false;
    }

    /**
     * Shuts down the TTS engine only if the check succeeded, and always frees the loaded sounds.
     */
    @Override
    protected void onDestroy() {
        if (mTts != null) {
            mTts.shutdown();
        }
        soundPool.release();
        super.onDestroy();
    }

    private void loadSounds() {
        // The pool plays one stream at a time, so a new cue cuts off the previous one.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        startStopSoundId = soundPool.load(this, R.raw.start_stop, 1);
        finalSoundId = soundPool.load(this, R.raw.final_, 1);
        lastThreeSoundId = soundPool.load(this, R.raw.last_three, 1);
        tickSoundId = soundPool.load(this, R.raw.tick, 1);
    }


    /**
     * The bar gets zero width and the progress as its layout weight, so its share of the parent
     * LinearLayout grows with progress at a fixed 3 dp height.
     */
    private void setProgressBar(float progress) {
        int height = (int) Utilities.getValueInDp(getResources(), 3);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0, height, progress);
        progressBar.setLayoutParams(layoutParams);

    }

    /**
     * Embeds the exercise's YouTube video. Autoplay, loop and a playlist of the same id make the
     * clip repeat. If the exercise has no video, the view is hidden.
     */
    private void addVideo(Model exercise) {

        WebSettings webSettings = webView.getSettings();

        Model videos = exercise.getModel("video");

        if (videos == null){
            webView.setVisibility(View.GONE);
            return;
        }

        String videoId = videos.getString("id");
        String url = "https://www.youtube.com/embed/" + videoId + "?autoplay=1&rel=0&loop=1&controls=0&showinfo=0&playlist=" + videoId;
        webSettings.setJavaScriptEnabled(true);

        // Skips reloading when the same URL is already shown, so consecutive steps of one exercise
        // don't restart the clip.
        if (url.equals(webView.getUrl())) {
            return;
        }

        webView.loadUrl(url);
        webView.setVisibility(View.VISIBLE);
    }


    @Override
    public void onBackPressed() {
        showSaveDialog();
    }


    /**
     * Save records the workout, Cancel just closes the dialog, and Close finishes without saving.
     */
    private void showSaveDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                .setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        save();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .setNeutralButton(R.string.Close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().finish();
                    }
                })
                .setMessage(R.string.Do_you_want_to_save_before_closing).create();
        dialog.show();
    }


    /**
     * Sends the whole workout model as performed. On success the server's id goes back to the
     * caller with RESULT_OK and the activity closes. The listener also shows a saving-progress
     * message.
     */
    private void save() {
        PerformPlannedWorkoutRequest request = new PerformPlannedWorkoutRequest(workout);
        getShapeLinkManager().execute(request, new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(Model model) {
                Intent intent = new Intent();
                intent.putExtra("id", model.getString("id"));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }.progress(R.string.general_saving_progress));
    }

    /**
     * QUEUE_FLUSH drops any utterance still playing, so countdown numbers never queue up. Lollipop
     * and later use the four-argument speak with no utterance id.
     */
    private void speak(final String text) {
        if (mTts == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Builds one page per flattened step. Each page keeps its timer state in tags on its own
     * progress circle, so pages don't share counters beyond the activity fields.
     */
    private class WizardPager extends PagerAdapter {

        private List<Model> workoutOrder;
        private List<Model> exercises;

        public WizardPager(List<Model> workoutOrder, List<Model> exercises) {
            this.workoutOrder = workoutOrder;
            this.exercises = exercises;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = getLayoutInflater().inflate(R.layout.step_through_exercise_page, container, false);
            final TextView timerText = (TextView) view.findViewById(R.id.timerText);
            final TextView repsText = (TextView) view.findViewById(R.id.repsText);
            final GradientCircleView progressCircle = (GradientCircleView) view.findViewById(R.id.progressCircle);
            final ColoredCircleView orangeCircle = (ColoredCircleView) view.findViewById(R.id.orangeCircle);
            final TextView exerciseNameText = (TextView) view.findViewById(R.id.exerciseNameText);
            final TextView couchCommentText = (TextView) view.findViewById(R.id.couchCommentText);
            final TextView startStopButton = (TextView) view.findViewById(R.id.startExerciseBtn);
            final TextView skipButton = (TextView) view.findViewById(R.id.skipExercise);
            final TextView nextExerciseName = (TextView) view.findViewById(R.id.nextExerciseName);
            final CheckBox autoStart = (CheckBox) view.findViewById(R.id.autoStart);

            final Model preWo = workoutOrder.get(position);
            final Model data = preWo.getModel("data");
            final String type = preWo.getString("type");
            final Integer duration = data.getInt("duration");
            final String executionType = data.getString("execution_type");

            // Clearing the running flag stops this page's tick chain at its next run. On the last
            // page the workout is saved before the pager is moved on.
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    progressCircle.setTag(98, false);
                    if (position >= workoutOrder.size() - 1) {
                        save();
                    }
                    viewPager.setCurrentItem(position + 1, true);
                }
            });

            // Updates the shared autorun flag. When it is turned on and no countdown is running, a
            // non-rest page starts its own exercise at once. Rest pages start themselves on
            // selection instead.
            autoStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    autorun = b;
                    Object o = progressCircle.getTag(98);
                    boolean running = o != null ? (boolean) o : false;

                    if (running) {
                        return;
                    }

                    if (autorun) {
                        if ("rest".equals(workoutOrder.get(position).getString("type"))) {
                            return;
                        }
                        progressCircle.setTag(98, false);
                        toggleStartStopExercise(executionType, position, duration, timerText, startStopButton, progressCircle);
                    }

                }
            });

            // Every page registers a listener on the shared pager, but it only acts when its own
            // position is selected.
            ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int j) {
                    String wo_type = workoutOrder.get(j).getString("type");
                    if (position == j) {
                        // setChecked notifies the checkbox listener only when the state changes.
                        // That way a page whose box differs from the shared autorun flag runs that
                        // listener with the new value.
                        autoStart.setChecked(autorun);
                        if ("rest".equals(wo_type)) {
                            // Rest countdowns start without a button press, which is why the start
                            // button is hidden for rest pages below.
                            progressCircle.setTag(98, true);
                            tickTimer(progressCircle, timerText, duration, position, startStopButton);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int j) {

                }
            };
            viewPager.addOnPageChangeListener(pageListener);
            // Kept in the untagged view tag so destroyItem can remove this listener. Otherwise
            // destroyed pages would keep reacting to page changes.
            view.setTag(pageListener); // removed when the page is destroyed


            if ("reps".equals(executionType)) {
                startStopButton.setText(R.string.I_have_performed_the_exercise);
                repsText.setVisibility(View.VISIBLE);
                timerText.setVisibility(View.GONE);
                progressCircle.setVisibility(View.GONE);
                orangeCircle.setVisibility(View.GONE);
                autoStart.setVisibility(View.GONE);
                String weight = data.getString("weight");

                // A weight of "0" shows just the count, such as "12 reps". Otherwise reps "12" and
                // weight "20" become "12x20" followed by the user's weight unit from settings.
                if ("0".equals(weight)) {
                    repsText.setText(data.getString("reps") + " reps");
                } else {
                    Model units = Utilities.getUnits(getApplicationContext());
                    repsText.setText(data.getString("reps") + "x" + weight + " " + units.getString(SettingsActivity.UNIT_WEIGHT));
                }
            } else {
                timerText.setText(convertSecondsToString(duration * 1000));
                repsText.setVisibility(View.GONE);
                timerText.setVisibility(View.VISIBLE);
                progressCircle.setVisibility(View.VISIBLE);
                orangeCircle.setVisibility(View.VISIBLE);
                autoStart.setVisibility(View.VISIBLE);
                // Seeds the remaining seconds that tickTimer counts down from.
                progressCircle.setTag(99, duration);
            }


            if (type.equals("rest")) {
                // A rest page previews the next step's coach instruction and exercise name. A rest
                // on the last step only hides the comment.
                if (workoutOrder.size() > position + 1) {
                    Model workoutOrderModel = workoutOrder.get(position + 1);
                    Model nextData = workoutOrderModel.getModel("data");
                    Model nextExercise = Utilities.getExercise(nextData.getString("exercise_id"), exercises);
                    couchCommentText.setText(nextData.getString("coach_instruction"));
                    exerciseNameText.setText(getString(R.string.Rest));
                    nextExerciseName.setText(getString(R.string.Next_exercise_x, nextExercise.getString("name")));
                    nextExerciseName.setVisibility(View.VISIBLE);
                } else {
                    couchCommentText.setVisibility(View.GONE);
                }
                startStopButton.setVisibility(View.GONE);

            } else {
                Model exercise = Utilities.getExercise(data.getString("exercise_id"), exercises);
                exerciseNameText.setText(exercise.getString("name"));
                couchCommentText.setText(data.getString("coach_instruction"));
                startStopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleStartStopExercise(executionType, position, duration, timerText, startStopButton, progressCircle);
                    }
                });
            }

            container.addView(view);

            return view;
        }

        /**
         * For reps steps, moves to the next page, or saves on the last one. For timed steps, it
         * flips the running flag: pausing lets the pending tick stop the chain, and starting posts
         * a new chain.
         */
        private void toggleStartStopExercise(String executionType, int position, Integer duration,
                                             TextView timerText, TextView startStopButton, GradientCircleView progressCircle) {
            Object obj = progressCircle.getTag(98);
            boolean running = obj != null ? (boolean) obj : false;

            if ("reps".equals(executionType)) {
                if (position + 1 < workoutOrder.size()) {
                    viewPager.setCurrentItem(position + 1, true);
                } else {
                    save();
                }
            } else {
                // Pausing leaves the remaining seconds untouched, so the next start resumes where
                // the count stopped.
                if (running) {
                    speak("pause");
                    progressCircle.setTag(98, false);
                    startStopButton.setText(getString(R.string.Start_exercise));
                } else {
                    speak("Start");
                    progressCircle.setTag(98, true);
                    startStopButton.setText(getString(R.string.pause_exercise));
                    tickTimer(progressCircle, timerText, duration, position, startStopButton);
                }
            }
        }

        /**
         * Takes milliseconds and formats minutes and leftover seconds. For example, 95 seconds
         * passed as 95000 gives 1 minute and 95−60 = 35 seconds, shown as "01:35".
         */
        private String convertSecondsToString(long duration) {
            return String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(duration),
                    TimeUnit.MILLISECONDS.toSeconds(duration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
        }

        /**
         * Each run shows the current remaining value, lowers it by one and schedules the next run
         * a second later. Starting from 3, the ticks show 00:03, 00:02, 00:01 and 00:00, then a
         * fifth tick shows Done and moves on two seconds after that.
         */
        private void tickTimer(final GradientCircleView progressCircle, final TextView timerText,
                               final int initialDuration, final int position, final TextView startStopButton) {
            // a new tick replaces the one pending, so a restart within the second runs one chain
            progressCircle.removeCallbacks((Runnable) progressCircle.getTag(97));
            Runnable tick = new Runnable() {

                @Override
                public void run() {

                    // tag 97 holds the pending tick, tag 98 the running flag, tag 99 the remaining seconds
                    boolean running = (Boolean) progressCircle.getTag(98);

                    // Pausing, skipping or leaving the activity ends the chain here and resets the
                    // button label.
                    if (!running || activityPaused) {
                        progressCircle.setTag(98, false);
                        startStopButton.setText(getString(R.string.Start_exercise));
                        return;
                    }

                    Object remaining = progressCircle.getTag(99);

                    if (remaining == null) {
                        progressCircle.setTag(98, false);
                        return;
                    }

                    int duration = (int) remaining;

                    // Below zero the count is over. After a two-second pause the pager moves to
                    // the next step, or the workout is saved on the last one.
                    if (duration < 0) {
                        progressCircle.setTag(98, false);
                        timerText.setText(R.string.Done);
                        progressCircle.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (position >= workoutOrder.size() - 1) {
                                    save();
                                    return;
                                }
                                viewPager.setCurrentItem(position + 1, true);
                            }
                        }, 2000);
                        return;
                    } else if (duration <= 5 && duration > 0) {
                        soundPool.play(lastThreeSoundId, 1, 1, 0, 0, 1);
                        speak(String.valueOf(duration));
                    } else if (duration == 0) {
                        soundPool.play(startStopSoundId, 1, 1, 0, 0, 1);
                    }

                    // Advances the overall bar one second per tick. It is only applied when every
                    // step is timed, because only then is totalInitialDuration the full length.
                    totalDuration++;
                    float progress = (float) totalDuration / totalInitialDuration;
                    if (!hasReps) {
                        setProgressBar(progress);
                    }

                    String text = convertSecondsToString(duration * 1000);
                    timerText.setText(text);
                    // Circle fill is the share of the step already elapsed. With initialDuration
                    // 3, the values go 0, 1/3, 2/3 and then 1 at zero.
                    float value = 1 - (float) duration / initialDuration;
                    progressCircle.setProgress(value);
                    progressCircle.setTag(99, duration - 1);

                    // The new run is scheduled only after the decrement, so it reads the lowered
                    // value.
                    tickTimer(progressCircle, timerText, initialDuration, position, startStopButton);

                }
            };
            progressCircle.setTag(97, tick);
            progressCircle.postDelayed(tick, 1000);
        }


        @Override
        public int getCount() {
            return workoutOrder.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Also unhooks the page's pager listener that instantiateItem stored in the view's
            // tag.
            container.removeView((View) object);
            viewPager.removeOnPageChangeListener((ViewPager.OnPageChangeListener) ((View) object).getTag());
        }


        /**
         * Reports every page as changed, so a data-set change makes the pager rebuild all pages.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * instantiateItem returns the page view itself as the key, so identity is enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
