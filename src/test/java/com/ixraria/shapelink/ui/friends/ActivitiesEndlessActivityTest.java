/*
 * Exercises the endless activities list against the API server that the TestHost rule supplies.
 * save seeds twenty step notations over HTTP before the activity starts. The test then pages to
 * the end, deletes from the first page and checks that the next page neither repeats nor skips an
 * item. It also checks that a delete after the last page brings in nothing new and logs no error.
 * delete works through a row's long-click popup menu and returns the removed item's id, so the
 * caller can check that the id never comes back.
 */
package com.ixraria.shapelink.ui.friends;

import android.os.Looper;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.model.Model;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import api.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesEndlessActivityTest {
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void pagesThroughTheLatestActivitiesAndKeepsPagingRightAfterDeletes() throws Exception {
        // Anna's five latest activities and twenty more steps: two pages of twenty
        for (int day = 1; day <= 20; day++) {
            // %02d zero-pads the day, so every date has two digits; day 5 is saved with the value
            // 1005.
            save(host.api, String.format("{\"notation_type\": \"steps\", \"date\": \"2019-12-%02d\", \"value\": %d}", day, 1000 + day));
        }
        // setup() runs the activity through create, start and resume, so the list is laid out and
        // loading before the first check.
        ActivitiesEndlessActivity activity = Robolectric.buildActivity(ActivitiesEndlessActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        ArrayAdapter<Model> adapter = (ArrayAdapter<Model>) list.getAdapter();
        // The child-count condition matters too, because delete long-clicks a row view, which must
        // exist first.
        TestHost.idleUntil(() -> adapter.getCount() == 20 && list.getChildCount() > 0);

        // a delete on the first page: the next page starts one earlier, so that nothing is skipped
        String deleted = delete(list, 0);
        // Jumping to the last position reaches the end of the list, which the test relies on to
        // fetch the next page.
        list.setSelection(adapter.getCount() - 1);
        // Twenty loaded, minus one deleted, plus the five left on the server gives 24.
        TestHost.idleUntil(() -> adapter.getCount() == 24);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(adapter.getItem(i).getModel("data").getString("id"));
        }
        // 24 distinct ids for 24 rows means the second page repeated nothing; a skipped item would
        // have kept the count at 23.
        assertEquals(24, ids.size());
        assertFalse(ids.contains(deleted));

        // a delete after the last page: no more pages are asked for
        list.setSelection(adapter.getCount() - 1);
        // Waits until the final row is really on screen, so that childCount - 1 below addresses
        // the last adapter item.
        TestHost.idleUntil(() -> list.getLastVisiblePosition() == adapter.getCount() - 1);
        // Clears older logs so that only errors caused by this delete are checked.
        ShadowLog.clear();
        delete(list, list.getChildCount() - 1);
        // Nothing should happen here, so there is no condition to wait for; 50 rounds of idling
        // with 10 ms sleeps give a stray page request time to show up.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // 24 minus the deleted row is 23; anything more would mean another page was fetched.
        assertEquals(23, adapter.getCount());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Twiik")) {
            assertFalse(item.msg, item.type == Log.ERROR);
        }
    }

    /** Deletes the item of the visible row through its long-click menu; answers the deleted notation's id. */
    private static String delete(ListView list, int row) throws Exception {
        ArrayAdapter<?> adapter = (ArrayAdapter<?>) list.getAdapter();
        int count = adapter.getCount();
        // row counts from the first visible row, so the first visible position is added to get the
        // adapter index; the id is read before the item disappears.
        String id = ((Model) adapter.getItem(list.getFirstVisiblePosition() + row)).getModel("data").getString("id");
        list.getChildAt(row).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener directly with item id 1, the delete entry, rather than
        // clicking a shown popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        // count was captured before the click, so this waits for exactly one removal.
        TestHost.idleUntil(() -> adapter.getCount() == count - 1);
        return id;
    }

    /** Saves a notation of Anna's straight to the API. */
    static void save(ApiServer api, String notation) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(api.getBaseUrl() + "diary/notations").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer anna-token");
        connection.setDoOutput(true);
        connection.getOutputStream().write(notation.getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the POST and reads the status; any status but 200 fails the test
        // at the point of seeding.
        assertEquals(200, connection.getResponseCode());
    }
}
