/*
 * After the view is created, inserts a pull-to-refresh layout into the fragment's root view, with
 * subclasses choosing the pullable views in pullable(). A pull calls doRefresh(), which can also
 * be called directly. It asks the subclass for its request and listener and runs the request
 * through the manager's refresh. On either outcome it first ends the refresh indicator and then
 * passes the result to the subclass's listener.
 */
package com.ixraria.shapelink.ui.statistics;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ixraria.shapelink.logic.RequestAndListen;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.shared.ShapeLinkFragment;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * A fragment whose pullable views, pulled down, run its refreshable request again.
 */
public abstract class RefreshingShapeLinkFragment extends ShapeLinkFragment {

    private PullToRefreshLayout pullToRefreshLayout;

    /**
     * Receives the wizard already bound to the activity and the root view, and must return a
     * wizard on which the refresh listener is then set.
     */
    protected abstract ActionBarPullToRefresh.SetupWizard pullable(ActionBarPullToRefresh.SetupWizard wizard);

    public abstract RequestAndListen refreshable();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view is cast to a ViewGroup, because the pull layout is inserted into it.
        pullToRefreshLayout = new PullToRefreshLayout(view.getContext());
        pullable(ActionBarPullToRefresh.from(getActivity()).insertLayoutInto((ViewGroup) view))
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        doRefresh();
                    }
                })
                .setup(pullToRefreshLayout);
    }

    public void doRefresh() {
        final RequestAndListen refreshable = refreshable();
        // Nothing is requested when the subclass has no request to refresh.
        if (refreshable == null) {
            return;
        }
        getShapeLinkManager().refresh(refreshable.request, new RequestListener<Model>() {
            @Override
            public void onRequestSuccess(Model model) {
                // Ending the indicator before calling the listener stops it even if the listener
                // throws.
                refreshComplete();
                refreshable.listener.onRequestSuccess(model);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                refreshComplete();
                refreshable.listener.onRequestFailure(e);
            }
        });
    }

    private void refreshComplete() {
        // doRefresh can run before onViewCreated has created the layout.
        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setRefreshComplete();
        }
    }
}
