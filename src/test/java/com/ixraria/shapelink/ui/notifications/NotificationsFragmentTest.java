package com.ixraria.shapelink.ui.notifications;

import android.content.Intent;
import android.widget.ListView;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.notifications.GetNumberOfUnreadNotificationsRequest;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.octo.android.robospice.persistence.exception.SpiceException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import static com.ixraria.shapelink.ui.messaging.ConversationActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsFragmentTest {
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void aTapMarksTheNotificationReadAndOpensItsPathAsAPushDoes() throws Exception {
        ShapeLinkActivity host = Robolectric.buildActivity(ShapeLinkActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, NotificationsFragment.newInstance()).commitNow();
        ListView list = host.findViewById(android.R.id.list);
        TestHost.idleUntil(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("bo pepped your workout", "bo commented on your workout", "bo joined January 100 km"), texts(list));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals("com.ixraria.shapelink.ui.TwiikMainActivity", started.getComponent().getClassName());
        assertEquals(true, started.getBooleanExtra("from_notification", false));
        assertEquals("/workout/102", started.getStringExtra("path"));
        assertEquals("401", started.getStringExtra("notification_id"));

        List<Model> unread = new ArrayList<>();
        host.getShapeLinkManager().refresh(new GetNumberOfUnreadNotificationsRequest(), new ModelListener() {
            @Override
            public void onRequestSuccess(Model model) {
                unread.add(model);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
            }
        });
        TestHost.idleUntil(() -> !unread.isEmpty());
        assertEquals(1, (int) unread.get(0).getInt("new_notifications_count"));
    }
}
