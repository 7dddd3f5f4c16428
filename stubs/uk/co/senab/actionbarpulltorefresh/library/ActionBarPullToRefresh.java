// Stand-in for ActionBar-PullToRefresh's ActionBarPullToRefresh: sets up a PullToRefreshLayout with
// the children that may be pulled and the listener to tell. (The real library shows its progress
// in the action bar; the stand-in layout shows it at its own top.)
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    /**
     * The activity is ignored here, unlike the library, which keeps it for its header.
     */
    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {

        private int[] mViewIds = new int[0];
        private OnRefreshListener mListener;
        private ViewGroup mViewGroup;

        /** The layout goes into this group, taking its children. */
        public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
            mViewGroup = viewGroup;
            return this;
        }

        public SetupWizard theseChildrenArePullable(int... viewIds) {
            mViewIds = viewIds;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            if (mViewGroup != null) {
                while (mViewGroup.getChildCount() > 0) {
                    View child = mViewGroup.getChildAt(0);
                    mViewGroup.removeViewAt(0);
                    layout.addView(child, child.getLayoutParams());
                }
                mViewGroup.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            layout.setup(mViewIds, mListener);
        }
    }
}
