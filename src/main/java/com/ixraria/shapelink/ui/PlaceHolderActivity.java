/*
 * Opens one of a fixed set of native screens in a single-fragment activity, chosen by the title
 * string resource passed in the intent. The start overloads put the title id, an optional back
 * flag and optional Model parameters into extras; onCreate reads them back, sets up the title bar
 * and picks the fragment through screen. The fragment is added only on a fresh start, because
 * after recreation the fragment manager restores the one already there and adding again would
 * stack a second copy.
 */
package com.ixraria.shapelink.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.connections.ConnectionsFragment;
import com.ixraria.shapelink.ui.messaging.ConversationFragment;
import com.ixraria.shapelink.ui.messaging.ConversationListFragment;
import com.ixraria.shapelink.ui.notifications.NotificationsFragment;
import com.ixraria.shapelink.ui.profiles.ProfileFragment;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;

import me.twiik.twiikapp.R;

// Hosts the native screen that its title names, under the title bar.
public class PlaceHolderActivity extends ShapeLinkActivity {
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_BACK = "back";
    private static final String EXTRA_PARAMS = "params";

    public static void start(Activity activity, int titleRes) {
        // Defaults to showing the back button.
        start(activity, titleRes, true);
    }

    // back: whether the title bar shows its back button
    public static void start(Activity activity, int titleRes, boolean back) {
        activity.startActivity(new Intent(activity, PlaceHolderActivity.class).putExtra(EXTRA_TITLE, titleRes).putExtra(EXTRA_BACK, back));
    }

    // params: {"key": "id", "value": the conversation's user id} for a conversation
    public static void start(Activity activity, int titleRes, Model params) {
        // Sets no back extra, so onCreate's default of true applies and the back button shows.
        activity.startActivity(new Intent(activity, PlaceHolderActivity.class).putExtra(EXTRA_TITLE, titleRes).putExtra(EXTRA_PARAMS, params));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_framelayout_activity);

        // 0 when the extra is missing; getString(0) would then throw, so callers must pass a real
        // string id.
        int titleRes = getIntent().getIntExtra(EXTRA_TITLE, 0);
        TwiikTitleBar titleBar = (TwiikTitleBar) findViewById(R.id.twiik_title_bar);
        titleBar.setTitle(getString(titleRes));
        // Without the flag the back view stays as the layout declares it; setBackFinishes both
        // wires and shows it.
        if (getIntent().getBooleanExtra(EXTRA_BACK, true))
            titleBar.setBackFinishes(this);

        if (savedInstanceState == null) {
            Fragment screen = screen(titleRes, (Model) getIntent().getSerializableExtra(EXTRA_PARAMS));
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, screen).commit();
        }
    }

    /**
     * The title id doubles as the screen key, so only these four titles are valid and any other
     * throws. For Message, params whose value is "42" open the conversation with user 42, while no
     * params or an empty value open the conversation list; a non-numeric value makes parseInt
     * throw.
     */
    private static Fragment screen(int titleRes, Model params) {
        switch (titleRes) {
            case R.string.Connections:
                return ConnectionsFragment.newInstance();
            case R.string.Message:
                if (params != null && !TextUtils.isEmpty(params.getString("value")))
                    return ConversationFragment.newInstance(Integer.parseInt(params.getString("value")));
                return ConversationListFragment.newInstance();
            case R.string.Profile:
                return ProfileFragment.newInstance(null);
            case R.string.Notifications:
                return NotificationsFragment.newInstance();
            default:
                throw new IllegalArgumentException("No screen titled " + titleRes);
        }
    }
}
