/*
 * Robolectric test of the coach screens: CoachActivity lists coach programs, a tap on a row opens
 * NewCoachActivity for that program, and NewCoachActivity's static helpers look a program up by
 * id, starting its screen or showing a toast when the id is unknown. All steps run in one test on
 * one caller, so each getNextStartedActivity reads the Intent of the step just before it.
 */
package com.ixraria.shapelink.ui.coaches;

import android.view.ViewGroup;
import android.widget.ListView;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import me.twiik.twiikapp.R;

import static com.ixraria.shapelink.ui.messaging.ConversationActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoachActivityTest {
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void aCoachOpensTheirProgramAsAProgramIdDoes() throws Exception {
        ShapeLinkActivity from = Robolectric.buildActivity(ShapeLinkActivity.class).setup().get();
        CoachActivity.start(from);
        CoachActivity coaches = Robolectric.buildActivity(CoachActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // The program list is the first child of the fragment container, not a view with its own
        // id.
        ListView list = (ListView) ((ViewGroup) coaches.findViewById(R.id.fragment_container)).getChildAt(0);
        // Both rows must be bound before texts reads the window.
        TestHost.idleUntil(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("Coaches", "Carl Ek: Run your first 5k", "Carl Ek: Strength basics"), texts(coaches.getWindow().getDecorView()));

        // Position 1 is the second row, "Strength basics", whose program screen is checked next.
        list.performItemClick(list.getChildAt(1), 1, 1);
        NewCoachActivity program = Robolectric.buildActivity(NewCoachActivity.class, shadowOf(coaches).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("Strength basics", "Carl Ek", "Week 1: Full body"), texts(program.getWindow().getDecorView()));

        // A one-element array lets the callback set a flag the test can read, since lambdas may
        // only capture effectively final locals.
        boolean[] started = {false};
        // Id "10" is the "Run your first 5k" program; the started Intent is read only after the
        // callback has run, and it carries the program as a "coach" Model.
        NewCoachActivity.start(from, "10", () -> started[0] = true);
        TestHost.idleUntil(() -> started[0]);
        assertEquals("Run your first 5k", ((Model) shadowOf(from).getNextStartedActivity().getSerializableExtra("coach")).getString("product"));

        // Id "99" matches no program, so the lookup ends in the Could_not_find_Coach toast instead
        // of a started screen.
        NewCoachActivity.startActivity(from, "99");
        TestHost.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(from.getString(R.string.Could_not_find_Coach), ShadowToast.getTextOfLatestToast());
    }
}
