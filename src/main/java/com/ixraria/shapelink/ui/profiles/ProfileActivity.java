/*
 * Opens a profile screen. start() passes the user id as the "userId" extra, and on first creation
 * the activity adds a ProfileFragment for that id to the frame container under a "Profile" title.
 * A missing extra passes null, and the fragment then loads the signed-in user's profile.
 */
package com.ixraria.shapelink.ui.profiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;

import me.twiik.twiikapp.R;

public class ProfileActivity extends ShapeLinkActivity {

    public static void start(Activity activity, String userId) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("userId", userId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_framelayout_activity);
        TwiikTitleBar titleBar = (TwiikTitleBar) findViewById(R.id.twiik_title_bar);
        titleBar.setBackFinishes(this);
        titleBar.setTitle(getString(R.string.Profile));

        // After recreation the fragment manager restores the fragment, so it is added only once.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, ProfileFragment.newInstance(getIntent().getStringExtra("userId"))).commit();
        }
    }
}
