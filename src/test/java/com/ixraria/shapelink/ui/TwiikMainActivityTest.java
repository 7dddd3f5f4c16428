package com.ixraria.shapelink.ui;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.facebook.react.ReactRootView;
import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.reactnativebridge.ApiUtils;
import com.ixraria.shapelink.logic.reactnativebridge.LogUtils;
import com.ixraria.shapelink.logic.reactnativebridge.NavigationUtils;
import com.ixraria.shapelink.ui.diary.NotationDetailsActivity;
import com.ixraria.shapelink.ui.friends.FlowFragment;
import com.ixraria.shapelink.ui.util.PrivacyPolicyPopupActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.HashMap;
import java.util.List;


import me.twiik.twiikapp.R;

import static com.ixraria.shapelink.ui.messaging.ConversationActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TwiikMainActivityTest {
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void anUpdateStartClearsTheCacheAndTheJavaScriptSideSignsInAfterALogOutAndOpensTheFlow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The update start must delete this cached file under api-data. Its absence is what the
        // test waits for.
        File cachedUser = new File(app.getCacheDir(), "api-data/ModelPersister_Model_users_me");
        // createNewFile throws IOException when the parent directory is missing, so the
        // directories are made first.
        cachedUser.getParentFile().mkdirs();
        cachedUser.createNewFile();
        TwiikMainActivity activity = Robolectric.buildActivity(TwiikMainActivity.class).setup().get();
        // Polls rather than asserts, because the deletion need not have happened when setup()
        // returns.
        TestHost.idleUntil(() -> !cachedUser.exists());
        TestHost.idleUntil(() -> activity.findViewById(R.id.activity_main_content) instanceof android.view.ViewGroup
                && ((android.view.ViewGroup) activity.findViewById(R.id.activity_main_content)).getChildAt(0) instanceof ReactRootView);
        ReactRootView home = (ReactRootView) ((android.view.ViewGroup) activity.findViewById(R.id.activity_main_content)).getChildAt(0);
        assertEquals("Home", home.getAppProperties().getString("startComponent"));
        // The privacy popup is the first activity the main screen starts.
        assertEquals(PrivacyPolicyPopupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Anna, signed in before the start, logs out; Bo signs in for three hours, logs out, and Carl signs in
        TestHost.idleUntil(() -> "Anna".equals(firstname(app)));
        // This is the same bridge module the JavaScript side calls, taken from the current React
        // instance.
        ApiUtils apiUtils = ReactFragment.getCurrentReactInstanceManager(app).getNativeModule(ApiUtils.class);
        // Each logout comes before the next tokens are stored, so the stored first name has to
        // switch users rather than linger.
        activity.getShapeLinkManager().logoutAndGotoLogin();
        // The expiry is an absolute time in milliseconds: now + 3 * 3600 * 1000 = now +
        // 10,800,000, three hours ahead.
        apiUtils.putOauthTokens("bo-token", "bo-refresh", System.currentTimeMillis() + 3 * 3600 * 1000, value -> { });
        TestHost.idleUntil(() -> "Bo".equals(firstname(app)));
        activity.getShapeLinkManager().logoutAndGotoLogin();
        apiUtils.putOauthTokens("carl-token", "carl-refresh", 0, value -> { });
        TestHost.idleUntil(() -> "Carl".equals(firstname(app)));

        // Opens the flow from the native side, the way a JavaScript call would.
        ReactFragment.getCurrentReactInstanceManager(app).getNativeModule(NavigationUtils.class).open(NavigationUtils.FLOW, null);
        TestHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_content) instanceof FlowFragment);
        // the flow has shown its coaches before the person goes back
        TestHost.idleUntil(() -> activity.findViewById(R.id.flow_fragment_layout_coaches) != null
                && texts(activity.findViewById(R.id.flow_fragment_layout_coaches)).contains("Carl"));
        // Back must take the flow fragment off the main content.
        activity.onBackPressed();
        TestHost.idleUntil(() -> !(activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_content) instanceof FlowFragment));
    }

    @Test
    public void theJavaScriptSideTracksAnEventWithNumberAndBooleanProperties() {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("minutes", 30.0);
        properties.put("pepped", true);
        // trackEvent takes a supplier of the property map. The last log line under the "Twiik" tag
        // shows what it wrote.
        ReactFragment.getCurrentReactInstanceManager(RuntimeEnvironment.getApplication()).getNativeModule(LogUtils.class)
                .trackEvent("workout_saved", () -> properties);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Twiik");
        // The expected text fixes an order for the two keys, so adding keys can change the whole
        // string.
        assertEquals("event workout_saved Bundle[{pepped=true, minutes=30.0}]", logs.get(logs.size() - 1).msg);
    }

    /**
     * Reads the first name stored in the default shared preferences. Returns null until one is
     * stored.
     */
    private static String firstname(Application app) {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("firstname", null);
    }

    @Test
    public void aPushNotificationsPathOpensItsScreenAndMarksItRead() throws Exception {
        // These are the extras a push notification carries. Path "/workout/102" must open the
        // notation details with id "102".
        Intent push = new Intent(RuntimeEnvironment.getApplication(), TwiikMainActivity.class)
                .putExtra("from_notification", true).putExtra("path", "/workout/102").putExtra("notification_id", "401");
        TwiikMainActivity activity = Robolectric.buildActivity(TwiikMainActivity.class, push).setup().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        // Other screens, such as the privacy popup, may be started first, so they are skipped. If
        // none matches, started ends up null and the next line throws.
        while (started != null && !NotationDetailsActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("102", started.getStringExtra("id"));

        // marked read by a request of its own, which may answer after others
        TestHost.idleUntil(() -> {
            // The condition cannot throw the checked InterruptedException, so it is rethrown as a
            // test failure.
            try {
                return TestHost.unreadNotifications(activity.getShapeLinkManager()) == 1;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }
}
