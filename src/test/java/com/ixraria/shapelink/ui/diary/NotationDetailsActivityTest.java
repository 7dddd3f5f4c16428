/*
 * Robolectric tests for NotationDetailsActivity, which shows one diary notation chosen by its
 * notation_type and id extras: a toolbar title and subtitle, a content area, comments, likes, and
 * for workouts a map and a planned bar. The start helper builds the screen and waits until
 * R.id.content turns visible, which the tests treat as the sign that the notation has loaded.
 * Actions such as commenting, liking or performing a planned workout send a request, after which
 * the tests wait for the reloaded screen. One test first creates a nutrition notation over HTTP,
 * so the screen loads a record made during the test.
 */
package com.ixraria.shapelink.ui.diary;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toolbar;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.model.S;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import me.twiik.twiikapp.R;

import static com.ixraria.shapelink.ui.messaging.ConversationActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotationDetailsActivityTest {

    @Rule
    public final TestHost host = new TestHost();

    /**
     * Package-private and static, so other tests in this package can open the screen the same way.
     */
    static NotationDetailsActivity start(String notationType, String id) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotationDetailsActivity.class)
                .putExtra(S.Notation.notation_type, notationType).putExtra(S.id, id);
        NotationDetailsActivity activity = Robolectric.buildActivity(NotationDetailsActivity.class, intent).setup().get();
        TestHost.idleUntil(() -> activity.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void aFriendsWorkoutShowsItsSummaryAndCommentsAndTakesACommentAndALike() throws Exception {
        // Signs in as Bo, user "2", so workout 102 is seen by someone other than its owner and the
        // new comment is posted as Bo.
        TestHost.signIn("bo-token", "2", "bo");
        NotationDetailsActivity activity = start("workout", "102");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Morning run", toolbar.getTitle().toString());
        assertEquals("Running", toolbar.getSubtitle().toString());
        List<String> shown = texts(activity.findViewById(R.id.content));
        // Passing shown.toString() as the message prints every text on the screen if the check
        // fails.
        assertTrue(shown.toString(), shown.contains("Time: 30 min") && shown.contains("Calories: 410 kcal") && shown.contains("Nice pace!"));
        // The map area appears later than the content, so it gets its own wait.
        TestHost.idleUntil(() -> activity.findViewById(R.id.mapLayout).getVisibility() == View.VISIBLE);

        ((EditText) activity.findViewById(R.id.inputComment)).setText("Thanks!");
        activity.findViewById(R.id.sendButton).performClick();
        View comments = activity.findViewById(R.id.comments);
        // after the post, the screen reloads the workout: the comment comes back from the server as Bo's
        TestHost.idleUntil(() -> texts(comments).indexOf("Thanks!") == texts(comments).indexOf("Bo Lind") + 1);

        // The expected text ends with a space, which is part of how the name is shown.
        assertEquals("Bo Lind ", ((android.widget.TextView) activity.findViewById(R.id.peppUserName)).getText().toString());
        // After the like request the like area is read again; the test passes only once it shows
        // "No likes yet".
        activity.findViewById(R.id.peppButton).performClick();
        TestHost.idleUntil(() -> texts(activity.findViewById(R.id.likeArea)).contains("No likes yet"));
    }

    @Test
    public void aPerformedPlannedWorkoutNoLongerShowsThePlannedBar() throws Exception {
        // Workout 107 is a planned workout, so the planned bar starts out visible.
        NotationDetailsActivity activity = start("workout", "107");
        View plannedLayout = activity.findViewById(R.id.plannedLayout);
        assertEquals(View.VISIBLE, plannedLayout.getVisibility());
        // Marking it performed first shows the "Workout performed" toast, then the reload below.
        activity.findViewById(R.id.performButton).performClick();
        TestHost.idleUntil(() -> "Workout performed".equals(ShadowToast.getTextOfLatestToast()));
        // then the screen reloads the performed copy that the server answered, in the same item view
        TestHost.idleUntil(() -> plannedLayout.getVisibility() == View.GONE);
    }

    @Test
    public void aNutritionNotationKeepsItsTitleBarAfterARotation() throws Exception {
        // Creates a nutrition notation directly over HTTP with Anna's bearer token, and reads the
        // new id from the JSON response.
        HttpURLConnection post = (HttpURLConnection) new URL(host.api.getBaseUrl() + "diary/notations").openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("Authorization", "Bearer anna-token");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("{notation_type: 'nutrition', date: '2020-02-06', kcal: 2100}".getBytes(StandardCharsets.UTF_8));
        }
        String id;
        try (InputStream in = post.getInputStream()) {
            id = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("id");
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotationDetailsActivity.class)
                .putExtra(S.Notation.notation_type, "nutrition").putExtra(S.id, id).putExtra(NotationDetailsFragment.ARG_TITLE, "Food");
        ActivityController<NotationDetailsActivity> controller = Robolectric.buildActivity(NotationDetailsActivity.class, intent).setup();
        // Waiting for the fragment means recreate has a hosted fragment to restore.
        TestHost.idleUntil(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);

        // recreate mimics a rotation; the title bar must still be visible and still read "Food".
        NotationDetailsActivity rotated = controller.recreate().get();
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.twiik_title_bar).getVisibility());
        assertTrue(texts(rotated.findViewById(R.id.twiik_title_bar)).contains("Food"));
    }

    @Test
    public void anImageNotationShowsItsDescription() throws Exception {
        // Notation 104 is an image notation, titled "shared an image", with a description and no
        // comments.
        NotationDetailsActivity activity = start("image", "104");
        assertEquals("shared an image", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        List<String> shown = texts(activity.findViewById(R.id.content));
        assertTrue(shown.toString(), shown.contains("Summit!") && shown.contains("No comments yet"));
    }
}
