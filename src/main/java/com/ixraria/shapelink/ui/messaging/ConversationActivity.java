/*
 * Shows the conversation with one user. The title is the "userName" extra, and a
 * ConversationFragment for the "userId" extra (0 when absent) fills the frame container. The
 * fragment is added only on first creation, because after recreation the fragment manager restores
 * it.
 */
package com.ixraria.shapelink.ui.messaging;

import android.os.Bundle;

import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;

import me.twiik.twiikapp.R;

public class ConversationActivity extends ShapeLinkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_framelayout_activity);
        TwiikTitleBar titleBar = (TwiikTitleBar) findViewById(R.id.twiik_title_bar);
        titleBar.setBackFinishes(this);
        titleBar.setTitle(getIntent().getStringExtra("userName"));

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, ConversationFragment.newInstance(getIntent().getIntExtra("userId", 0))).commit();
        }
    }
}
