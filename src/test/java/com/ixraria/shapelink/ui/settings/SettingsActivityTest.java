/*
 * Drives the PreferenceFragment that SettingsActivity loads from the API server. An edited
 * preference must update its summary at once and reach the server after a delay, and the
 * connections row must open PlaceHolderActivity. A change made after a pause and resume must still
 * be saved, and a log-out question must not survive a rotation. me reads the current user back
 * over HTTP, and position finds a preference's row in the root adapter so onItemClick can simulate
 * a tap.
 */
package com.ixraria.shapelink.ui.settings;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.ui.PlaceHolderActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import me.twiik.twiikapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void showsTheUsersSettingsSavesAChangeAndOpensConnections() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // This is the framework fragment manager, not the support one; the settings fragment lives
        // there.
        final PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        // The preference screen stays null until the user's data has loaded.
        TestHost.idleUntil(() -> settings.getPreferenceScreen() != null);
        assertEquals("Anna", settings.findPreference("firstname").getSummary());
        assertEquals("anna@example.com", settings.findPreference("email").getSummary());

        // Writing the shared preferences directly must update the summary right away, as the
        // assertion after commit shows.
        settings.getPreferenceScreen().getSharedPreferences().edit().putString("goal_steps", "12000").commit();
        assertEquals("12000", settings.findPreference("goal_steps").getSummary());
        // Advances the main looper five seconds, so that saving work posted with a delay runs
        // before the server is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The opt calls avoid exceptions while the server does not yet hold the value.
        TestHost.idleUntil(() -> "12000".equals(me().optJSONObject("preferences").optString("goal_steps")));
        assertEquals("12000", me().getJSONObject("preferences").getString("goal_steps"));

        // The parent and view are null; only the position is used to pick the preference.
        settings.getPreferenceScreen().onItemClick(null, null, position(settings, "connections"), 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaceHolderActivity.class.getName(), started.getComponent().getClassName());
        // The title travels as a resource id, and 0 means the extra is missing.
        assertEquals(R.string.Connections, started.getIntExtra("title", 0));
    }

    @Test
    public void aChangeAfterComingBackIsSavedAndTheLogOutQuestionGoesAtARotation() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceFragment settings = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(R.id.fragment_container);
        TestHost.idleUntil(() -> settings.getPreferenceScreen() != null);
        // back from the image picker
        controller.pause().resume();
        settings.getPreferenceScreen().getSharedPreferences().edit().putString("goal_steps", "9000").commit();
        assertEquals("9000", settings.findPreference("goal_steps").getSummary());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestHost.idleUntil(() -> "9000".equals(me().optJSONObject("preferences").optString("goal_steps")));

        // no one would hear the restored question's answer (the rotated settings close, as they find no manager yet)
        settings.getPreferenceScreen().onItemClick(null, null, position(settings, "log_out"), 0);
        // recreate rebuilds the activity as a rotation does; idling then runs any pending fragment
        // work before the lookup.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("SimpleQuestionDialog"));
    }

    private static int position(PreferenceFragment settings, String key) {
        // There is no upper bound: a key not in the adapter runs past its end until getItem
        // throws.
        for (int i = 0; ; i++) {
            if (settings.getPreferenceScreen().getRootAdapter().getItem(i) == settings.findPreference(key)) {
                return i;
            }
        }
    }

    /**
     * Checked exceptions are wrapped, so that me can be called inside idleUntil lambdas.
     */
    private JSONObject me() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(host.api.getBaseUrl() + "users/me").openConnection();
            connection.setRequestProperty("Authorization", "Bearer anna-token");
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("user");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
