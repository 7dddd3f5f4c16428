/*
 * Drives the endless list fragment with a subclass that pages notations two at a time from the
 * test host and follows next_start until a reply gives -1. The first load and each later load go
 * through loadMore, which counts requests and records the next start from each reply. Once
 * nextStart is -1, loadMore returns null and paging stops. The test then checks that more than one
 * page arrived and that no notation appears twice.
 */
package com.ixraria.shapelink.ui.util;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.RequestAndListen;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.diary.GetNotationRequestV3;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.octo.android.robospice.request.listener.RequestListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EndlessListShapeLinkFragmentTest {

    @Rule
    public final TestHost host = new TestHost();

    /** Pages of two notations, as ActivitiesEndlessFragment pages them: next_start until -1. */
    public static class NotationsFragment extends EndlessListShapeLinkFragment {
        /**
         * Offset of the next page; it starts at 0, is set from each reply, and -1 means there is
         * no further page.
         */
        int nextStart = 0;
        /**
         * Counts the pages requested, so the test can tell that paging went past the first page.
         */
        int requests = 0;

        @Override
        protected View getEmptyView() {
            return new View(getContext());
        }

        @Override
        protected boolean getSupportsLoadMore() {
            return true;
        }

        @Override
        protected void onItemClicked(Model item) {
        }

        @Override
        protected ArrayAdapter<Model> createAdapter(LayoutInflater inflater) {
            return new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        }

        @Override
        protected RequestAndListen createLoadable(RequestListener<List<Model>> listener) {
            // The first page is a load-more with no last item, since this subclass pages by
            // nextStart and not by the last item shown.
            return loadMore(listener, null);
        }

        @Override
        protected RequestAndListen loadMore(RequestListener<List<Model>> listener, Model lastItem) {
            // Returning null is how this subclass reports the end, and requests is not counted
            // then.
            if (nextStart == -1) {
                return null;
            }
            requests++;
            // Asks for two notations starting at nextStart, passing null or false for the
            // remaining arguments.
            return new RequestAndListen(new GetNotationRequestV3(nextStart, 2, null, null, false, null), new ForwardListListener(listener) {
                @Override
                protected List<Model> getList(Model result) {
                    // A reply without next_start gives -1, which ends paging rather than asking
                    // for the same page again.
                    nextStart = result.getInt("next_start", -1);
                    return result.getModelList("diarynotations");
                }
            });
        }
    }

    @Test
    public void scrollingToTheEndLoadsEachNextPageUntilTheLast() throws Exception {
        ShapeLinkActivity activity = Robolectric.buildActivity(ShapeLinkActivity.class).setup().get();
        NotationsFragment fragment = new NotationsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Waits until paging has reached its end.
        TestHost.idleUntil(() -> fragment.nextStart == -1);

        ArrayAdapter<Model> adapter = fragment.getAdapter();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(adapter.getItem(i).getModel("data").getString("id"));
        }
        // Duplicate ids would collapse in the set, so equal sizes mean no notation was added
        // twice.
        assertEquals(adapter.getCount(), ids.size());
        assertTrue(adapter.getCount() > 2);
        assertTrue(fragment.requests > 1);
    }
}
