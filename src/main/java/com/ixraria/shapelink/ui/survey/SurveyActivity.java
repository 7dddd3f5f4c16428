/*
 * Screen that shows a test's questions as editable rows and saves the answers. onCreate calls
 * loadTest, which adds the Save item and gets the test from one of three sources; each path ends
 * in showTest. showTest keeps the test in mTest and builds one row per entry of its "values" list.
 * save copies each row's text back into the matching entry by position, marks the test as an
 * unplanned test notation and finishes once the save succeeds.
 */
package com.ixraria.shapelink.ui.survey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.diary.GetNotationRequest;
import com.ixraria.shapelink.logic.request.diary.GetNotationRequestV3;
import com.ixraria.shapelink.logic.request.diary.SaveNotationRequest;
import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;

import java.util.List;

import me.twiik.twiikapp.R;

/**
 * A test (survey) to answer: the test handed over, the one with the id in the extra
 * "extra company test id", or else the user's planned lifestyle test. Save keeps the answers in
 * the test's "values" and saves it as answered.
 */
public class SurveyActivity extends ShapeLinkActivity {

    /**
     * The start helper doesn't set this key, so callers that open a test by id put it in the
     * intent themselves.
     */
    public static final String EXTRA_COMPANY_TEST_ID = "extra company test id";

    private TwiikTitleBar mTitleBar;
    private LinearLayout mQuestions;
    /**
     * The test on screen. It is null until a load succeeds, and save does nothing while it is
     * null.
     */
    private Model mTest;

    /**
     * Passes the whole test as a serializable extra; loadTest prefers it over the id extra.
     */
    public static void start(Activity activity, Model test) {
        Intent intent = new Intent(activity, SurveyActivity.class);
        intent.putExtra("test", test);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_activity);
        mTitleBar = (TwiikTitleBar) findViewById(R.id.twiik_title_bar);
        mTitleBar.setBackFinishes(this);
        mQuestions = (LinearLayout) findViewById(R.id.survey_activity_questions);
        loadTest();
    }

    protected void loadTest() {
        // The Save item is added before any test has loaded, and pressing it that early returns
        // without saving.
        mTitleBar.addMenuItem(new TwiikTitleBar.MenuItem(getString(R.string.Save), new Runnable() {
            @Override
            public void run() {
                save();
            }
        }), this);

        Model test = (Model) getIntent().getSerializableExtra("test");
        if (test != null) {
            showTest(test, true);
        } else if (getIntent().getStringExtra(EXTRA_COMPANY_TEST_ID) == null) {
            // Neither extra: the user's lifestyle test, the planned test
            showLatestTest(true);
        } else {
            getShapeLinkManager().load(new GetNotationRequest("test", getIntent().getStringExtra(EXTRA_COMPANY_TEST_ID)), new ToastingModelListener(this) {
                @Override
                protected void onSuccess(Model model) {
                    showTest(model, true);
                }
            });
        }
    }

    /** Shows the latest test: a planned one to answer, else the latest answered one. */
    protected void showLatestTest(final boolean planned) {
        // Only the first entry of the returned "diarynotations" list is used, and its "data" model
        // is the test. An empty list leaves the screen without a test, so Save does nothing.
        getShapeLinkManager().load(new GetNotationRequestV3(0, 1, null, null, planned, "test"), new ToastingModelListener(this) {
            @Override
            protected void onSuccess(Model model) {
                List<Model> tests = model.getModelList("diarynotations");
                if (!tests.isEmpty()) {
                    showTest(tests.get(0).getModel("data"), planned);
                }
            }
        });
    }

    /** Shows the test's title and its questions with their answers, which can be changed when answering. */
    protected void showTest(Model test, boolean answering) {
        mTest = test;
        mTitleBar.setTitle(test.getString("title"));
        // Rows from an earlier showTest are removed, so child i always belongs to values entry i,
        // which save relies on.
        mQuestions.removeAllViews();
        for (Model value : test.getModelList("values")) {
            View view = getLayoutInflater().inflate(R.layout.survey_question_item, mQuestions, false);
            ((TextView) view.findViewById(R.id.survey_question_item_question)).setText(value.getString("question"));
            EditText answer = (EditText) view.findViewById(R.id.survey_question_item_answer);
            answer.setText(value.getString("value"));
            // When answering is false, the answers are shown but can't be typed into.
            answer.setEnabled(answering);
            mQuestions.addView(view);
        }
    }

    private void save() {
        if (mTest == null) {
            return;
        }
        List<Model> values = mTest.getModelList("values");
        // Rows and values line up by index because showTest built exactly one row per value, in
        // the same order.
        for (int i = 0; i < values.size(); i++) {
            EditText answer = (EditText) mQuestions.getChildAt(i).findViewById(R.id.survey_question_item_answer);
            values.get(i).put("value", answer.getText().toString());
        }
        // Saved as a test notation with planned set to false.
        mTest.put("notation_type", "test").put("planned", false);
        getShapeLinkManager().execute(new SaveNotationRequest(mTest), new ToastingModelListener(this) {
            @Override
            protected void onSuccess(Model model) {
                // The screen closes only after the save succeeds; on failure it stays open with
                // the typed answers.
                finish();
            }
        }.progress(R.string.general_saving_progress));
    }
}
