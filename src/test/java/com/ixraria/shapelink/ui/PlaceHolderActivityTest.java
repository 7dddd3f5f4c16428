/*
 * Robolectric tests for PlaceHolderActivity, which is started through its static start helper with
 * a title string resource and either a user Model or a boolean, and which hosts a fragment in
 * R.id.fragment_container chosen from those arguments. Each test launches a bare Activity as the
 * caller and lets PlaceHolderActivity.start record an Intent on it. The real screen is then built
 * from that recorded Intent by startedPlaceHolder. Assertions cover the title bar text, the hosted
 * fragment's type, the back button, and text the fragment shows once its data has arrived.
 */
package com.ixraria.shapelink.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.messaging.ConversationFragment;
import com.ixraria.shapelink.ui.messaging.ConversationListFragment;
import com.ixraria.shapelink.ui.profiles.ProfileFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.twiik.twiikapp.R;

import static com.ixraria.shapelink.ui.messaging.ConversationActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaceHolderActivityTest {

    @Rule
    public final TestHost host = new TestHost();
    /**
     * Plain caller activity; the tests only use its shadow's record of started Intents.
     */
    private Activity from;

    @Before
    public void setUp() throws Exception {
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void theMessageTitleWithAUserShowsTheirConversation() throws Exception {
        // A Model whose "value" is "2" names a user, so the screen opens the conversation with
        // that user rather than the inbox.
        PlaceHolderActivity.start(from, R.string.Message, Model.of("key", "id", "value", "2"));
        PlaceHolderActivity activity = startedPlaceHolder();

        assertEquals("Message", ((TextView) activity.findViewById(R.id.twiik_title_bar_title)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ConversationFragment);
        // The messages arrive after setup, so the test waits for one before pressing back.
        TestHost.idleUntil(() -> texts(activity.findViewById(R.id.listView)).contains("See you there!"));
        activity.findViewById(R.id.twiik_title_bar_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theMessageTitleWithAnEmptyUserShowsTheInbox() throws Exception {
        // An empty "value" names no user, so the same title falls back to the conversation list.
        PlaceHolderActivity.start(from, R.string.Message, Model.of("key", "id", "value", ""));
        PlaceHolderActivity activity = startedPlaceHolder();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ConversationListFragment);
        TestHost.idleUntil(() -> texts(activity.findViewById(android.R.id.list)).contains("Bo Lind"));
    }

    @Test
    public void theProfileWithoutBackShowsTheOwnProfile() throws Exception {
        // Passing false here is what hides the back button, as asserted below.
        PlaceHolderActivity.start(from, R.string.Profile, false);
        PlaceHolderActivity activity = startedPlaceHolder();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ProfileFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.twiik_title_bar_back).getVisibility());
        TestHost.idleUntil(() -> texts(activity.findViewById(R.id.fragment_container)).contains("Anna Berg"));
    }

    private PlaceHolderActivity startedPlaceHolder() {
        // getNextStartedActivity consumes the Intent that start recorded on the caller, so each
        // test calls this once, right after start.
        return Robolectric.buildActivity(PlaceHolderActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }
}
