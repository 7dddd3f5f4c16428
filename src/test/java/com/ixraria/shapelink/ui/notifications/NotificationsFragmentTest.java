package com.ixraria.shapelink.ui.notifications;

import android.content.Intent;
import android.widget.ListView;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;


import static com.ixraria.shapelink.ui.messaging.ConversationActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsFragmentTest {
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void aTapMarksTheNotificationReadAndOpensItsPathAsAPushDoes() throws Exception {
        ShapeLinkActivity activity = Robolectric.buildActivity(ShapeLinkActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, NotificationsFragment.newInstance()).commitNow();
        ListView list = activity.findViewById(android.R.id.list);
        // Three rows are expected, one per notification.
        TestHost.idleUntil(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("bo pepped your workout", "bo commented on your workout", "bo joined January 100 km"), texts(list));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Compared by class name only. The tap must start the same activity a push would, with the
        // extras below.
        assertEquals("com.ixraria.shapelink.ui.TwiikMainActivity", started.getComponent().getClassName());
        assertEquals(true, started.getBooleanExtra("from_notification", false));
        assertEquals("/workout/102", started.getStringExtra("path"));
        assertEquals("401", started.getStringExtra("notification_id"));

        // One unread notification left means the tapped one was marked read.
        assertEquals(1, TestHost.unreadNotifications(activity.getShapeLinkManager()));
    }
}
