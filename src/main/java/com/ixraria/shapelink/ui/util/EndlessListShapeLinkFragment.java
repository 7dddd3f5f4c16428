/*
 * Builds a ListView with the subclass's adapter and empty view, then pages data into it: onResume
 * asks for the first page when the list is empty, and scrolling to the last row asks for the next
 * one. Both go through load, where the loading flag lets only one request run at a time. The
 * subclass supplies the requests, and onLoaded runs after each attempt, whether it succeeded,
 * failed or found no request.
 */
package com.ixraria.shapelink.ui.util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixraria.shapelink.logic.RequestAndListen;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.shared.ShapeLinkFragment;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.List;

/**
 * A list that loads its first page when shown and the next page when scrolled to its end.
 */
public abstract class EndlessListShapeLinkFragment extends ShapeLinkFragment {

    private ArrayAdapter<Model> adapter;
    /**
     * True from the moment a request is sent until its listener runs; calls to load in the
     * meantime, refreshes included, are dropped.
     */
    private boolean loading;

    /**
     * Shown by the ListView in place of its rows while the adapter is empty.
     */
    protected abstract View getEmptyView();

    protected abstract boolean getSupportsLoadMore();

    protected abstract void onItemClicked(Model item);

    protected abstract ArrayAdapter<Model> createAdapter(LayoutInflater inflater);

    protected abstract RequestAndListen createLoadable(RequestListener<List<Model>> listener);

    /** The request for the page after lastItem, or null when there is none. */
    protected abstract RequestAndListen loadMore(RequestListener<List<Model>> listener, Model lastItem);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getContext());
        ListView listView = new ListView(getContext());
        listView.setId(android.R.id.list);
        adapter = createAdapter(inflater);
        listView.setAdapter(adapter);
        View emptyView = getEmptyView();
        root.addView(listView);
        root.addView(emptyView);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClicked(adapter.getItem(position));
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible: with 20 rows, first visible 15 and 5
                // visible, 15 + 5 >= 20. An empty list never asks for more, and the frequent
                // repeated onScroll calls are stopped by the loading flag.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && getSupportsLoadMore()) {
                    load(false, false);
                }
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only an empty list loads here, so coming back to the fragment keeps the pages already
        // shown.
        if (adapter.isEmpty()) {
            load(true, false);
        }
    }

    public ArrayAdapter<Model> getAdapter() {
        return adapter;
    }

    /** Loads the first page, which replaces the list, or the next one; refresh bypasses the cache. */
    protected void load(final boolean first, boolean refresh) {
        if (loading) {
            return;
        }
        RequestListener<List<Model>> listener = new RequestListener<List<Model>>() {
            @Override
            public void onRequestSuccess(List<Model> page) {
                loading = false;
                // The old rows stay visible until the first page arrives and replaces them.
                if (first) {
                    adapter.clear();
                }
                adapter.addAll(page);
                onLoaded();
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                loading = false;
                Log.exception(e);
                onLoaded();
            }
        };
        // The next page is keyed on the adapter's last item, so paging needs a non-empty adapter,
        // which the onScroll check ensures.
        RequestAndListen loadable = first ? createLoadable(listener) : loadMore(listener, adapter.getItem(adapter.getCount() - 1));
        if (loadable == null) {
            // With no request, loading stays false, so each later scroll to the end calls loadMore
            // again.
            onLoaded();
            return;
        }
        loading = true;
        if (refresh) {
            getShapeLinkManager().refresh(loadable);
        } else {
            getShapeLinkManager().loadOnce(loadable);
        }
    }

    protected void onLoaded() {
    }
}
