/*
 * Adapts a list of activity Models to a Spinner, drawing the closed view and the dropdown rows the
 * same way from the layout given to the constructor. Each row finds its icon drawable by name at
 * run time.
 */
package com.ixraria.shapelink.ui.diary.edit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.util.Holder;
import com.ixraria.shapelink.ui.util.Utilities;

import java.util.List;

import me.twiik.twiikapp.R;

/**
 * The activities of the activity picker: each row the activity's icon and name.
 */
public class ActivitySpinnerArrayAdapter extends ArrayAdapter<Model> {

    /**
     * Used by getRow for both the closed view and the dropdown rows; the layout must contain views
     * with the ids icon and text.
     */
    private final int layoutRes;

    public ActivitySpinnerArrayAdapter(Context context, int layoutRes, List<Model> activities) {
        super(context, layoutRes, activities);
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    private View getRow(int position, View convertView, ViewGroup parent) {
        Holder holder = Utilities.hold(convertView, layoutRes, parent, LayoutInflater.from(getContext()), R.id.icon, R.id.text);
        Model activity = getItem(position);
        holder.getText(R.id.text).setText(activity.getString("name"));

        // Builds a drawable name from the activity's icon_id, so icon_id "12" looks up workout_12;
        // getIdentifier returns 0 when no such drawable exists, and then workout_55 is shown
        // instead.
        int iconId = getContext().getResources().getIdentifier("workout_" + activity.getString("icon_id"), "drawable", getContext().getPackageName());
        holder.getImage(R.id.icon).setImageResource(iconId != 0 ? iconId : R.drawable.workout_55);
        return holder.root;
    }
}
