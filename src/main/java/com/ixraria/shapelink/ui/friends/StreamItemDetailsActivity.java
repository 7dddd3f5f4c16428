/*
 * Shows a single stream item. start() passes its id as the "id" extra, and onCreate puts a
 * ListView with a StreamListAdapter into the frame container. It then requests the item and adds
 * it to the adapter when it arrives. The list stays empty until then, and on failure the listener
 * only shows a toast.
 */
package com.ixraria.shapelink.ui.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.friends.GetStreamItemRequest;
import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.ixraria.shapelink.ui.streamlist.StreamListAdapter;

import me.twiik.twiikapp.R;

/** One stream item, loaded by its id, shown as the stream shows it. */
public class StreamItemDetailsActivity extends ShapeLinkActivity {

    /**
     * Open the screen through here so the id goes in under the key that onCreate reads.
     */
    public static void start(Activity activity, String streamItemId) {
        Intent intent = new Intent(activity, StreamItemDetailsActivity.class);
        intent.putExtra("id", streamItemId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_framelayout_activity);
        TwiikTitleBar titleBar = (TwiikTitleBar) findViewById(R.id.twiik_title_bar);
        titleBar.setBackFinishes(this);
        titleBar.setTitle(getString(R.string.Post));

        final StreamListAdapter adapter = new StreamListAdapter(this, getShapeLinkManager(), true);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        ((FrameLayout) findViewById(R.id.fragment_container)).addView(listView);

        // Each onCreate, including after rotation, fetches the item again, since nothing is kept
        // in saved state.
        getShapeLinkManager().execute(new GetStreamItemRequest(getIntent().getStringExtra("id")), new ToastingModelListener(this) {
            @Override
            protected void onSuccess(Model item) {
                adapter.add(item);
            }
        });
    }
}
