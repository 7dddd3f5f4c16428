package com.ixraria.shapelink.ui.survey;

import android.app.Activity;
import android.content.Intent;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.diary.GetNotationRequestV3;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;

import java.util.List;

/** The latest answered test: its title, questions and answers. */
public class SurveyResultActivity extends SurveyActivity {

    /** lifestyleTest: the callers open the lifestyle test's result, the latest answered test. */
    public static void start(Activity activity, boolean lifestyleTest) {
        activity.startActivity(new Intent(activity, SurveyResultActivity.class));
    }

    @Override
    protected void loadTest() {
        getShapeLinkManager().load(new GetNotationRequestV3(0, 1, null, null, false, "test"), new ToastingModelListener(this) {
            @Override
            protected void onSuccess(Model model) {
                List<Model> tests = model.getModelList("diarynotations");
                if (!tests.isEmpty()) {
                    showTest(tests.get(0).getModel("data"), false);
                }
            }
        });
    }
}
