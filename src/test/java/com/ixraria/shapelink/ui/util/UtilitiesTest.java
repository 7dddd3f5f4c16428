/*
 * Covers two app-wide behaviours. Starting the main screen with a signed-in user shows a dialog
 * over the home screen that summarises what each service imported. An image loaded to fit the
 * screen reaches its view even after a garbage collection.
 */
package com.ixraria.shapelink.ui.util;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.ui.TwiikMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import me.twiik.twiikapp.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void aStartWithAUserSignedInShowsWhatEachServiceBrought() throws Exception {
        TwiikMainActivity activity = Robolectric.buildActivity(TwiikMainActivity.class).setup().get();
        // Two fragments means the home screen plus the dialog added after it.
        TestHost.idleUntil(() -> activity.getSupportFragmentManager().getFragments().size() == 2);

        // after the home screen, the import dialog
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(1);
        // The message names each service together with its count; only one service is present
        // here.
        assertEquals("garmin: 3", ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void anImageFittedToTheScreenComesThoughTheLoaderHoldsItsTargetWeakly() throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        Utilities.instance().loadAndFitScreen(RuntimeEnvironment.getApplication(), "android.resource://me.twiik.twiikapp/" + R.drawable.goal, view);
        // A collection right after the request checks that the image still arrives, while only the
        // test's local keeps the view strongly reachable.
        System.gc();
        // the loader hands its results on in batches, after a while on the looper's clock
        TestHost.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return view.getDrawable() != null;
        });
    }
}
