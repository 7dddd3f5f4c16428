package com.ixraria.shapelink;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.ixraria.shapelink.logic.reactnativebridge.ApiUtils;
import com.ixraria.shapelink.logic.reactnativebridge.NavigationUtils;
import com.ixraria.shapelink.ui.ReactFragment;
import com.ixraria.shapelink.ui.TwiikMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import api.ApiServer;
import me.twiik.twiikapp.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric, its Android host, against the API stand-in, and
 * prints what the screen shows. Not run with the tests; see the README for its options.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwiikLauncher {

    @Test
    public void start() throws Exception {
        // No TestHost rule here. Nothing is signed in through the preferences; the token goes in
        // through the JavaScript module.
        ApiServer server = TestHost.startApi();
        TestHost.registerService();
        Application app = RuntimeEnvironment.getApplication();

        // The manifest's launcher activity; the JavaScript side signs in on the ApiUtils module the app registered
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, as a launch would.
        ActivityController<TwiikMainActivity> home = Robolectric.buildActivity(TwiikMainActivity.class, launch).setup();
        Activity main = home.get();
        ReactInstanceManager react = ReactFragment.getCurrentReactInstanceManager(app);
        // System property "token" picks the user, by default the seed user's token. The callback's
        // answer is ignored.
        react.getNativeModule(ApiUtils.class).putOauthTokens(System.getProperty("token", "anna-token"), null, 0, value -> { });
        idle();
        // At the first start the privacy policy shows over the home; the person accepts it, and the home is in front again
        home.pause();
        // follow reaches the policy screen that the home started.
        follow(main).findViewById(R.id.privacy_policy_accept).performClick();
        home.resume();
        idle();

        // What may open a screen: a push notification's path, the JavaScript side, or `am start` with string extras
        if (System.getProperty("path") != null) {
            // A copy of the launch intent with the notification's extras, opened as a second main
            // activity.
            Intent push = new Intent(launch).putExtra("from_notification", true).putExtra("path", System.getProperty("path"));
            main = Robolectric.buildActivity(TwiikMainActivity.class, push).setup().get();
        }
        if (System.getProperty("open") != null) {
            react.getNativeModule(NavigationUtils.class).open(System.getProperty("open"), System.getProperty("params"));
        }
        if (System.getProperty("json") != null) {
            react.getNativeModule(NavigationUtils.class).openComponentWithJson(System.getProperty("json"), System.getProperty("params"));
        }
        if (System.getProperty("activity") != null) {
            Intent intent = new Intent(app, Class.forName(System.getProperty("activity")));
            // Extras are name=value pairs split by commas, so values cannot hold a comma.
            // "planned=true,id=7" gives a boolean and the string "7". Entries without "=" are
            // skipped.
            for (String extra : System.getProperty("extras", "").split(",")) {
                String[] pair = extra.split("=", 2);
                if (pair.length == 2) {
                    // Only "true" and "false" become booleans; numbers stay strings.
                    if (pair[1].equals("true") || pair[1].equals("false")) {
                        intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
                    } else {
                        intent.putExtra(pair[0], pair[1]);
                    }
                }
            }
            // Started from main, so that follow finds it among main's started activities.
            main.startActivity(intent);
        }
        idle();
        Activity activity = follow(main);

        // Pairs are id=text and fill fields before any click. An empty property gives one empty
        // entry, which has no "=" and is skipped.
        for (String typed : System.getProperty("type", "").split(",")) {
            String[] pair = typed.split("=", 2);
            if (pair.length == 2) {
                ((TextView) find(activity, pair[0])).setText(pair[1]);
            }
        }
        // Clicks run in the order given, each on the screen the previous one left in front.
        for (String click : System.getProperty("click", "").split(",")) {
            if (!click.isEmpty()) {
                find(activity, click).performClick();
                idle();
                activity = follow(activity);
            }
        }
        if (System.getProperty("then") != null) {
            react.getNativeModule(NavigationUtils.class).open(System.getProperty("then"), null);
            idle();
            activity = follow(activity);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // Only the latest dialog is printed, and only while it still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }

        // Sized from the laid-out decor view. Under the NATIVE graphics mode, draw() paints real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and "target" must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Also drops the static offline store.
        TestHost.stop(server);
    }

    /** Starts, as Android would, the activity that this one started last, and so on from there. */
    private static Activity follow(Activity activity) throws Exception {
        Intent started = null;
        // Drains the queue of started intents; only the last one is followed and earlier ones are
        // dropped.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            started = next;
        }
        if (started == null) {
            return activity;
        }
        Activity next = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        idle();
        // Recurses until an activity has started nothing more.
        return follow(next);
    }

    /** The view of that id name ("android:id/button1" names a framework id) in the dialog that shows, else in the activity. */
    private static View find(Activity activity, String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog sits above the activity, so its views are looked up first.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id(name)) : null;
        return view != null ? view : activity.findViewById(id(name));
    }

    private static int id(String name) {
        // A bare name resolves among the app's ids. A "package:" prefix, as in
        // "android:id/button1", overrides the package.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "me.twiik.twiikapp");
    }

    /** Runs the main looper until the requests, which run on the service's threads, have answered. */
    private static void idle() throws InterruptedException {
        // This always waits the full two seconds, because nothing signals that the answers have
        // come.
        long end = System.currentTimeMillis() + 2000;
        TestHost.idleUntil(() -> System.currentTimeMillis() > end);
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
