package com.ixraria.shapelink.ui.util;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import api.ApiServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestHost.startApi();
        TestHost.signIn("anna-token", "1", "anna");
        TestHost.registerService();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void importsShowWhatEachServiceBrought() throws Exception {
        ShapeLinkActivity activity = Robolectric.buildActivity(ShapeLinkActivity.class).setup().get();
        final boolean[] refreshed = {false};
        Utilities.triggerImports(activity, true, () -> refreshed[0] = true);
        TestHost.idleUntil(() -> refreshed[0] && !activity.getSupportFragmentManager().getFragments().isEmpty());

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertEquals("garmin: 3", ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
