/*
 * Tests the messaging screens against the API server. The inbox opens a conversation that shows
 * and sends messages, and the inbox then reflects the sent message and the read state. A
 * new-message notice that arrives while an older page loads is still shown. A failed send puts the
 * text back, and a failed load does not stop a later reload. The tests signal a notice by writing
 * notification_message into the "api" shared preferences, and they seed messages as any user
 * through post. texts is public and is reused by the other UI tests.
 */
package com.ixraria.shapelink.ui.messaging;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
        // The controller is kept so the inbox can be paused and resumed after the conversation has
        // been used.
        ActivityController<ShapeLinkActivity> controller = Robolectric.buildActivity(ShapeLinkActivity.class).setup();
        ShapeLinkActivity inboxActivity = controller.get();
        inboxActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ConversationListFragment.newInstance()).commitNow();
        ListView inbox = inboxActivity.findViewById(android.R.id.list);
        // Both the adapter count and the child views are awaited, since rows are inspected right
        // after.
        TestHost.idleUntil(() -> inbox.getAdapter().getCount() == 2 && inbox.getChildCount() == 2);
        assertEquals("Bo Lind", texts(inbox.getChildAt(1)).get(0));
        assertEquals(View.VISIBLE, inbox.getChildAt(1).findViewById(R.id.unread).getVisibility());

        inbox.performItemClick(inbox.getChildAt(1), 1, 1);
        Intent started = shadowOf(inboxActivity).getNextStartedActivity();
        // Builds the conversation from the exact intent the inbox fired, so its extras carry over.
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, started).setup().get();
        assertEquals("Bo Lind", ((TextView) activity.findViewById(R.id.twiik_title_bar_title)).getText().toString());
        ListView messages = activity.findViewById(R.id.listView);
        TestHost.idleUntil(() -> texts(messages).contains("See you there!"));
        List<Model> shown = new ArrayList<>();
        // Starts past the header rows, because getItemAtPosition counts headers in its positions.
        for (int i = messages.getHeaderViewsCount(); i < messages.getCount(); i++) {
            shown.add((Model) messages.getItemAtPosition(i));
        }
        assertEquals(3, shown.size());
        // Having opened the conversation, none of the three messages count as unread for argument
        // 2.
        assertEquals(0, CoachMessageUtils.countUnread(shown, activity, 2));

        ((TextView) activity.findViewById(R.id.newMessage)).setText("Hello Bo");
        activity.findViewById(R.id.sendMessageButton).performClick();
        TestHost.idleUntil(() -> texts(messages).contains("Hello Bo"));

        // back in the inbox, it shows the conversation read, with its last message
        controller.pause().resume();
        // texts flattens all rows in order, so index 1 means the new message is the second text of
        // the top row, right after its name, meaning the conversation moved to the top.
        TestHost.idleUntil(() -> texts(inbox).indexOf("Hello Bo") == 1);
        assertEquals(View.GONE, inbox.getChildAt(0).findViewById(R.id.unread).getVisibility());
    }

    @Test
    public void aNotificationWhileAnOlderPageLoadsReloadsAfterIt() throws Exception {
        // 19 extra messages make the conversation longer than one page, so the first load ends
        // with 21 positions and an older page remains.
        for (int i = 0; i < 19; i++) {
            post("anna-token", 2, "Note " + i);
        }
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, conversation(2)).setup().get();
        ListView messages = activity.findViewById(R.id.listView);
        TestHost.idleUntil(() -> messages.getCount() == 21);
        messages.setSelection(0);
        TestHost.idleUntil(() -> messages.getFirstVisiblePosition() == 0);
        // scrolled to the top: the older page loads, and meanwhile Bo's new message is told of
        shadowOf(messages).getOnScrollListener().onScrollStateChanged(messages, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        post("bo-token", 1, "Are you coming?");
        // commit writes the notice at once, while the older page is still loading.
        activity.getSharedPreferences("api", 0).edit().putLong("notification_message", 1).commit();
        // Checks the loaded models through shown rather than the visible texts, since the new
        // message may be off screen.
        TestHost.idleUntil(() -> shown(messages).contains("Are you coming?"));
    }

    @Test
    public void aFailedSendGivesTheMessageBackAndAFailedLoadStopsNoLaterOne() throws Exception {
        ActivityController<ConversationActivity> bo = Robolectric.buildActivity(ConversationActivity.class, conversation(2)).setup();
        ListView messages = bo.get().findViewById(R.id.listView);
        TestHost.idleUntil(() -> messages.getCount() == 3);
        // With the server stopped, every request below fails.
        host.api.stop();
        TextView newMessage = bo.get().findViewById(R.id.newMessage);
        newMessage.setText("Hello Bo");
        bo.get().findViewById(R.id.sendMessageButton).performClick();
        // The toast count adds up across the whole test: 1 after the failed send, 2 after the
        // failed load, 3 after the failed reload.
        TestHost.idleUntil(() -> ShadowToast.shownToastCount() == 1);
        // The failed send leaves the typed text in the field.
        assertEquals("Hello Bo", newMessage.getText().toString());

        // Carl's conversation fails to load; a notification loads it again (and that fails too)
        bo.pause();
        Robolectric.buildActivity(ConversationActivity.class, conversation(3)).setup();
        TestHost.idleUntil(() -> ShadowToast.shownToastCount() == 2);
        // The preferences are looked up by name, so writing through the paused activity's context
        // triggers the reload in the new one, and that reload fails too.
        bo.get().getSharedPreferences("api", 0).edit().putLong("notification_message", 1).commit();
        TestHost.idleUntil(() -> ShadowToast.shownToastCount() == 3);
    }

    private static List<String> shown(ListView messages) {
        List<String> shown = new ArrayList<>();
        // Skips the header rows in the same way as the first test and collects each item's
        // "message" string.
        for (int i = messages.getHeaderViewsCount(); i < messages.getCount(); i++) {
            shown.add(((Model) messages.getItemAtPosition(i)).getString("message"));
        }
        return shown;
    }

    private static Intent conversation(int userId) {
        return new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class).putExtra("userId", userId);
    }

    /** Sends a message as the token's user, to the user with the id. */
    private void post(String token, int to, String message) throws Exception {
        // setDoOutput turns the request into a POST once the body is written; the body is built by
        // concatenation, so tests pass only plain message text.
        HttpURLConnection connection = (HttpURLConnection) new URL(host.api.getBaseUrl() + "messages/" + to).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setDoOutput(true);
        connection.getOutputStream().write(("{\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
    }

    /** The texts of the visible text views under view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible or gone view adds nothing, and neither does its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Subclasses such as Button and EditText count as TextView; the walk is depth-first, so
        // texts come in layout order.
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
