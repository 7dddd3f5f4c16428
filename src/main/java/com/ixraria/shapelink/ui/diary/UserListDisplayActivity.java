/*
 * Lists users whose Models arrive as a serialized List in the extra "users", in a ListView built
 * in code under a title bar titled Pepps. Each row shows a display name and an image, and a tap
 * opens ProfileActivity with that user's "id". Nothing is loaded from the network; the list shows
 * exactly what the caller put in the intent.
 */
package com.ixraria.shapelink.ui.diary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.profiles.ProfileActivity;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.ixraria.shapelink.ui.util.Utilities;

import java.util.List;

import me.twiik.twiikapp.R;

/** The users handed over in the extra "users" (those who pepped a notation); a tap opens a user's profile. */
public class UserListDisplayActivity extends ShapeLinkActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_framelayout_activity);
        TwiikTitleBar titleBar = (TwiikTitleBar) findViewById(R.id.twiik_title_bar);
        titleBar.setBackFinishes(this);
        titleBar.setTitle(getString(R.string.Pepps));

        final List<Model> users = (List<Model>) getIntent().getSerializableExtra("users");
        ListView listView = new ListView(this);
        // Backed by the same list the click listener reads, so adapter positions and list indices
        // agree.
        listView.setAdapter(new ArrayAdapter<Model>(this, R.layout.user_list_item, users) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // Reuses a recycled row when one is offered and inflates a new one only otherwise.
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.user_list_item, parent, false);
                }
                Model user = getItem(position);
                String name = user.getString("name");
                // Falls back to the username when the name is null or empty; for example, an empty
                // name with username "runner1" shows "runner1".
                if (name == null || name.equals("")) {
                    name = user.getString("username");
                }
                ((TextView) view.findViewById(R.id.user_list_item_name)).setText(name);
                Utilities.instance().niceLoad(getContext(), user.getString("image")).into((ImageView) view.findViewById(R.id.user_list_item_image));
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProfileActivity.start(UserListDisplayActivity.this, users.get(position).getString("id"));
            }
        });
        ((FrameLayout) findViewById(R.id.fragment_container)).addView(listView);
    }
}
