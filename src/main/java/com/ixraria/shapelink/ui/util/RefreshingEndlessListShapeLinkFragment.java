/*
 * Adds pull-to-refresh on top of the parent's endless list. After the parent builds the view, the
 * view is wrapped in a PullToRefreshLayout in which only the android.R.id.list child reacts to a
 * pull. A pull calls doRefresh, which asks the parent's load with both flags set. The parent's
 * onLoaded callback then ends the refresh indicator.
 */
package com.ixraria.shapelink.ui.util;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * An endless list that a pull, or doRefresh, loads again from its first page.
 */
public abstract class RefreshingEndlessListShapeLinkFragment extends EndlessListShapeLinkFragment {

    private PullToRefreshLayout pullToRefreshLayout;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pullToRefreshLayout = new PullToRefreshLayout(view.getContext());
        // The fragment's root view must be a ViewGroup; any other view makes this cast throw.
        ActionBarPullToRefresh.from(getActivity())
                .insertLayoutInto((ViewGroup) view)
                .theseChildrenArePullable(android.R.id.list)
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        doRefresh();
                    }
                })
                .setup(pullToRefreshLayout);
    }

    public void doRefresh() {
        load(true, true);
    }

    @Override
    protected void onLoaded() {
        // The layout is only created in onViewCreated, so a load that finishes before then leaves
        // nothing to stop.
        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setRefreshComplete();
        }
    }
}
