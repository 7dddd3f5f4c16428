/*
 * Robolectric tests for StepTroughWizardActivity, which walks a strength workout one exercise page
 * at a time in a ViewPager and, after the last exercise, saves the workout and finishes with its
 * id. The workout reaches the activity through BackgroundData under BACKGROUND_DATA_WORKOUT rather
 * than through the Intent, so each test puts it there before building the activity. The api helper
 * calls host.api directly as Anna to create workouts and to check what was saved. page finds an
 * exercise's page by its name text rather than by child index.
 */
package com.ixraria.shapelink.ui.diary;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.model.ModelConverter;
import com.ixraria.shapelink.ui.diary.edit.workout.BackgroundData;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import me.twiik.twiikapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StepTroughWizardActivityTest {

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void walksThePlannedStrengthWorkoutAndLogsItPerformed() throws Exception {
        // A planned workout with two rep-based exercises, Squat for 10 reps then Push-up for 12;
        // workout_order refers to exercises by exercise_id.
        JSONObject planned = api("POST", "diary/notations", new JSONObject("{notation_type: 'workout', planned: true, type: 'strength',"
                + " title: 'Legs and arms', date: '2020-02-06', strength_exercises: [{id: '1', name: 'Squat'}, {id: '2', name: 'Push-up'}],"
                + " workout_order: [{type: 'exercise', data: {exercise_id: '1', execution_type: 'reps', reps: 10, weight: 0}},"
                + " {type: 'exercise', data: {exercise_id: '2', execution_type: 'reps', reps: 12, weight: 0}}]}"));
        // ModelConverter.fromJson turns the API answer, including its new id, into the Model the
        // wizard reads.
        BackgroundData.put(BackgroundData.BACKGROUND_DATA_WORKOUT, ModelConverter.fromJson(planned));
        StepTroughWizardActivity activity = Robolectric.buildActivity(StepTroughWizardActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        TextView number = activity.findViewById(R.id.exerciseNumberText);
        // The header counts from 1 over the entries of workout_order.
        assertEquals("Exercise 1 of 2", number.getText().toString());

        // For a reps exercise the start button moves the pager straight to the next page.
        page(pager, "Squat").findViewById(R.id.startExerciseBtn).performClick();
        TestHost.idleUntil(() -> pager.getCurrentItem() == 1);
        assertEquals("Exercise 2 of 2", number.getText().toString());
        assertEquals("12 reps", ((TextView) page(pager, "Push-up").findViewById(R.id.repsText)).getText().toString());
        page(pager, "Push-up").findViewById(R.id.startExerciseBtn).performClick();
        // Starting the last exercise ends the wizard: it saves the workout and finishes.
        TestHost.idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result Intent carries the saved workout's "id", used to fetch it from the API.
        String performedId = shadowOf(activity).getResultIntent().getStringExtra("id");
        JSONObject performed = api("GET", "v2_workout/workout/" + performedId, null);
        assertEquals("performed", performed.getString("status"));
        assertEquals("Legs and arms", performed.getString("title"));
        // A raw connection is used here because the api helper reads getInputStream, which throws
        // on a 404.
        HttpURLConnection plannedAgain = (HttpURLConnection) new URL(host.api.getBaseUrl() + "v2_workout/workout/" + planned.getString("id")).openConnection();
        plannedAgain.setRequestProperty("Authorization", "Bearer anna-token");
        // Logging the planned workout as performed removes the planned one, so its old id is now
        // not found.
        assertEquals(404, plannedAgain.getResponseCode());

        // "Edit step by step" on the done workout saves it in place: the day keeps one workout
        ShapeLinkActivity diary = Robolectric.buildActivity(ShapeLinkActivity.class).setup().get();
        // editNotation with true is the "Edit step by step" path, here for the performed workout
        // with an added comment.
        diary.editNotation(ModelConverter.fromJson(performed.put("comment", "Heavier next time")), true);
        StepTroughWizardActivity edit = Robolectric.buildActivity(StepTroughWizardActivity.class,
                shadowOf(diary).getNextStartedActivity()).setup().get();
        ViewPager editPager = edit.findViewById(R.id.viewPager);
        page(editPager, "Squat").findViewById(R.id.startExerciseBtn).performClick();
        TestHost.idleUntil(() -> editPager.getCurrentItem() == 1);
        page(editPager, "Push-up").findViewById(R.id.startExerciseBtn).performClick();
        TestHost.idleUntil(edit::isFinishing);
        // Getting the same id back shows the workout was updated in place, not copied.
        assertEquals(performedId, shadowOf(edit).getResultIntent().getStringExtra("id"));
        JSONArray day = api("GET", "diary/getDay/2020-02-06", null).getJSONArray("diarynotations");
        // The day holds exactly one notation, and it carries the new comment.
        assertEquals(1, day.length());
        assertEquals("Heavier next time", day.getJSONObject(0).getString("comment"));
    }

    @Test
    public void aTimedExercisePausedAndRestartedWithinASecondCountsDownOnce() throws Exception {
        // A single timed exercise of 30 seconds, so the timer text is what the test reads.
        BackgroundData.put(BackgroundData.BACKGROUND_DATA_WORKOUT, ModelConverter.fromJson(new JSONObject("{title: 'Plank',"
                + " strength_exercises: [{id: '1', name: 'Plank'}], workout_order: [{type: 'exercise',"
                + " data: {exercise_id: '1', execution_type: 'time', duration: 30}}]}")));
        StepTroughWizardActivity activity = Robolectric.buildActivity(StepTroughWizardActivity.class).setup().get();
        View start = page(activity.findViewById(R.id.viewPager), "Plank").findViewById(R.id.startExerciseBtn);
        // Three quick clicks start, pause and restart the timer without any time passing between
        // them.
        start.performClick();
        start.performClick();
        start.performClick();
        for (int second = 0; second < 3; second++) {
            // Advancing the main looper one second at a time lets each timer tick run.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // ticks at 1, 2 and 3 s show 30, 29 and 28 seconds left
        assertEquals("00:28", ((TextView) activity.findViewById(R.id.timerText)).getText().toString());
    }

    @Test
    public void aWorkoutWithoutExercisesClosesTheWizard() throws Exception {
        // An empty workout_order leaves the wizard no exercise to show.
        BackgroundData.put(BackgroundData.BACKGROUND_DATA_WORKOUT, ModelConverter.fromJson(new JSONObject(
                "{title: 'Empty', strength_exercises: [], workout_order: []}")));
        // The wizard already finishes during setup, before any click.
        assertTrue(Robolectric.buildActivity(StepTroughWizardActivity.class).setup().get().isFinishing());
    }

    /**
     * Fails with an AssertionError naming the exercise when no page shows that name.
     */
    private static View page(ViewPager pager, String exerciseName) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (exerciseName.equals(((TextView) page.findViewById(R.id.exerciseNameText)).getText().toString())) {
                return page;
            }
        }
        throw new AssertionError("no page of " + exerciseName);
    }

    /**
     * Sends an optional JSON body as Anna and returns the parsed answer; getInputStream throws on
     * error statuses, so only success answers are returned.
     */
    private JSONObject api(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(host.api.getBaseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer anna-token");
        if (body != null) {
            // setDoOutput is needed before writing a body; GET calls pass null, so they send none.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
