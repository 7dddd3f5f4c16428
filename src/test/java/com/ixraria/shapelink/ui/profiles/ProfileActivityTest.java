/*
 * Starts UserListDisplayActivity with a serializable list of user Models and checks the title and
 * names it shows. A click on the second row must start ProfileActivity with that user's id as a
 * string extra. The test then checks that the profile shows exactly the name and username. It ends
 * by checking that a ProfileFragment created with a null argument shows the signed-in user's name.
 */
package com.ixraria.shapelink.ui.profiles;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.diary.UserListDisplayActivity;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import me.twiik.twiikapp.R;

import static com.ixraria.shapelink.ui.messaging.ConversationActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void peppersOpenTheirProfilesAndTheOwnProfileShowsTheSignedInUser() throws Exception {
        ArrayList<Model> users = new ArrayList<>();
        users.add(Model.of("id", 2, "name", "Bo Lind", "username", "bo"));
        users.add(Model.of("id", 3, "name", "Carl Ek", "username", "coach_carl"));
        // ArrayList is Serializable, so the list travels as a single intent extra.
        UserListDisplayActivity list = Robolectric.buildActivity(UserListDisplayActivity.class,
                new Intent().putExtra("users", users)).setup().get();
        ListView listView = (ListView) ((ViewGroup) list.findViewById(R.id.fragment_container)).getChildAt(0);
        TestHost.idleUntil(() -> listView.getChildCount() == 2);
        // The texts of the whole window include the screen title first, followed by one name per
        // row.
        assertEquals(Arrays.asList("Pepps", "Bo Lind", "Carl Ek"), texts(list.getWindow().getDecorView()));
        // Position 1 is the second user passed in, id 3.
        listView.performItemClick(listView.getChildAt(1), 1, 1);

        Intent started = shadowOf(list).getNextStartedActivity();
        // The id arrives as the String "3", not an int, so getStringExtra must be used to read it.
        assertEquals("3", started.getStringExtra("userId"));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, started).setup().get();
        TestHost.idleUntil(() -> texts(profile.getWindow().getDecorView()).contains("Carl Ek"));
        // Exactly these two texts, in this order, must be visible inside the profile's container.
        assertEquals(Arrays.asList("Carl Ek", "coach_carl"), texts(profile.findViewById(R.id.fragment_container)));

        ShapeLinkActivity activity = Robolectric.buildActivity(ShapeLinkActivity.class).setup().get();
        // A null argument makes the fragment show the current user, as the test name states.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ProfileFragment.newInstance(null)).commitNow();
        TestHost.idleUntil(() -> texts(activity.getWindow().getDecorView()).contains("Anna Berg"));
    }
}
