/*
 * Array adapter that shows notations in one of two layouts. The stream layout carries the poster's
 * name, picture, posting time and comment and pepp counts; the details layout hides its planned
 * area. handleNotationType reuses a given view, clears its summary and fills the common parts. It
 * then passes the holder to the workout handler for "workout" notations and to the value handler
 * for every other type.
 */
package com.ixraria.shapelink.ui.streamlist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.util.Utilities;

import me.twiik.twiikapp.R;

/**
 * Notations as items: each is shown by the handler of its notation type in a NotationItemHolder,
 * which stays the item view's tag.
 */
public class NotationListAdapter extends ArrayAdapter<Model> {

    /**
     * Fixed by the ItemView given to the constructor; it chooses both the layout and which parts
     * of the holder are filled.
     */
    private final boolean stream;
    private final LayoutInflater layoutInflater;
    private final BaseHandler workoutHandler;
    private final BaseHandler valueHandler;

    // updatable: whether adding and clearing items updates the views by itself
    public NotationListAdapter(Activity activity, ItemView itemView, boolean updatable) {
        super(activity, 0);
        stream = itemView == ItemView.Stream;
        layoutInflater = LayoutInflater.from(activity);
        workoutHandler = new WorkoutHandler(activity, itemView);
        valueHandler = new ValueHandler(activity, itemView);
        // With updatable false, add and clear don't refresh the list, so callers must call
        // notifyDataSetChanged themselves.
        setNotifyOnChange(updatable);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return handleNotationType(getItem(position), convertView, parent, stream ? R.layout.notation_stream_item : R.layout.notation_details_item);
    }

    /**
     * layoutRes is used only when a new view is inflated; a reused convertView keeps the layout it
     * was made with.
     */
    public View handleNotationType(Model item, View convertView, ViewGroup parent, int layoutRes) {
        View view = convertView;
        if (view == null) {
            view = layoutInflater.inflate(layoutRes, parent, false);
            // The holder is made once per inflated view and stays as its tag, so reused views skip
            // the view lookups.
            view.setTag(new NotationItemHolder(view));
        }
        NotationItemHolder holder = (NotationItemHolder) view.getTag();
        // A reused view still holds the previous item's summary, so it is emptied before the
        // handler fills it again.
        holder.summaryLayout.removeAllViews();
        holder.commentText.setText(item.getString("description"));
        if (stream) {
            holder.plannedIndicator.setVisibility(View.GONE);
            holder.commentsAndPepps.setVisibility(View.VISIBLE);
            holder.profileUserName.setText(item.getString("username"));
            Utilities.instance().niceLoad(getContext(), item.getString("user_image")).into(holder.profileImage);
            Utilities.timeAgo(getContext(), holder.postedText, item.getString("created_at"));
            holder.noOfComments.setText(item.getString("comment_count"));
            holder.noOfPepps.setText(item.getString("pepp_count"));
        } else
            holder.plannedLayout.setVisibility(View.GONE);
        ("workout".equals(item.getString("notation_type")) ? workoutHandler : valueHandler).update(item, holder);
        return view;
    }
}
