// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout: a FrameLayout in which pulling down
// one of the pullable children (scrolled to its top) by half the layout's height starts a refresh:
// the layout shows a progress bar at its top and tells the refresh listener.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * setup must run before touches or refresh calls: it collects the pullable children and adds the
 * progress bar that isRefreshing and setRefreshing read.
 */
public class PullToRefreshLayout extends FrameLayout {

    private static final float REFRESH_SCROLL_DISTANCE = 0.5f;

    private final List<View> mPullableViews = new ArrayList<>();
    private ProgressBar mProgressBar;
    private OnRefreshListener mListener;
    private View mPulledView;
    private float mDownY;

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setup(int[] viewIds, OnRefreshListener listener) {
        mListener = listener;
        for (int id : viewIds) {
            View view = findViewById(id);
            if (view != null) {
                mPullableViews.add(view);
            }
        }
        // The library shows its refresh progress in a header over the action bar, whereas this
        // stub puts a progress bar inside the layout at its top.
        mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(GONE);
        addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mPulledView = isRefreshing() ? null : pullableViewAt(event.getX(), event.getY());
            mDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && mPulledView != null
                && event.getY() - mDownY > getHeight() * REFRESH_SCROLL_DISTANCE) {
            View view = mPulledView;
            mPulledView = null;
            setRefreshing(true);
            mListener.onRefreshStarted(view);
        }
        // Take the whole gesture when it starts on a pullable view, so that the moves arrive here.
        return super.dispatchTouchEvent(event) || mPulledView != null;
    }

    private View pullableViewAt(float x, float y) {
        Rect rect = new Rect();
        for (View view : mPullableViews) {
            view.getDrawingRect(rect);
            offsetDescendantRectToMyCoords(view, rect);
            if (rect.contains((int) x, (int) y) && !view.canScrollVertically(-1)) {
                return view;
            }
        }
        return null;
    }

    public void setRefreshing(boolean refreshing) {
        mProgressBar.setVisibility(refreshing ? VISIBLE : GONE);
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    public boolean isRefreshing() {
        return mProgressBar.getVisibility() == VISIBLE;
    }
}
