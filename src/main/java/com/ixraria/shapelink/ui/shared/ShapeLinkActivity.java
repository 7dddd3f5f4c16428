package com.ixraria.shapelink.ui.shared;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixraria.shapelink.logic.service.ShapeLinkManager;
import com.ixraria.shapelink.ui.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity with its own ShapeLinkManager, started and stopped with the activity.
 */
public class ShapeLinkActivity extends TwiikBaseActivity {

    private ShapeLinkManager shapeLinkManager;
    private final List<ViewPager> viewPagers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shapeLinkManager = new ShapeLinkManager(getApplication());
        shapeLinkManager.toogleSync(true);
        Log.init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        shapeLinkManager.start(getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
        shapeLinkManager.shouldStop();
    }

    @Override
    public ShapeLinkManager getShapeLinkManager() {
        return shapeLinkManager;
    }

    public Activity getActivity() {
        return this;
    }

    /** Reloads what the screen shows: its reloadable fragments and the pages of its view pagers. */
    public void reload() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReloadableFragment) {
                ((ReloadableFragment) fragment).reload();
            }
        }
        for (ViewPager pager : viewPagers) {
            pager.getAdapter().notifyDataSetChanged();
        }
    }

    public void registerViewPager(ViewPager pager) {
        viewPagers.add(pager);
    }

    public void toastShort(int stringRes) {
        Toast.makeText(this, stringRes, Toast.LENGTH_SHORT).show();
    }
}
