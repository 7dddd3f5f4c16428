/*
 * Shows one coach's program from a coach entry of the coaches list, passed whole as the
 * serializable extra "coach". Callers that have only a program id go through findAndStart, which
 * loads the coaches list, compares each entry's "id" with it, starts this activity for the first
 * match and then runs the optional callback; when nothing matches it shows a short toast instead.
 * onCreate fills the title bar with the product, shows the coach's name and image, and adds one
 * text line per program week.
 */
package com.ixraria.shapelink.ui.coaches;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.account.GetCoachesRequest;
import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.ixraria.shapelink.ui.shared.TwiikBaseActivity;
import com.ixraria.shapelink.ui.util.Utilities;

import java.util.List;

import me.twiik.twiikapp.R;

/** A coach's program: the coach and the program's weeks. */
public class NewCoachActivity extends ShapeLinkActivity {

    public interface StartCallback {
        void onStarted();
    }

    /** Shows the program with that id, found in the coaches list. */
    public static void startActivity(Activity activity, String programId) {
        // Same lookup without a callback; the activity passed must be a TwiikBaseActivity, or the
        // cast throws.
        findAndStart((TwiikBaseActivity) activity, programId, null);
    }

    public static void start(ShapeLinkActivity activity, String programId, StartCallback callback) {
        findAndStart(activity, programId, callback);
    }

    /** Shows the coach's program; index is the coach's place in the coaches list. */
    public static void start(Activity activity, Model coach, int index) {
        Intent intent = new Intent(activity, NewCoachActivity.class);
        // The whole Model goes into the intent, so it must be Serializable.
        intent.putExtra("coach", coach);
        activity.startActivity(intent);
    }

    private static void findAndStart(final TwiikBaseActivity activity, final String programId, final StartCallback callback) {
        activity.getShapeLinkManager().loadOnce(new GetCoachesRequest(), new ToastingModelListener(activity) {
            @Override
            protected void onSuccess(Model data) {
                List<Model> coaches = data.getModelList("coaches");
                for (int i = 0; i < coaches.size(); i++) {
                    // Compares strings by value, so programId "12" matches an entry whose id is
                    // "12"; the first match wins and the method returns, so the callback runs at
                    // most once and the toast is skipped.
                    if (coaches.get(i).getString("id").equals(programId)) {
                        start(activity, coaches.get(i), i);
                        if (callback != null) {
                            // Runs once startActivity has been called, not once the new screen is
                            // showing, since starting an activity does not wait for it.
                            callback.onStarted();
                        }
                        return;
                    }
                }
                // Reached only when no entry matched, including when the list is empty.
                Toast.makeText(activity, R.string.Could_not_find_Coach, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_coach_activity);
        // Read back from the extra written by start; the code below needs it present.
        Model coach = (Model) getIntent().getSerializableExtra("coach");
        Model user = coach.getModel("coach").getModel("user");
        TwiikTitleBar titleBar = (TwiikTitleBar) findViewById(R.id.twiik_title_bar);
        titleBar.setBackFinishes(this);
        titleBar.setTitle(coach.getString("product"));

        ((TextView) findViewById(R.id.user_list_item_name)).setText(user.getString("name"));
        Utilities.instance().niceLoad(this, user.getString("image")).into((ImageView) findViewById(R.id.user_list_item_image));
        ViewGroup program = (ViewGroup) findViewById(R.id.new_coach_activity_program);
        for (Model week : coach.getModelList("program")) {
            TextView text = new TextView(this);
            // The week number defaults to 0 when missing; the format string receives the number
            // and the title, for example 3 and "Intervals".
            text.setText(getString(R.string.coach_program_week, week.getInt("week", 0), week.getString("title")));
            program.addView(text);
        }
    }
}
