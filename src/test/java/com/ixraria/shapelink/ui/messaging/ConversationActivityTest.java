package com.ixraria.shapelink.ui.messaging;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.friends.CoachMessageUtils;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import me.twiik.twiikapp.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void inboxOpensTheConversationWhichShowsAndSendsMessages() throws Exception {
        ActivityController<ShapeLinkActivity> controller = Robolectric.buildActivity(ShapeLinkActivity.class).setup();
        ShapeLinkActivity inboxActivity = controller.get();
        inboxActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ConversationListFragment.newInstance()).commitNow();
        ListView inbox = inboxActivity.findViewById(android.R.id.list);
        TestHost.idleUntil(() -> inbox.getAdapter().getCount() == 2 && inbox.getChildCount() == 2);
        assertEquals("Bo Lind", texts(inbox.getChildAt(1)).get(0));
        assertEquals(View.VISIBLE, inbox.getChildAt(1).findViewById(R.id.unread).getVisibility());

        inbox.performItemClick(inbox.getChildAt(1), 1, 1);
        Intent started = shadowOf(inboxActivity).getNextStartedActivity();
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, started).setup().get();
        assertEquals("Bo Lind", ((TextView) activity.findViewById(R.id.twiik_title_bar_title)).getText().toString());
        ListView messages = activity.findViewById(R.id.listView);
        TestHost.idleUntil(() -> texts(messages).contains("See you there!"));
        List<Model> shown = new ArrayList<>();
        for (int i = messages.getHeaderViewsCount(); i < messages.getCount(); i++) {
            shown.add((Model) messages.getItemAtPosition(i));
        }
        assertEquals(3, shown.size());
        assertEquals(0, CoachMessageUtils.countUnread(shown, activity, 2));

        ((TextView) activity.findViewById(R.id.newMessage)).setText("Hello Bo");
        activity.findViewById(R.id.sendMessageButton).performClick();
        TestHost.idleUntil(() -> texts(messages).contains("Hello Bo"));

        // back in the inbox, it shows the conversation read, with its last message
        controller.pause().resume();
        TestHost.idleUntil(() -> texts(inbox).indexOf("Hello Bo") == 1);
        assertEquals(View.GONE, inbox.getChildAt(0).findViewById(R.id.unread).getVisibility());
    }

    /** The texts of the visible text views under view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
