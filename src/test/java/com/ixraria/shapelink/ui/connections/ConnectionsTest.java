/*
 * Robolectric tests for the external-connection screens: ConnectionsFragment lists services,
 * ConnectionEditActivity edits one service passed as a "connection" Model extra, and
 * ConnectWebViewActivity shows a service's connect page in a WebView. Changes are checked against
 * the API rather than the UI: the me helper reloads the signed-in user with GetUserRequest and
 * reads its "preferences" and "external_connections". Tests that change the user wait for the
 * screen's own requests to end before asking, so the answer includes the change.
 */
package com.ixraria.shapelink.ui.connections;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.account.GetUserRequest;
import com.ixraria.shapelink.logic.service.ShapeLinkService;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.octo.android.robospice.persistence.exception.SpiceException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import me.twiik.twiikapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {

    @Rule
    public final TestHost host = new TestHost();

    /**
     * Builds the edit screen straight from an Intent shaped like the one the list starts, with a
     * Model holding the service name and its connected flag.
     */
    private static ConnectionEditActivity edit(String service, boolean connected) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectionEditActivity.class)
                .putExtra("connection", Model.of("name", service, "connected", connected));
        return Robolectric.buildActivity(ConnectionEditActivity.class, intent).setup().get();
    }

    /** The signed-in user as the API has it now. */
    private static Model me(ShapeLinkActivity activity) throws Exception {
        // One-element array so the listener can hand its result back; a failure becomes an
        // AssertionError rather than leaving the slot null.
        final Model[] user = new Model[1];
        activity.getShapeLinkManager().refresh(new GetUserRequest(null, null), new ModelListener() {
            // The response wraps the user under "user"; only that inner Model is returned.
            @Override public void onRequestSuccess(Model result) { user[0] = result.getModel("user"); }
            @Override public void onRequestFailure(SpiceException e) { throw new AssertionError(e); }
        });
        TestHost.idleUntil(() -> user[0] != null);
        return user[0];
    }

    @Test
    public void listsTheServicesAndOpensOne() throws Exception {
        ShapeLinkActivity activity = Robolectric.buildActivity(ShapeLinkActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its list can be found on the very next
        // line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ConnectionsFragment.newInstance()).commitNow();
        ListView list = activity.findViewById(R.id.listView);
        // The list's visibility is the sign that the services have been bound.
        TestHost.idleUntil(() -> list.getVisibility() == View.VISIBLE);

        // The 13 rows include section headers such as "Social" at position 0, so row positions are
        // not service indexes.
        assertEquals(13, list.getAdapter().getCount());
        assertEquals("Social", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // In this data row 10 is Garmin, connected for the signed-in user, while row 12 is a
        // service that is not connected.
        int garmin = 10;
        View row = list.getAdapter().getView(garmin, null, list);
        assertEquals("Connected", ((TextView) row.findViewById(R.id.connected)).getText().toString());
        assertEquals("Not connected", ((TextView) list.getAdapter().getView(12, null, list).findViewById(R.id.connected)).getText().toString());

        // A click on a service row starts the edit screen with that row's Model as the
        // "connection" extra.
        list.performItemClick(row, garmin, garmin);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectionEditActivity.class.getName(), started.getComponent().getClassName());
        Model connection = (Model) started.getSerializableExtra("connection");
        assertEquals("garmin", connection.getString("name"));
        assertTrue(connection.getBoolean("connected", false));
    }

    @Test
    public void aSwitchSavesItsPreference() throws Exception {
        ConnectionEditActivity activity = edit("garmin", true);
        Switch workouts = activity.findViewById(R.id.autosyncWorkouts);
        // the connection is loaded once and refreshed on resume: both answers have bound the switch before the click
        TestHost.idleUntil(() -> workouts.getVisibility() == View.VISIBLE
                && activity.getShapeLinkManager().getRequestToLaunchCount() == 0 && activity.getShapeLinkManager().getPendingRequestCount() == 0);
        // Before the click the switch shows the stored preference, which is on.
        assertTrue(workouts.isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.notConnected).getVisibility());

        // Turning the switch off saves it; the test waits until the dialog shown while saving has
        // closed.
        workouts.performClick();
        TestHost.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The default of true means a missing key fails the test; only a saved false passes.
        assertFalse(me(activity).getModel("preferences").getBoolean("garmin_autosync_workouts", true));
    }

    @Test
    public void polarShowsItsSwitches() throws Exception {
        // Signs in as another user, user "2", whose Polar connection is the one loaded here.
        TestHost.signIn("bo-token", "2", "bo");
        ConnectionEditActivity activity = edit("polar", true);
        Switch steps = activity.findViewById(R.id.autosyncSteps);
        TestHost.idleUntil(() -> steps.getVisibility() == View.VISIBLE);
        assertTrue(steps.isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.autosyncWorkouts).getVisibility());
    }

    @Test
    public void disconnectRemovesTheConnection() throws Exception {
        ConnectionEditActivity activity = edit("garmin", true);
        ((ViewGroup) activity.findViewById(R.id.twiik_title_bar_menu)).getChildAt(0).performClick();
        TestHost.idleUntil(activity::isFinishing);

        Model user = me(activity);
        // Disconnecting both drops the service from "external_connections" and stores false under
        // its name in "preferences"; the default true makes a missing key fail.
        assertNull(user.getModel("external_connections").getModel("garmin"));
        assertFalse(user.getModel("preferences").getBoolean("garmin", true));
    }

    @Test
    public void connectOpensTheServicesPageUntilItSaysOk() throws Exception {
        // The connect URL ends with the stored "webview_token" preference, as the expected URL
        // below shows.
        ShapeLinkService.getPreferences().edit().putString("webview_token", "anna-web").commit();
        ConnectionEditActivity activity = edit("polar", false);
        activity.findViewById(R.id.connect).performClick();
        // Pressing connect on a service that is not connected starts ConnectWebViewActivity.
        Intent started = shadowOf(activity).getNextStartedActivity();

        ConnectWebViewActivity web = Robolectric.buildActivity(ConnectWebViewActivity.class, started).setup().get();
        // The WebView is the view of the fragment in fragment_container.
        WebView webView = (WebView) web.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("https://www.connectsite.example/resources.php/sv/socialnetworks/polarconnect/user/anna-web", url);

        // Simulates the page moving on to a URL containing "/polar_auth_ok/"; that marker alone
        // makes the screen finish with RESULT_OK.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url + "/polar_auth_ok/", null);
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
    }
}
