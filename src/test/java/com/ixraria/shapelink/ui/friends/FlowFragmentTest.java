/*
 * Hosts FlowFragment inside a plain ShapeLinkActivity and waits until the planned, latest and
 * coaches sections have all loaded. It then checks the greeting, the titles of the first three
 * latest rows and a weight value. Finally it checks that the show-more button starts
 * ActivitiesEndlessActivity in planned mode. title reads one row's title by position, while texts,
 * shared from ConversationActivityTest, collects every visible text under a view.
 */
package com.ixraria.shapelink.ui.friends;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import me.twiik.twiikapp.R;

import static com.ixraria.shapelink.ui.messaging.ConversationActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlowFragmentTest {
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void showsTheGreetingTheLatestAndThePlannedActivities() throws Exception {
        ShapeLinkActivity activity = Robolectric.buildActivity(ShapeLinkActivity.class).setup().get();
        // commitNow attaches the fragment at once, so the findViewById calls just below can find
        // its containers.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, FlowFragment.newInstance()).commitNow();
        View planned = activity.findViewById(R.id.flow_fragment_planned_activities_container);
        View latest = activity.findViewById(R.id.flow_fragment_latest_activities_container);
        View coaches = activity.findViewById(R.id.flow_fragment_layout_coaches);
        // One wait covers three sections that fill independently, so no assertion below can race
        // any of them.
        TestHost.idleUntil(() -> texts(planned).containsAll(Arrays.asList("Full body", "Intervals")) && texts(latest).size() > 0 && texts(coaches).contains("Carl"));

        assertTrue(((TextView) activity.findViewById(R.id.flow_fragment_textview_greeting)).getText().toString().contains("anna"));
        // Order is checked: these are the title views of child rows 0, 1 and 2 of the latest
        // container.
        assertEquals(Arrays.asList("Gym", "Posted an image", "Weight"), Arrays.asList(title(latest, 0), title(latest, 1), title(latest, 2)));
        assertTrue(texts(latest).toString(), texts(latest).contains("71.5 kg"));

        activity.findViewById(R.id.flow_fragment_button_show_more_planned_activities).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitiesEndlessActivity.class.getName(), started.getComponent().getClassName());
        // The default of false makes a missing extra fail the check as well.
        assertTrue(started.getBooleanExtra("extra planned activities", false));
    }

    /**
     * Treats each direct child of the container as a row holding flow_activity_title; a row index
     * past the child count gives null and fails.
     */
    private static String title(View container, int row) {
        return ((TextView) ((ViewGroup) container).getChildAt(row).findViewById(R.id.flow_activity_title)).getText().toString();
    }
}
