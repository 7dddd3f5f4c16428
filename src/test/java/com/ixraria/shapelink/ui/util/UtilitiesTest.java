package com.ixraria.shapelink.ui.util;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Rule
    public final TestHost host = new TestHost();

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
