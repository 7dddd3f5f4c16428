/*
 * Walks the onboarding ViewPager of FirstSetupActivity, and each test gets a fresh activity in
 * @Before that @After takes fully down. The tests fill fields and then move to another page, and
 * afterwards read back what the server saved through preferences, an HTTP read of the user's
 * preferences. The first test covers the code, details, picture, connections and done pages. The
 * second checks that after a rotation it is the restored page that saves. The third checks the
 * service rows on the connections page and that tapping one opens ConnectionEditActivity with that
 * connection.
 */
package com.ixraria.shapelink.ui.settings.onboarding;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.connections.ConnectionEditActivity;
import com.ixraria.shapelink.ui.util.AdjustImageActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import me.twiik.twiikapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstSetupActivityTest {

    @Rule
    public final TestHost host = new TestHost();

    private ActivityController<FirstSetupActivity> controller;
    private FirstSetupActivity activity;
    private ViewPager pager;

    @Before
    public void start() {
        // setup takes the activity through create, start and resume, so the pager and its first
        // pages are in place.
        controller = Robolectric.buildActivity(FirstSetupActivity.class).setup();
        activity = controller.get();
        pager = activity.findViewById(R.id.first_setup_activity_viewpager);
    }

    @After
    public void finish() {
        // Takes the activity through pause, stop and destroy, so each test starts from a new one.
        controller.pause().stop().destroy();
    }

    @Test
    public void walksThePagesSavingCodeDetailsAndPicture() throws Exception {
        activity.findViewById(R.id.onboarding_greeting_button).performClick();
        // The greeting button moves the pager to page 1.
        assertEquals(1, pager.getCurrentItem());
        activity.<EditText>findViewById(R.id.onboarding_code_edittext).setText("COACH42");
        // Moving off the code page after typing is what saves the code.
        pager.setCurrentItem(2, true);

        activity.findViewById(R.id.onboarding_details_edittext_birthdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Picker months are zero-based, so month 4 appears as 05 in the formatted field.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView birthDate = activity.findViewById(R.id.onboarding_details_edittext_birthdate);
        // Waits for the field to be filled before reading it.
        TestHost.idleUntil(() -> birthDate.length() > 0);
        assertEquals("1990-05-17", birthDate.getText().toString());
        activity.<EditText>findViewById(R.id.onboarding_details_edittext_length).setText("172");
        activity.findViewById(R.id.onboarding_details_radiobutton_female).performClick();
        // Leaving the details page saves birth date, length and gender.
        pager.setCurrentItem(3, true);

        // each page saves its own preferences, in any order
        TestHost.idleUntil(() -> {
            JSONObject saved = preferences();
            return saved.has("code") && saved.has("birth_date") && saved.has("gender") && saved.has("length");
        });
        JSONObject preferences = preferences();
        assertEquals("COACH42", preferences.getString("code"));
        assertEquals("1990-05-17", preferences.getString("birth_date"));
        // Length is stored as the string "172", not as a number.
        assertEquals("172", preferences.getString("length"));
        assertEquals("female", preferences.getString("gender"));

        activity.findViewById(R.id.onboarding_profile_picture_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri image = Uri.parse("content://media/picture/1");
        // receiveResult delivers the picked image to the activity as the result of the picker
        // intent; the activity then starts AdjustImageActivity with that uri.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        Intent adjust = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdjustImageActivity.class.getName(), adjust.getComponent().getClassName());
        assertEquals(image, adjust.getParcelableExtra("extra image uri"));

        pager.setCurrentItem(4, true);
        activity.findViewById(R.id.onboarding_connections_skip).performClick();
        // Skip moves straight to page 5, the done page.
        assertEquals(5, pager.getCurrentItem());
        activity.findViewById(R.id.onboarding_done_button).performClick();
        // The done button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageRestoredAtARotationIsTheOneThatSaves() throws Exception {
        pager.setCurrentItem(1, true);
        // After recreate the old instance is gone, so the activity and the pager are looked up
        // again.
        controller.recreate();
        activity = controller.get();
        activity.<EditText>findViewById(R.id.onboarding_code_edittext).setText("COACH7");
        activity.<ViewPager>findViewById(R.id.first_setup_activity_viewpager).setCurrentItem(2, true);
        // The code can only reach the server if the restored page, not the destroyed one, handles
        // the save.
        TestHost.idleUntil(() -> "COACH7".equals(preferences().optString("code")));
    }

    @Test
    public void connectionsShowWhatIsConnectedAndOpenOne() throws Exception {
        pager.setCurrentItem(4, true);
        ViewGroup imports = activity.findViewById(R.id.onboarding_connections_imports_container);
        // The rows arrive after loading, so the test waits for all ten import rows.
        TestHost.idleUntil(() -> imports.getChildCount() == 10);
        assertEquals(1, activity.<ViewGroup>findViewById(R.id.onboarding_connections_social_container).getChildCount());

        // The eighth import row must be shown as connected, and the tenth must offer Connect.
        ViewGroup garmin = (ViewGroup) imports.getChildAt(7);
        assertEquals("Garmin", garmin.<TextView>findViewById(R.id.onboarding_connections_service_title).getText().toString());
        Button button = garmin.findViewById(R.id.onboarding_connections_service_button);
        assertEquals("Connected", button.getText().toString());
        assertEquals("Connect", imports.getChildAt(9).<Button>findViewById(R.id.onboarding_connections_service_button).getText().toString());

        button.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectionEditActivity.class.getName(), started.getComponent().getClassName());
        // The connection travels as a Serializable Model extra; getBoolean defaults to false, so a
        // missing flag fails.
        Model connection = (Model) started.getSerializableExtra("connection");
        assertEquals("garmin", connection.getString("name"));
        assertTrue(connection.getBoolean("connected", false));
    }

    /**
     * Returns the nested preferences object of the user and wraps checked exceptions for use
     * inside lambdas.
     */
    private JSONObject preferences() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(host.api.getBaseUrl() + "users/me").openConnection();
            connection.setRequestProperty("Authorization", "Bearer anna-token");
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("user").getJSONObject("preferences");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
