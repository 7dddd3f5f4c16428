/*
 * Lists the coaches' programs from GetCoachesRequest in a ListView created in code and placed in
 * the activity's fragment container. The adapter and click listener are set only when the load
 * succeeds, so until then the list is empty. Each row shows the coach's name and image with the
 * program's "product"; a tap hands that coach entry and its position to NewCoachActivity.
 */
package com.ixraria.shapelink.ui.coaches;

import android.app.Activity;
import android.content.Intent;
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
import com.ixraria.shapelink.logic.request.account.GetCoachesRequest;
import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.ixraria.shapelink.ui.util.Utilities;

import java.util.List;

import me.twiik.twiikapp.R;

/** The coaches and their programs; a tap opens the program. */
public class CoachActivity extends ShapeLinkActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, CoachActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_framelayout_activity);
        TwiikTitleBar titleBar = (TwiikTitleBar) findViewById(R.id.twiik_title_bar);
        titleBar.setBackFinishes(this);
        titleBar.setTitle(getString(R.string.Coaches));

        // final so the listener can attach the adapter once the answer arrives.
        final ListView listView = new ListView(this);
        ((FrameLayout) findViewById(R.id.fragment_container)).addView(listView);
        getShapeLinkManager().load(new GetCoachesRequest(), new ToastingModelListener(this) {
            @Override
            protected void onSuccess(Model model) {
                // final so the click listener can look up the tapped entry by position.
                final List<Model> coaches = model.getModelList("coaches");
                // The layout id passed to ArrayAdapter is not used to draw rows, because getView
                // is overridden and inflates user_list_item itself.
                listView.setAdapter(new ArrayAdapter<Model>(CoachActivity.this, R.layout.user_list_item, coaches) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = convertView;
                        // Reuses a recycled row when the ListView offers one and inflates only
                        // otherwise.
                        if (view == null) {
                            view = LayoutInflater.from(getContext()).inflate(R.layout.user_list_item, parent, false);
                        }
                        Model coach = getItem(position);
                        // Each entry nests the person under "coach" and then "user", while the
                        // entry itself carries program fields such as "product"; a name X and
                        // product Y show as "X: Y".
                        Model user = coach.getModel("coach").getModel("user");
                        ((TextView) view.findViewById(R.id.user_list_item_name)).setText(user.getString("name") + ": " + coach.getString("product"));
                        Utilities.instance().niceLoad(getContext(), user.getString("image")).into((ImageView) view.findViewById(R.id.user_list_item_image));
                        return view;
                    }
                });
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The adapter is backed by this same list, so the adapter position is also
                        // the list index.
                        NewCoachActivity.start(CoachActivity.this, coaches.get(position), position);
                    }
                });
            }
        });
    }
}
