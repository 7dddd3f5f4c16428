/*
 * Hosts an ActivitiesEndlessFragment in the shared single-frame layout. The title and the fragment
 * follow the boolean planned-activities extra, which defaults to false.
 */
package com.ixraria.shapelink.ui.friends;

import android.os.Bundle;

import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;

import me.twiik.twiikapp.R;

/** All the latest activities, or with the extra "extra planned activities" the planned ones, page by page. */
public class ActivitiesEndlessActivity extends ShapeLinkActivity {

    /**
     * The key callers use to ask for planned activities.
     */
    public static final String EXTRA_PLANNED_ACTIVITIES = "extra planned activities";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_framelayout_activity);
        boolean planned = getIntent().getBooleanExtra(EXTRA_PLANNED_ACTIVITIES, false);
        TwiikTitleBar titleBar = (TwiikTitleBar) findViewById(R.id.twiik_title_bar);
        titleBar.setBackFinishes(this);
        titleBar.setTitle(getString(planned ? R.string.Planned_activities : R.string.Latest_activities));

        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // first creation avoids stacking a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, ActivitiesEndlessFragment.newInstance(planned)).commit();
        }
    }
}
