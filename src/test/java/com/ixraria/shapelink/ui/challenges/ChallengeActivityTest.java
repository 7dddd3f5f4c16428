/*
 * One Robolectric test that opens ChallengeActivity for challenge id "7" through its start helper,
 * then checks the full list of texts on its window once the participants have loaded.
 */
package com.ixraria.shapelink.ui.challenges;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.ui.challenges.details.ChallengeActivity;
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
public class ChallengeActivityTest {
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void showsTheChallengeWithItsParticipants() throws Exception {
        ShapeLinkActivity from = Robolectric.buildActivity(ShapeLinkActivity.class).setup().get();
        ChallengeActivity.start(from, "7");
        // The screen is built from the Intent that start recorded on the caller's shadow.
        ChallengeActivity challenge = Robolectric.buildActivity(ChallengeActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // Waiting for the last participant means the whole list is bound before the comparison
        // below.
        TestHost.idleUntil(() -> texts(challenge.getWindow().getDecorView()).contains("Bo Lind"));
        // The expected value is an ordered List, so this fixes order as well as content: title,
        // description, header, then participants.
        assertEquals(Arrays.asList("January 100 km", "Run or walk 100 km in January.", "Participants", "Anna Berg", "Bo Lind"),
                texts(challenge.getWindow().getDecorView()));
    }
}
