package com.ixraria.shapelink.ui.survey;

import android.app.Activity;
import android.content.Intent;

/** The latest answered test: its title, questions and answers. */
public class SurveyResultActivity extends SurveyActivity {

    /** lifestyleTest: the callers open the lifestyle test's result, the latest answered test. */
    public static void start(Activity activity, boolean lifestyleTest) {
        activity.startActivity(new Intent(activity, SurveyResultActivity.class));
    }

    @Override
    protected void loadTest() {
        showLatestTest(false);
    }
}
