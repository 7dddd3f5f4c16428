/*
 * Checks which workout editor ShapeLinkActivity.editNotation starts, going by the workout's type.
 * A cardiogym workout opens CardioGymEditWorkoutActivity with the id as an extra. Strength and
 * standard workouts open StrengthEditActivity and AddWorkoutActivity, and leave the notation
 * itself in BackgroundData under the workout key. Started intents are read from the activity's
 * shadow, so no editor runs.
 */
package com.ixraria.shapelink.ui.diary.edit;

import android.content.Intent;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.diary.addworkout.AddWorkoutActivity;
import com.ixraria.shapelink.ui.diary.edit.workout.BackgroundData;
import com.ixraria.shapelink.ui.diary.edit.workout.cardiogym.CardioGymEditWorkoutActivity;
import com.ixraria.shapelink.ui.diary.edit.workout.strength.StrengthEditActivity;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

// The workout editors that editNotation opens besides the step-through wizard (DiaryEditsTest).
@RunWith(RobolectricTestRunner.class)
public class EditWorkoutDispatchTest {

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void editNotationOpensTheWorkoutsEditorByItsType() {
        ShapeLinkActivity activity = Robolectric.buildActivity(ShapeLinkActivity.class).setup().get();

        Model cardio = Model.of("notation_type", "workout", "id", "111", "type", "cardiogym");
        // The cardio gym editor receives only the id, not the Model.
        activity.editNotation(cardio, false);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardioGymEditWorkoutActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("111", started.getStringExtra("id"));

        Model strength = Model.of("notation_type", "workout", "id", "108", "type", "strength");
        // With false, a strength workout goes straight to the strength editor.
        activity.editNotation(strength, false);
        assertEquals(StrengthEditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertSame(strength, BackgroundData.get(BackgroundData.BACKGROUND_DATA_WORKOUT));

        Model run = Model.of("notation_type", "workout", "id", "102", "type", "standard");
        // A standard workout reaches AddWorkoutActivity with true as the second argument.
        activity.editNotation(run, true);
        assertEquals(AddWorkoutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertSame(run, BackgroundData.get(BackgroundData.BACKGROUND_DATA_WORKOUT));
    }
}
