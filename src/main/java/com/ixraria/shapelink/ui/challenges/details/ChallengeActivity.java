/*
 * Shows one challenge, whose id arrives as the string extra "challengeId", by loading it through
 * the activity's ShapeLinkManager. Until the answer arrives the screen shows only the layout with
 * its back button; on success the title bar, the description and one participant row per user are
 * filled in, and failures go to ToastingModelListener.
 */
package com.ixraria.shapelink.ui.challenges.details;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.friends.GetChallengeRequest;
import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.ixraria.shapelink.ui.util.Utilities;

import me.twiik.twiikapp.R;

/** A challenge by its id: its title, description and participants. */
public class ChallengeActivity extends ShapeLinkActivity {

    public static void start(Activity activity, String challengeId) {
        Intent intent = new Intent(activity, ChallengeActivity.class);
        intent.putExtra("challengeId", challengeId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.challenge_activity);
        // final so the listener below can set the title when the answer arrives.
        final TwiikTitleBar titleBar = (TwiikTitleBar) findViewById(R.id.twiik_title_bar);
        titleBar.setBackFinishes(this);

        getShapeLinkManager().load(new GetChallengeRequest(getIntent().getStringExtra("challengeId")), new ToastingModelListener(this) {
            @Override
            protected void onSuccess(Model challenge) {
                titleBar.setTitle(challenge.getString("title"));
                ((TextView) findViewById(R.id.challenge_activity_description)).setText(challenge.getString("description"));
                ViewGroup participants = (ViewGroup) findViewById(R.id.challenge_activity_participants);
                // Cleared first so that, if onSuccess runs more than once, the participants are
                // listed once rather than appended again.
                participants.removeAllViews();
                for (Model user : challenge.getModelList("participants")) {
                    // Inflated with the container as parent but not attached, so the row gets the
                    // container's layout params; addView attaches it.
                    View view = getLayoutInflater().inflate(R.layout.user_list_item, participants, false);
                    ((TextView) view.findViewById(R.id.user_list_item_name)).setText(user.getString("name"));
                    Utilities.instance().niceLoad(ChallengeActivity.this, user.getString("image")).into((ImageView) view.findViewById(R.id.user_list_item_image));
                    participants.addView(view);
                }
            }
        });
    }
}
