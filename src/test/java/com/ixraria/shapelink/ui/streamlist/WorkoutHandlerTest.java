/*
 * Checks two things about a workout's details screen when a lap repeats some exercises. The
 * exercise summary must name each exercise once, in order. Tapping an exercise placed after the
 * repeated lap must start a screen with that exercise's own video id. The workout is put in
 * BackgroundData before the activity starts, and the intent carries only the notation type.
 */
package com.ixraria.shapelink.ui.streamlist;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.model.ModelConverter;
import com.ixraria.shapelink.logic.model.S;
import com.ixraria.shapelink.ui.diary.NotationDetailsActivity;
import com.ixraria.shapelink.ui.diary.edit.workout.BackgroundData;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.twiik.twiikapp.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkoutHandlerTest {

    @Rule
    public final TestHost host = new TestHost();

    private static String exercise(int id) {
        // Builds one order entry for the given exercise id, always ten reps; the id is quoted,
        // like the ids in strength_exercises.
        return "{type: 'exercise', data: {exercise_id: '" + id + "', execution_type: 'reps', reps: 10}}";
    }

    @Test
    public void anExerciseAfterARepeatedLapOpensItsOwnVideo() throws Exception {
        // The order is a lap of exercises 1 and 2 run twice, followed by exercise 3, so Plank sits
        // after the repeated lap while the summary still lists each exercise once.
        BackgroundData.put(BackgroundData.BACKGROUND_DATA_WORKOUT, ModelConverter.fromJson(new JSONObject("{notation_type: 'workout', type: 'strength', duration: 600,"
                + " strength_exercises: [{id: '1', name: 'Squat', video: {id: 'v1'}}, {id: '2', name: 'Push-up', video: {id: 'v2'}}, {id: '3', name: 'Plank', video: {id: 'v3'}}],"
                + " workout_order: [{type: 'lap', data: {iterations: 2, lap_order: [" + exercise(1) + ", " + exercise(2) + "]}}, " + exercise(3) + "]}")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotationDetailsActivity.class).putExtra(S.Notation.notation_type, "workout");
        NotationDetailsActivity activity = Robolectric.buildActivity(NotationDetailsActivity.class, intent).setup().get();
        TestHost.idleUntil(() -> activity.findViewById(R.id.strength_exercises_with_summary_text) != null);
        assertEquals("Squat, Push-up, Plank", ((TextView) activity.findViewById(R.id.strength_exercises_with_summary_text)).getText().toString());

        // Tapping the summary expands the per-exercise list; its last child is the exercise after
        // the lap, which the test checks is Plank before tapping it.
        activity.findViewById(R.id.strength_exercises_with_summary_text).performClick();
        ViewGroup exercises = activity.findViewById(R.id.strength_exercises_with_summary_layout);
        assertEquals(View.VISIBLE, exercises.getVisibility());
        View plank = exercises.getChildAt(exercises.getChildCount() - 1);
        assertEquals("Plank", ((TextView) plank.findViewById(R.id.exerciseName)).getText().toString());
        plank.findViewById(R.id.exerciseItem).performClick();
        // The started intent must carry v3, Plank's own video, and not a video from the lap before
        // it.
        assertEquals("v3", shadowOf(activity).getNextStartedActivity().getStringExtra("video_id"));
    }
}
