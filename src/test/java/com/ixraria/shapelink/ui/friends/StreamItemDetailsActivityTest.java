/*
 * Opens StreamItemDetailsActivity for one stream item id and checks the single row it shows. The
 * tests cover the text of a friendship item and a friend's workout summary. One test changes the
 * adapter's Model in place and calls getView again with the old row, checking that a reused row
 * follows its new data. Another toggles the pepp button against the API server and reads the count
 * from the row.
 */
package com.ixraria.shapelink.ui.friends;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.streamlist.StreamListAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import me.twiik.twiikapp.R;

import static com.ixraria.shapelink.ui.messaging.ConversationActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StreamItemDetailsActivityTest {

    @Rule
    public final TestHost host = new TestHost();

    /**
     * The list is taken as the first child of fragment_container, and the wait lasts until it has
     * exactly one row.
     */
    static ListView start(String id) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamItemDetailsActivity.class).putExtra("id", id);
        StreamItemDetailsActivity activity = Robolectric.buildActivity(StreamItemDetailsActivity.class, intent).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) activity.findViewById(R.id.fragment_container)).getChildAt(0);
        TestHost.idleUntil(() -> list.getChildCount() == 1);
        return list;
    }

    @Test
    public void showsTheStreamItem() throws Exception {
        assertEquals("anna became friends with bo", texts(start("204")).get(0));
    }

    @Test
    public void aReusedRowShowsThePeppButtonAndPictureOfItsNewItem() throws Exception {
        ListView list = start("203");
        StreamListAdapter adapter = (StreamListAdapter) list.getAdapter();
        // Changing this nested Model in place changes what the next getView call draws for
        // position 0.
        Model user = adapter.getItem(0).getModel("user");
        // With user id 1 the pepp button is GONE; switching to 2 and passing the old row as
        // convertView shows that the adapter makes the button visible again rather than keeping
        // the stale GONE.
        user.put("id", 1);
        View row = adapter.getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.peppButton).getVisibility());
        user.put("id", 2);
        assertEquals(View.VISIBLE, adapter.getView(0, row, list).findViewById(R.id.peppButton).getVisibility());

        ListView images = start("202");
        StreamListAdapter imageAdapter = (StreamListAdapter) images.getAdapter();
        Model image = imageAdapter.getItem(0).getModel("object");
        List<Model> pictures = image.getModelList("images");
        // The first draw happens with an empty image list; after the pictures are put back, the
        // reused row must show imageView again.
        image.put("images", new ArrayList<Model>());
        View imageRow = imageAdapter.getView(0, null, images);
        image.put("images", pictures);
        assertEquals(View.VISIBLE, imageAdapter.getView(0, imageRow, images).findViewById(R.id.imageView).getVisibility());
    }

    @Test
    public void aFriendsWorkoutShowsItsSummaryAndTogglesItsPepp() throws Exception {
        ListView list = start("201");
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.contains("bo") && shown.contains("Bike to work") && shown.contains("Time: 45 min"));
        // The item starts with one pepp; the first click takes it back to "0", and the second
        // restores "1".
        assertEquals("1", texts(list.getChildAt(0).findViewById(R.id.no_of_pepps)).get(0));

        list.getChildAt(0).findViewById(R.id.peppButton).performClick();
        TestHost.idleUntil(() -> texts(list.getChildAt(0).findViewById(R.id.no_of_pepps)).get(0).equals("0"));
        list.getChildAt(0).findViewById(R.id.peppButton).performClick();
        TestHost.idleUntil(() -> texts(list.getChildAt(0).findViewById(R.id.no_of_pepps)).get(0).equals("1"));
    }
}
