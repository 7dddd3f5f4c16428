/*
 * Drives the diary's notation editors end to end under Robolectric. Each test opens an editor by
 * intent or through ShapeLinkActivity.editNotation, fills its views by id and presses save. It
 * then waits with TestHost.idleUntil for the dialog to close or the screen to finish, and reads
 * the day back from the API over HTTP with day() to check the stored JSON. Other tests stop the
 * API to check the error toasts, recreate screens before and after their content loads, and check
 * which editor editNotation picks for each notation type.
 */
package com.ixraria.shapelink.ui.diary.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.diary.StepTroughWizardActivity;
import com.ixraria.shapelink.ui.diary.edit.workout.BackgroundData;
import com.ixraria.shapelink.ui.diary.edit.workout.strength.StrengthEditActivity;
import com.ixraria.shapelink.ui.diary.mood.SelectMoodPopup;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import me.twiik.twiikapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiaryEditsTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own host; its api
     * gives the base URL day() reads from and can be stopped to make requests fail.
     */
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void aWeightSavedInTheValueDialogReachesTheServer() throws Exception {
        // Going through openValueDialog means editNotation must give a weight notation the value
        // dialog; the date passed is the day the saved weight must appear on.
        AlertDialog dialog = openValueDialog(Model.of("notation_type", "weight", "date", "2020-02-01"));
        ((EditText) dialog.findViewById(R.id.inputNumber)).setText("72.5");
        ((EditText) dialog.findViewById(R.id.inputComment)).setText("after run");
        // Saving runs in the background; the test takes the dialog closing as the end of the save,
        // so it reads the day only after that.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> !dialog.isShowing());

        // Index 0 assumes the new weight is the day's first notation.
        JSONObject weight = day("2020-02-01").getJSONObject(0);
        assertEquals("weight", weight.getString("notation_type"));
        assertEquals(72.5, weight.getDouble("value"), 1e-6);
        assertEquals("after run", weight.getString("description"));
    }

    @Test
    public void anInjuryEndsItsNumberOfDaysAfterItsStart() throws Exception {
        // An injury uses the same value dialog, with the number field read as a count of days.
        AlertDialog dialog = openValueDialog(Model.of("notation_type", "injury", "date", "2020-02-10"));
        ((EditText) dialog.findViewById(R.id.inputNumber)).setText("3");
        ((Spinner) dialog.findViewById(R.id.inputType)).setSelection(2);
        // Spinner position 2 is expected to be stored as type sick.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> !dialog.isShowing());

        // The end date counts the start day itself: 3 days from 2020-02-10 are the 10th, 11th and
        // 12th, so the injury shows on 2020-02-12 and the 13th stays empty.
        JSONObject injury = day("2020-02-12").getJSONObject(0);
        assertEquals("2020-02-10", injury.getString("start_date"));
        assertEquals("2020-02-12", injury.getString("end_date"));
        assertEquals(3, injury.getInt("days"));
        assertEquals("sick", injury.getString("type"));
        assertEquals(0, day("2020-02-13").length());
    }

    @Test
    public void aMeasureEnteredIsSaved() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeasureEditActivity.class).putExtra("date", "2020-02-03");
        MeasureEditActivity activity = Robolectric.buildActivity(MeasureEditActivity.class, intent).setup().get();
        ViewGroup rows = activity.findViewById(R.id.container);
        // The measure rows are built only once loading finishes, so the test waits until the
        // container holds three of them.
        TestHost.idleUntil(() -> rows.getChildCount() == 3);
        // nothing entered yet: the measures with a recent value show (Waist, Hips)
        assertEquals(1, ((Spinner) activity.findViewById(R.id.selectSpinner)).getSelectedItemPosition());
        // Clicking the first row's recent value copies its last value into the field, which the
        // assertions below expect to be 80 for Waist.
        rows.getChildAt(0).findViewById(R.id.recent).performClick();
        ((TextView) rows.getChildAt(0).findViewById(R.id.inputComment)).setText("same as last time");
        ((ViewGroup) activity.findViewById(R.id.twiik_title_bar_menu)).getChildAt(0).performClick();
        // The screen finishing is taken as the sign the save went through; a failed save keeps it
        // open, as a later test shows.
        TestHost.idleUntil(activity::isFinishing);

        JSONObject measure = day("2020-02-03").getJSONObject(0);
        assertEquals("measure", measure.getString("notation_type"));
        JSONArray measures = measure.getJSONArray("measures");
        // Only the first row got input, so only one measure is saved and the blank rows are left
        // out.
        assertEquals(1, measures.length());
        assertEquals("Waist", measures.getJSONObject(0).getString("measure"));
        assertEquals(80, measures.getJSONObject(0).getDouble("value"), 1e-6);
        assertEquals("same as last time", measures.getJSONObject(0).getString("comment"));
    }

    @Test
    public void theMeasureScreenRecreatedBeforeAndAfterItLoadedStillSaves() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeasureEditActivity.class).putExtra("date", "2020-02-07");
        // recreated before its content loaded (the content loads once the screen starts)
        ActivityController<MeasureEditActivity> controller = Robolectric.buildActivity(MeasureEditActivity.class, intent).create();
        // recreate() on a controller that has only been created replaces the activity before its
        // load began; the remaining lifecycle steps must start the load on the new instance.
        controller.recreate().start().postCreate(null).resume().visible();
        // controller.get() is called inside the lambda because recreate swaps the instance it
        // returns.
        TestHost.idleUntil(() -> controller.get().<ViewGroup>findViewById(R.id.container).getChildCount() == 3);
        // and after: its Save is still there
        MeasureEditActivity activity = controller.recreate().get();
        ViewGroup rows = activity.findViewById(R.id.container);
        // The recreated instance must rebuild its three rows on its own before the test can type
        // into them.
        TestHost.idleUntil(() -> rows.getChildCount() == 3);
        ((TextView) rows.getChildAt(0).findViewById(R.id.inputValue)).setText("81");
        ((ViewGroup) activity.findViewById(R.id.twiik_title_bar_menu)).getChildAt(0).performClick();
        TestHost.idleUntil(activity::isFinishing);
        // The 81 typed into the first row's value field is what the server holds for the first
        // measure.
        assertEquals(81, day("2020-02-07").getJSONObject(0).getJSONArray("measures").getJSONObject(0).getDouble("value"), 1e-6);
    }

    @Test
    public void theMeasureScreenTellsOfAFailedSave() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeasureEditActivity.class).putExtra("date", "2020-02-08");
        MeasureEditActivity activity = Robolectric.buildActivity(MeasureEditActivity.class, intent).setup().get();
        ViewGroup rows = activity.findViewById(R.id.container);
        TestHost.idleUntil(() -> rows.getChildCount() == 3);
        // Stopping the API only after the rows loaded makes just the save fail.
        host.api.stop();
        ((TextView) rows.getChildAt(0).findViewById(R.id.inputValue)).setText("81");
        ((ViewGroup) activity.findViewById(R.id.twiik_title_bar_menu)).getChildAt(0).performClick();
        // The wait ends on the connection error toast, since the screen does not finish here.
        TestHost.idleUntil(() -> activity.getString(R.string.connection_error_title).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing()); // what was entered stays, to be saved again
    }

    @Test
    public void theMeasureScreenTellsOfAFailedLoad() throws Exception {
        // Stopped before the screen is built, so its load fails; the screen is then expected to
        // show the connection error toast and finish itself.
        host.api.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeasureEditActivity.class).putExtra("date", "2020-02-08");
        MeasureEditActivity activity = Robolectric.buildActivity(MeasureEditActivity.class, intent).setup().get();
        TestHost.idleUntil(activity::isFinishing);
        assertEquals(activity.getString(R.string.connection_error_title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aValueDialogRecreatedWithoutItsNotationCloses() throws Exception {
        // The value dialog is added as a fragment tagged with the notation type, which is how the
        // test finds it.
        ActivityController<ShapeLinkActivity> controller = Robolectric.buildActivity(ShapeLinkActivity.class).setup();
        controller.get().editNotation(Model.of("notation_type", "weight", "date", "2020-02-01"), false);
        TestHost.idleUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag("weight") != null);
        // After recreation the restored fragment lacks the notation handed to editNotation, and
        // the test expects it to remove itself.
        controller.recreate();
        TestHost.idleUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag("weight") == null);
    }

    @Test
    public void aPickedFileThatIsNoImageIsNotSaved() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decodes as a device does
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageNotationEditActivity.class).putExtra("date", "2020-02-09");
        ImageNotationEditActivity activity = Robolectric.buildActivity(ImageNotationEditActivity.class, intent).setup().get();
        activity.findViewById(R.id.pickImage).performClick();
        // A text file stands as the picked image; with invalid image data refused, decoding it
        // fails and save must warn instead of storing it.
        File file = File.createTempFile("picked", ".txt");
        Files.write(file.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        // receiveResult answers the picker intent the click started, delivering the file's URI as
        // the picked data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ((ViewGroup) activity.findViewById(R.id.twiik_title_bar_menu)).getChildAt(0).performClick();
        // The toast is checked right after the click with no wait, so the refusal happens before
        // any request.
        assertEquals(activity.getString(R.string.Pick_an_image), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPickedImageIsSavedWithItsDescription() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageNotationEditActivity.class).putExtra("date", "2020-02-04");
        ImageNotationEditActivity activity = Robolectric.buildActivity(ImageNotationEditActivity.class, intent).setup().get();
        activity.findViewById(R.id.pickImage).performClick();
        // The pick button starts an ACTION_GET_CONTENT chooser; no picker runs under Robolectric,
        // so the test answers it itself.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 4x2 PNG, so this time the decode succeeds.
            Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri picked = Uri.fromFile(file);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        ((EditText) activity.findViewById(R.id.inputDescription)).setText("Top of the hill");
        ((ViewGroup) activity.findViewById(R.id.twiik_title_bar_menu)).getChildAt(0).performClick();
        TestHost.idleUntil(activity::isFinishing);

        JSONObject image = day("2020-02-04").getJSONObject(0);
        assertEquals("image", image.getString("notation_type"));
        assertEquals("Top of the hill", image.getString("description"));
        // the picture itself is on the server, as a JPEG under the address saved
        String url = image.getJSONArray("images").getJSONObject(0).getString("large_url");
        // The URL is passed as the assertion message, so a failure shows what was saved.
        assertTrue(url, url.startsWith(host.api.getBaseUrl() + "images/"));
        try (InputStream in = new URL(url).openStream()) {
            byte[] jpeg = in.readAllBytes();
            // A JPEG starts with the bytes 0xFF 0xD8; masking each with 0xFF undoes Java's signed
            // bytes, so 0xFF << 8 | 0xD8 gives 0xFFD8. This shows the picked PNG was re-encoded
            // before upload.
            assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        }
    }

    @Test
    public void aMoodChosenIsSavedAsTodaysFeeling() throws Exception {
        ShapeLinkActivity activity = Robolectric.buildActivity(ShapeLinkActivity.class).setup().get();
        // A one-element array lets the lambda set a flag, which a local boolean would not allow.
        boolean[] dismissed = new boolean[1];
        SelectMoodPopup.show(activity, dialog -> dismissed[0] = true);
        // List item 7 is expected to save as value "7" with feeling Good.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
        TestHost.idleUntil(() -> dismissed[0]);

        // The mood is stored on the current date, so the day to read is built from the clock.
        JSONObject feeling = day(new DateTime().toString("yyyy-MM-dd")).getJSONObject(0);
        assertEquals("feeling", feeling.getString("notation_type"));
        assertEquals("7", feeling.getString("value"));
        assertEquals("Good", feeling.getString("feeling"));
    }

    @Test
    public void editNotationOpensTheEditorOfTheNotationsType() throws Exception {
        ShapeLinkActivity activity = Robolectric.buildActivity(ShapeLinkActivity.class).setup().get();
        // Each value type must get a ValueNotationEditDialog tagged with its type name; the loop
        // waits for each one before opening the next.
        for (String type : new String[] {"weight", "steps", "pulse", "feeling", "injury"}) {
            activity.editNotation(Model.of("notation_type", type, "date", "2020-02-05"), false);
            TestHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(type) instanceof ValueNotationEditDialog);
        }

        // Measures open MeasureEditActivity with only the notation id as an extra.
        activity.editNotation(Model.of("notation_type", "measure", "id", "105", "date", "2020-01-01"), false);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MeasureEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("105", started.getStringExtra("id"));

        Model image = Model.of("notation_type", "image", "id", "104", "date", "2020-01-03");
        activity.editNotation(image, false);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageNotationEditActivity.class.getName(), started.getComponent().getClassName());
        // Images get the whole Model as a serializable extra, equal to the one passed.
        assertEquals(image, started.getSerializableExtra("notation"));

        // step by step: the wizard for a strength workout with exercises, the strength editor for one without (seed 108)
        Model strength = Model.of("notation_type", "workout", "id", "111", "type", "strength",
                "workout_order", List.of(Model.of("type", "exercise", "data", Model.of("exercise_id", "21"))));
        // With the second argument true, a strength workout whose workout_order holds an exercise
        // opens the step-through wizard.
        activity.editNotation(strength, true);
        assertEquals(StepTroughWizardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // assertSame proves the very Model passed is left in BackgroundData under the workout key.
        assertSame(strength, BackgroundData.get(BackgroundData.BACKGROUND_DATA_WORKOUT));
        // The same call with an empty workout_order opens the strength editor instead of the
        // wizard.
        activity.editNotation(Model.of("notation_type", "workout", "id", "108", "type", "strength", "workout_order", List.of()), true);
        assertEquals(StrengthEditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a fresh ShapeLinkActivity, asks it to edit the notation and waits for the fragment
     * tagged with its type. It then returns that fragment's AlertDialog, so callers fill its views
     * by id.
     */
    private static AlertDialog openValueDialog(Model notation) throws Exception {
        ShapeLinkActivity activity = Robolectric.buildActivity(ShapeLinkActivity.class).setup().get();
        activity.editNotation(notation, false);
        TestHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(notation.getString("notation_type")) != null);
        return (AlertDialog) ((ValueNotationEditDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(notation.getString("notation_type"))).getDialog();
    }

    /** The signed-in user's notations of a day, as the server has them. */
    private JSONArray day(String date) throws Exception {
        // Reads the day straight from the API, not through the app, using a fixed bearer token.
        HttpURLConnection connection = (HttpURLConnection) new URL(host.api.getBaseUrl() + "diary/getDay/" + date).openConnection();
        connection.setRequestProperty("Authorization", "Bearer anna-token");
        try (InputStream in = connection.getInputStream()) {
            // getInputStream throws on an error status, so a failing lookup fails the test.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("diarynotations");
        }
    }
}
