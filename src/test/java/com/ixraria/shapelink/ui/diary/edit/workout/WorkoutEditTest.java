/*
 * Exercises the workout editors against the TestHost API. open() starts a screen and waits for its
 * progress view to vanish. The test then edits views by id, clickSave presses the first title-bar
 * item, and load() reads the result back through the app's own ShapeLinkManager. The tests cover
 * adding a workout, saving a strength workout taken from BackgroundData, adding a cardio gym
 * activity through its child screen, screens recreated before loading, and the save prompt on
 * back.
 */
package com.ixraria.shapelink.ui.diary.edit.workout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.diary.GetDayRequest;
import com.ixraria.shapelink.logic.request.diary.GetWorkoutRequest;
import com.ixraria.shapelink.ui.diary.addworkout.AddWorkoutActivity;
import com.ixraria.shapelink.ui.diary.edit.workout.cardiogym.CardioGymEditActivityActivity;
import com.ixraria.shapelink.ui.diary.edit.workout.cardiogym.CardioGymEditWorkoutActivity;
import com.ixraria.shapelink.ui.diary.edit.workout.strength.StrengthEditActivity;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import me.twiik.twiikapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkoutEditTest {

    @Rule
    public final TestHost host = new TestHost();

    /** Starts the screen and waits until it has loaded what it edits. */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        // The screen class is set on the intent here, so callers pass bare intents that carry only
        // their extras.
        T activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        // The progress view turning GONE is taken as loading done; every screen opened this way
        // must have that view.
        TestHost.idleUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        return activity;
    }

    private static void clickSave(Activity activity) {
        ((ViewGroup) activity.findViewById(R.id.twiik_title_bar_menu)).getChildAt(0).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** What the API answers now. */
    private static Model load(ShapeLinkActivity activity, SpiceRequest<Model> request) throws Exception {
        // The array carries the answer out of the listener; a failed request throws an
        // AssertionError from it, and idleUntil loops until a success arrives.
        final Model[] answer = new Model[1];
        activity.getShapeLinkManager().refresh(request, new ModelListener() {
            @Override public void onRequestSuccess(Model result) { answer[0] = result; }
            @Override public void onRequestFailure(SpiceException e) { throw new AssertionError(e); }
        });
        TestHost.idleUntil(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void addsAWorkoutOnTheDayGivenOnceItHasATime() throws Exception {
        AddWorkoutActivity activity = open(AddWorkoutActivity.class, new Intent().putExtra("date", "2020-01-09"));
        Spinner picker = activity.findViewById(R.id.inputActivity);
        // The activity picker is expected to offer three entries, taken from the API's data.
        assertEquals(3, picker.getAdapter().getCount()); // the standard activities, Running too, which Anna has done
        // Position 1 is expected to be Cycling, with activity id 3.
        picker.setSelection(1);
        type(activity, R.id.inputTitle, "Evening ride");

        clickSave(activity);
        // Without a duration, save stops at a toast and the screen stays open.
        assertEquals(activity.getString(R.string.You_need_to_enter_time_to_be_able_to_save), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        type(activity, R.id.inputDuration, "45");
        clickSave(activity);
        TestHost.idleUntil(activity::isFinishing);

        Model saved = load(activity, new GetDayRequest("2020-01-09")).getModelList("diarynotations").get(0);
        assertEquals("Evening ride", saved.getString("title"));
        assertEquals("Cycling", saved.getString("activity"));
        assertEquals("3", saved.getString("activity_id"));
        // The 45 minutes typed are stored as 2700 seconds (45 × 60).
        assertEquals(Integer.valueOf(2700), saved.getInt("duration"));
    }

    @Test
    public void savesAnEditedStrengthWorkoutAndListsItsExercises() throws Exception {
        // One exercise of 10 reps at 60; its exercise_id 7 matches the Squat entry in
        // strength_exercises, so the list row reads Squat: 10 x 60 kg.
        Model data = Model.of("exercise_id", "7", "execution_type", "reps", "reps", 10, "weight", 60);
        BackgroundData.put(BackgroundData.BACKGROUND_DATA_WORKOUT, Model.of("id", "108", "notation_type", "workout",
                "type", "strength", "title", "Gym", "activity", "Strength training", "activity_id", 4, "duration", 3000,
                "date", "2020-01-04", "strength_exercises", Arrays.asList(Model.of("id", "7", "name", "Squat")),
                "workout_order", Arrays.asList(Model.of("type", "exercise", "data", data))));
        // The workout is read from BackgroundData, not the intent; stepping true is expected to
        // open the pager on page 1.
        StrengthEditActivity activity = open(StrengthEditActivity.class, new Intent().putExtra("stepping", true));

        assertEquals(1, activity.<ViewPager>findViewById(R.id.pager).getCurrentItem());
        assertEquals("Strength training", activity.<TextView>findViewById(R.id.text).getText().toString());
        // Fragment 1 is taken as the exercise list, and its view as a ListView.
        ListView exercises = (ListView) activity.getSupportFragmentManager().getFragments().get(1).getView();
        assertEquals("Squat: 10 x 60 kg", exercises.getAdapter().getItem(0));

        type(activity, R.id.inputTitle, "Leg day");
        clickSave(activity);
        TestHost.idleUntil(activity::isFinishing);

        Model saved = load(activity, new GetWorkoutRequest("108"));
        assertEquals("Leg day", saved.getString("title"));
        // The untouched duration stays 3000 after the title change is saved.
        assertEquals(Integer.valueOf(3000), saved.getInt("duration"));
        assertEquals("Squat", saved.getModelList("strength_exercises").get(0).getString("name"));
    }

    @Test
    public void addsAnActivityToACardioGymWorkout() throws Exception {
        Model workout = Model.of("date", "2020-01-10", "title", "Cardio", "type", "cardiogym", "activity", "Cardio gym", "activity_id", 1);
        CardioGymEditWorkoutActivity list = open(CardioGymEditWorkoutActivity.class, new Intent().putExtra("model", workout));

        list.findViewById(R.id.addActivity).performClick();
        // The add button starts the child screen for a result; Robolectric does not run it, so the
        // test opens that intent itself.
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        CardioGymEditActivityActivity edit = open(CardioGymEditActivityActivity.class, started);
        Spinner picker = edit.findViewById(R.id.inputActivity);
        picker.setSelection(1);
        type(edit, R.id.inputDuration, "20");
        clickSave(edit);
        // The child finishes at once, with no wait, and returns RESULT_OK.
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // Delivering the result, even with null data, is enough for the list to show the new
        // Running row.
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);
        ListView rows = list.findViewById(R.id.activityListView);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Running", ((TextView) row.findViewById(R.id.text)).getText().toString());
        assertEquals("20", ((TextView) row.findViewById(R.id.time)).getText().toString());

        clickSave(list);
        TestHost.idleUntil(list::isFinishing);
        List<Model> activities = load(list, new GetDayRequest("2020-01-10")).getModelList("diarynotations").get(0).getModelList("cardiogym_activities");
        assertEquals(1, activities.size());
        assertEquals("Running", activities.get(0).getString("activity"));
        // The 20 minutes are saved as 1200 seconds, and the saved activity carries no new key.
        assertEquals(Integer.valueOf(1200), activities.get(0).getInt("duration"));
        assertNull(activities.get(0).get("new"));
    }

    @Test
    public void aWorkoutRecreatedBeforeItLoadedLoadsThen() throws Exception {
        Model workout = Model.of("date", "2020-01-11", "title", "Cardio", "type", "cardiogym", "activity", "Cardio gym", "activity_id", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardioGymEditWorkoutActivity.class).putExtra("model", workout);
        // what it shows loads once the screen starts
        ActivityController<CardioGymEditWorkoutActivity> controller = Robolectric.buildActivity(CardioGymEditWorkoutActivity.class, intent).create();
        // recreate() straight after create() replaces the screen before its load began; the later
        // lifecycle steps must still load it.
        CardioGymEditWorkoutActivity list = controller.recreate().start().postCreate(null).resume().visible().get();
        TestHost.idleUntil(() -> list.findViewById(R.id.progress).getVisibility() == View.GONE);
        // A new cardio gym workout has no activities, so an empty list after progress hides shows
        // the load ended.
        assertEquals(0, list.<ListView>findViewById(R.id.activityListView).getAdapter().getCount());

        Intent add = new Intent(RuntimeEnvironment.getApplication(), AddWorkoutActivity.class).putExtra("date", "2020-01-11");
        // The same recreate-before-load order for AddWorkoutActivity must still fill its picker
        // with three entries.
        AddWorkoutActivity edit = Robolectric.buildActivity(AddWorkoutActivity.class, add).create().recreate().start().postCreate(null).resume().visible().get();
        TestHost.idleUntil(() -> edit.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(3, edit.<Spinner>findViewById(R.id.inputActivity).getAdapter().getCount());
    }

    @Test
    public void asksToSaveBeforeClosingOnlyWhenTheWorkoutChanged() throws Exception {
        ShapeLinkActivity hostActivity = Robolectric.buildActivity(ShapeLinkActivity.class).setup().get();
        // Workout 102 is loaded from the API and put in BackgroundData, where AddWorkoutActivity,
        // opened with an empty intent, finds it.
        BackgroundData.put(BackgroundData.BACKGROUND_DATA_WORKOUT, load(hostActivity, new GetWorkoutRequest("102")));

        AddWorkoutActivity unchanged = open(AddWorkoutActivity.class, new Intent());
        // Nothing was changed, so back finishes at once and no dialog is shown.
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AddWorkoutActivity changed = open(AddWorkoutActivity.class, new Intent());
        type(changed, R.id.inputTitle, "Long run");
        changed.onBackPressed();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(changed.getString(R.string.Do_you_want_to_save_before_you_close), shadowOf(question).getMessage().toString());
        // Answering yes saves the change and then finishes the screen.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(changed::isFinishing);
        Model saved = load(hostActivity, new GetWorkoutRequest("102"));
        assertEquals("Long run", saved.getString("title"));
        assertEquals("Running", saved.getString("activity")); // the picker kept the workout's activity
    }
}
