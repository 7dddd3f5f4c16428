/*
 * Exercises the survey screen end to end against the test host. The first test fills in and saves
 * a test's answers, then opens the result screen and checks that the answers are shown again and
 * cannot be edited. The second presses save after the requested test failed to load and checks
 * that the screen stays open. Both reach save as the first child of the title bar menu, and
 * visible texts are compared with the texts helper from the conversation tests.
 */
package com.ixraria.shapelink.ui.survey;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixraria.shapelink.TestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import me.twiik.twiikapp.R;

import static com.ixraria.shapelink.ui.messaging.ConversationActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void answersAreSavedOnTheTestWhichIsThenTheLatestResult() throws Exception {
        // neither extra, as the JavaScript side opens it: the planned lifestyle test
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        ViewGroup questions = survey.findViewById(R.id.survey_activity_questions);
        // Waits for both questions to be inflated; the texts list then holds the title, the save
        // label and each question followed by its still empty answer.
        TestHost.idleUntil(() -> questions.getChildCount() == 2);
        assertEquals(Arrays.asList("Lifestyle test", "Save", "How many hours do you sleep a night?", "",
                "How many days a week do you exercise?", ""), texts(survey.getWindow().getDecorView()));

        ((TextView) questions.getChildAt(0).findViewById(R.id.survey_question_item_answer)).setText("8");
        ((TextView) questions.getChildAt(1).findViewById(R.id.survey_question_item_answer)).setText("3");
        ((ViewGroup) survey.findViewById(R.id.twiik_title_bar_menu)).getChildAt(0).performClick();
        // Saving is asynchronous, and the activity finishing is the sign that it went through.
        TestHost.idleUntil(survey::isFinishing);

        // The intent that start() launches from the finished survey is taken from the shadow and
        // used to build the result screen.
        SurveyResultActivity.start(survey, true);
        SurveyResultActivity result = Robolectric.buildActivity(SurveyResultActivity.class, shadowOf(survey).getNextStartedActivity()).setup().get();
        ViewGroup answers = result.findViewById(R.id.survey_activity_questions);
        TestHost.idleUntil(() -> answers.getChildCount() == 2);
        assertEquals(Arrays.asList("Lifestyle test", "How many hours do you sleep a night?", "8",
                "How many days a week do you exercise?", "3"), texts(result.getWindow().getDecorView()));
        View answer = answers.getChildAt(0).findViewById(R.id.survey_question_item_answer);
        // Answers on the result screen are shown read-only.
        assertFalse(answer.isEnabled());
    }

    @Test
    public void saveWithNoTestShownDoesNothing() throws Exception {
        // Test id 999 is expected to fail to load, so the test waits for the error toast before
        // pressing save.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class).putExtra(SurveyActivity.EXTRA_COMPANY_TEST_ID, "999");
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
        TestHost.idleUntil(() -> ShadowToast.getLatestToast() != null);
        ((ViewGroup) survey.findViewById(R.id.twiik_title_bar_menu)).getChildAt(0).performClick();
        // With no test shown, save must not close the screen.
        assertFalse(survey.isFinishing());
    }
}
