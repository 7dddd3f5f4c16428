/*
 * Runs the workout screens against workout 111 from the test host. The first tests cover the
 * intro, which lists the plan, lets the user choose a mode and must survive recreation. The later
 * tests cover a timed run and a list-mode run, each saving the performed workout, which the test
 * then loads back to check. The h1200dp qualifier gives a tall screen. load fetches a workout
 * through its own manager, and row, find and texts walk the view tree to find views by the text
 * they show.
 */
package com.ixraria.shapelink.ui.workout;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.diary.GetWorkoutRequest;
import com.ixraria.shapelink.logic.service.ShapeLinkManager;
import com.octo.android.robospice.persistence.exception.SpiceException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.twiik.twiikapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PerformWorkoutTest {

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void introShowsThePlannedWorkoutAndStartsItInTheChosenMode() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PerformWorkoutIntroActivity.class)
                .putExtra("workout", load("111"));
        PerformWorkoutIntroActivity activity = Robolectric.buildActivity(PerformWorkoutIntroActivity.class, intent).setup().get();
        // Runs posted work so the plan rows are laid out before their texts are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> shown = texts(activity.getWindow().getDecorView());
        // Passing the shown list as the message prints every visible text if any expected one is
        // missing.
        assertTrue(shown.toString(), shown.containsAll(List.of("Strength basics", "Full body", "Carl Ek", "Day 1 of 2",
                "15 min", "Normal intensity", "Plank", "5 s", "Legs", "2 laps", "Squats", "10 reps")));

        // a row expands to the exercise's video, or to its instruction when it has none
        PerformWorkoutExerciseItemView squats = row(activity.getWindow().getDecorView(), "Squats", PerformWorkoutExerciseItemView.class);
        squats.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, squats.findViewById(R.id.perform_workout_timed_list_item_player).getVisibility());
        // The player is read from the row's private field to check which video it was given.
        assertEquals("squat-video", ReflectionHelpers.<YouTubePlayer>getField(squats, "mYouTubePlayer").getVideoId());
        PerformWorkoutExerciseItemView plank = row(activity.getWindow().getDecorView(), "Plank", PerformWorkoutExerciseItemView.class);
        plank.performClick();
        assertEquals(View.VISIBLE, plank.findViewById(R.id.perform_workout_timed_list_item_text).getVisibility());
        // Opening Plank's row closes the squats player, so one row stays expanded at a time.
        assertEquals(View.GONE, squats.findViewById(R.id.perform_workout_timed_list_item_player).getVisibility());

        activity.findViewById(R.id.perform_workout_intro_button_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Start shows the mode choice, and choosing the list starts the workout in list mode with
        // the same workout passed on.
        activity.findViewById(R.id.choose_workout_type_list).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PerformWorkoutActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("list_mode", false));
        // The workout is passed on as a Serializable Model extra.
        assertEquals("Full body", ((Model) started.getSerializableExtra("workout")).getString("title"));
    }

    @Test
    public void introTurnedWhileTheModeIsChosenShowsItOnceAndTheChoiceStillStarts() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PerformWorkoutIntroActivity.class)
                .putExtra("workout", load("111"));
        ActivityController<PerformWorkoutIntroActivity> controller = Robolectric.buildActivity(PerformWorkoutIntroActivity.class, intent).setup();
        controller.get().findViewById(R.id.perform_workout_intro_button_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // recreate() rebuilds the activity, as on rotation, while the mode choice is open.
        PerformWorkoutIntroActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the intro and the choice over it, each once
        assertEquals(2, activity.<ViewGroup>findViewById(R.id.perform_workout_intro_activity_content).getChildCount());
        // The restored choice must still respond and start list mode.
        activity.findViewById(R.id.choose_workout_type_list).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("list_mode", false));
    }

    @Test
    public void timedWorkoutTurnedWhilePausedShowsItOnceAndPlaysOn() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PerformWorkoutActivity.class)
                .putExtra("workout", load("111"));
        ActivityController<PerformWorkoutActivity> controller = Robolectric.buildActivity(PerformWorkoutActivity.class, intent).setup();
        controller.get().findViewById(R.id.timed_workout_fragment_paus).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The activity is rebuilt while the pause screen is showing, as on rotation.
        PerformWorkoutActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the workout and the pause over it, each once
        ViewGroup content = activity.findViewById(R.id.perform_workout_activity_content);
        assertEquals(2, content.getChildCount());
        activity.findViewById(R.id.paused_workout_fragment_header_play).performClick();
        idleFor(1);
        // Pressing play removes the pause screen and leaves only the workout.
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void timedWorkoutCountsDownPausesAndSavesWhenDone() throws Exception {
        // frames come with the clock, as on a device: the countdown's running animations take no time of their own
        ShadowChoreographer.setPaused(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PerformWorkoutActivity.class)
                .putExtra("workout", load("111"));
        PerformWorkoutActivity activity = Robolectric.buildActivity(PerformWorkoutActivity.class, intent).setup().get();
        TextView timer = activity.findViewById(R.id.timed_workout_fragment_overlay_timer);
        TextView exercise = activity.findViewById(R.id.timed_workout_fragment_exercise_name);
        assertEquals("Plank", exercise.getText().toString());

        // fifteen seconds to get ready, then the plank's five seconds count down
        idleFor(17);
        // Seventeen seconds in: fifteen to get ready and two of the plank's five, which leaves
        // 00:02.
        assertEquals("00:02", timer.getText().toString());

        activity.findViewById(R.id.timed_workout_fragment_paus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView pausedTime = activity.findViewById(R.id.paused_workout_fragment_header_time);
        // The pause screen shows the same remaining time.
        assertEquals("00:02", pausedTime.getText().toString());
        idleFor(10);
        // Ten paused seconds leave the timer unchanged at 00:02.
        assertEquals("00:02", timer.getText().toString());

        activity.findViewById(R.id.paused_workout_fragment_header_play).performClick();
        idleFor(1);
        assertNull(activity.findViewById(R.id.paused_workout_fragment_header_time));
        idleFor(4);
        // Within the five seconds after play, the plank's last two seconds run out and squats is
        // shown as next, with the rest overlay up.
        assertEquals("Squats", exercise.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timed_workout_fragment_overlay_rest_layout).getVisibility());

        // after the rest, two laps of squats, each ticked off as done with its own reps and weight
        idleFor(6);
        EditText reps = activity.findViewById(R.id.timed_workout_fragment_reps_edittext);
        EditText weight = activity.findViewById(R.id.timed_workout_fragment_weight_edittext);
        // The reps field starts at the planned 10.
        assertEquals("10", reps.getText().toString());
        reps.setText("12");
        weight.setText("22.5");
        activity.findViewById(R.id.timed_workout_fragment_reps_done).performClick();
        // Done on the first lap resets the field to the planned 10 for the second lap.
        assertEquals("10", reps.getText().toString());
        reps.setText("8");
        weight.setText("20");
        activity.findViewById(R.id.timed_workout_fragment_reps_done).performClick();
        // The second done ends the workout, and the completed screen's save button is pressed
        // next.
        idleFor(1);

        activity.findViewById(R.id.workout_completed_fragment_save).performClick();
        // Saving goes to the host asynchronously, so each round moves the clock one second until
        // the activity finishes.
        TestHost.idleUntil(() -> {
            idleFor(1);
            return activity.isFinishing();
        });
        // The saved workout is loaded back by the id returned in the result intent.
        Model saved = load(shadowOf(activity).getResultIntent().getStringExtra("id"));
        List<Model> order = saved.getModelList("workout_order");
        // Each run of the lap is saved as its own lap entry holding the one exercise, which gives
        // two laps after the plank and the rest.
        assertEquals("[exercise, rest, lap, lap]", types(order));
        assertEquals("Legs", order.get(2).getModel("data").getString("name"));
        assertEquals("[exercise]", types(order.get(2).getModel("data").getModelList("lap_order")));
        // Each lap keeps the reps and weight entered for it: 12 x 22.5, then 8 x 20.0.
        assertEquals("12 x 22.5, 8 x 20.0", done(order.get(2)) + ", " + done(order.get(3)));
    }

    @Test
    public void listModeMarksExercisesPerformedAndSavesThemAfterAFailedSave() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PerformWorkoutActivity.class)
                .putExtra("workout", load("111")).putExtra("list_mode", true);
        PerformWorkoutActivity activity = Robolectric.buildActivity(PerformWorkoutActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // List mode shows each run of the lap separately, numbered 1/2 and 2/2.
        assertTrue(texts(root).containsAll(List.of("Plank", "5 s", "Legs", "Lap 1/2", "Lap 2/2")));

        // the first lap's squats, done 12 times with 20 kg
        ExpandedRepsView squats = row(root, "Squats", ExpandedRepsView.class);
        assertEquals("10", squats.<EditText>findViewById(R.id.expanded_reps_view_reps).getText().toString());
        squats.<EditText>findViewById(R.id.expanded_reps_view_reps).setText("12");
        squats.<EditText>findViewById(R.id.expanded_reps_view_weight).setText("20");
        // Ticking the checkbox marks the exercise as performed with the entered reps and weight.
        squats.findViewById(R.id.expanded_view_checkbox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // a save that can't reach the server leaves the workout to go on with
        host.api.stop();
        // With the API stopped, save must fail with the connection-error toast, and the workout
        // can still be edited afterwards.
        activity.findViewById(R.id.reps_workout_fragment_save).performClick();
        TestHost.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.connection_error_title), ShadowToast.getTextOfLatestToast());
        // A fresh API replaces the stopped one, so the next save can reach a server.
        host.api = TestHost.startApi();
        // the second lap's, 8 times
        ExpandedRepsView again = row(root, "Squats", 1, ExpandedRepsView.class);
        again.<EditText>findViewById(R.id.expanded_reps_view_reps).setText("8");
        again.findViewById(R.id.expanded_view_checkbox).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.reps_workout_fragment_save).performClick();
        TestHost.idleUntil(activity::isFinishing);
        Model saved = load(shadowOf(activity).getResultIntent().getStringExtra("id"));
        List<Model> order = saved.getModelList("workout_order");
        assertEquals("[lap, lap]", types(order));
        // Plank was never ticked and is left out; the second lap had no weight entered, so it
        // saves 0.0.
        assertEquals("12 x 20.0, 8 x 0.0", done(order.get(0)) + ", " + done(order.get(1)));
        // the weight is offered again next time
        assertEquals("20", activity.getSharedPreferences(PerformWorkoutActivity.CACHED_WEIGHTS_STORAGE, Activity.MODE_PRIVATE)
                .getString(PerformWorkoutActivity.getKey("22", "12"), null));
    }

    /** The reps and weight of a saved lap's exercise. */
    private static String done(Model lap) {
        // Reads the first exercise of the lap's lap_order, since each saved lap here holds one.
        Model data = lap.getModel("data").getModelList("lap_order").get(0).getModel("data");
        return data.getInt("reps") + " x " + data.getFloat("weight");
    }

    /** Lets the seconds pass in steps of a tenth, as frames do on a device. */
    private static void idleFor(int seconds) {
        // Ten 100 ms steps per second, so 17 seconds takes 170 steps, which lets frames and timers
        // interleave.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Lists each order entry's type in order, as a string such as [lap, lap].
     */
    private static String types(List<Model> order) {
        List<String> types = new ArrayList<>();
        for (Model item : order) {
            types.add(item.getString("type"));
        }
        return types.toString();
    }

    /** The planned workout as the app loads it. */
    private static Model load(String id) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A separate manager, started and stopped here, so workouts can be loaded before any
        // activity exists.
        ShapeLinkManager manager = new ShapeLinkManager(app);
        manager.start(app);
        final List<Model> answer = new ArrayList<>();
        manager.execute(new GetWorkoutRequest(id), new ModelListener() {
            @Override
            public void onRequestSuccess(Model model) {
                answer.add(model);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Turns a failed load into an assertion error.
                throw new AssertionError(spiceException);
            }
        });
        TestHost.idleUntil(() -> !answer.isEmpty());
        // Stops the manager once the answer is in.
        manager.shouldStop();
        return answer.get(0);
    }

    /** The row of the given type that shows the text. */
    private static <T extends View> T row(View root, String text, Class<T> type) {
        return row(root, text, 0, type);
    }

    /** The row of the given type that shows the text, the index-th of those from the top. */
    private static <T extends View> T row(View root, String text, int index, Class<T> type) {
        // Takes the index-th TextView showing the text, in depth-first order, then climbs through
        // its parents until one has the wanted type; an index past the matches throws, and so does
        // a climb that never reaches that type.
        View view = find(root, text, new ArrayList<>()).get(index);
        while (!type.isInstance(view)) {
            view = (View) view.getParent();
        }
        return type.cast(view);
    }

    private static List<TextView> find(View view, String text, List<TextView> found) {
        // Matches on exact text, whether the view is visible or not.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
        return found;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden TextViews are skipped, but the children of a hidden group are still visited.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
