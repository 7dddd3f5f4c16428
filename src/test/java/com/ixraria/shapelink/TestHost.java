package com.ixraria.shapelink;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.notifications.GetNumberOfUnreadNotificationsRequest;
import com.ixraria.shapelink.logic.service.OfflineDataManager;
import com.ixraria.shapelink.logic.service.ShapeLinkManager;
import com.ixraria.shapelink.logic.service.ShapeLinkService;
import com.ixraria.shapelink.ui.ReactFragment;
import com.octo.android.robospice.persistence.exception.SpiceException;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import api.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for code that calls the API: the stand-in server as the API, a signed-in
 * seed user, ShapeLinkService registered for binding, and a main looper that runs until answers came.
 * As a rule, it does the first three for Anna before each test, with the app's React Native
 * instance (whose modules the native screens tell of what happened), and stops the server after it.
 */
public class TestHost extends ExternalResource {

    /**
     * Set by before(); the static helpers can be used without it.
     */
    public ApiServer api;

    @Override
    protected void before() throws Exception {
        api = startApi();
        // Written straight into the service's preferences, as a finished sign-in would leave them.
        signIn("anna-token", "1", "anna");
        registerService();
        // Created up front, so the native screens have React modules to report to.
        ReactFragment.getCurrentReactInstanceManager(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        stop(api);
    }

    public static ApiServer startApi() throws Exception {
        ApiServer api = new ApiServer(0);
        // Set before any request, so that the app's API calls go to this server.
        System.setProperty("api_base_url", api.getBaseUrl());
        return api;
    }

    public static void signIn(String token, String userId, String username) {
        ShapeLinkService.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("token", token).putString("user_id", userId).putString("username", username).commit();
    }

    public static void registerService() {
        Application app = RuntimeEnvironment.getApplication();
        // Binding to ShapeLinkService then yields this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ShapeLinkService.class),
                Robolectric.setupService(ShapeLinkService.class).onBind(null));
    }

    /** Stops the server, and the offline store that would keep this test's Application. */
    public static void stop(ApiServer api) {
        // The store is static and would outlive the test; dropping it lets the next test start its
        // own.
        if (OfflineDataManager.instance != null) {
            OfflineDataManager.instance.stop();
            OfflineDataManager.instance = null;
        }
        api.stop();
    }

    /** The signed-in user's number of unread notifications, as the server counts them now. */
    public static int unreadNotifications(ShapeLinkManager manager) throws InterruptedException {
        final List<Model> answers = new ArrayList<>();
        manager.refresh(new GetNumberOfUnreadNotificationsRequest(), new ModelListener() {
            @Override
            public void onRequestSuccess(Model model) {
                answers.add(model);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
            }
        });
        // Only a success fills answers; a failure leaves it empty until idleUntil gives up.
        idleUntil(() -> !answers.isEmpty());
        return answers.get(0).getInt("new_notifications_count");
    }

    /** Runs the main looper until done; fails after ten seconds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of at least 10 ms make about ten seconds, or longer if idling itself takes
        // time.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 1000) {
                throw new AssertionError("no answer within ten seconds");
            }
            // Answers posted to the main thread run only while the looper idles here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
