/*
 * Holds the three views of one info box, looked up once from its root, and fills them in one call.
 */
package com.ixraria.shapelink.ui.streamlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import me.twiik.twiikapp.R;

/** One box of a summary: a value with its label and icon. */
public class InfoBoxHolder {
    final View root;
    private final TextView value;
    private final TextView label;
    private final ImageView icon;

    InfoBoxHolder(View root) {
        this.root = root;
        value = (TextView) root.findViewById(R.id.infoValue);
        label = (TextView) root.findViewById(R.id.infoLabel);
        icon = (ImageView) root.findViewById(R.id.infoIcon);
    }

    public void update(String value, String label, int iconRes) {
        this.value.setText(value);
        this.label.setText(label);
        icon.setImageResource(iconRes);
        // SummaryBoxHolder.reset hides every box, so filling a box is what shows it again; boxes
        // never given a value stay gone.
        root.setVisibility(View.VISIBLE);
    }
}
