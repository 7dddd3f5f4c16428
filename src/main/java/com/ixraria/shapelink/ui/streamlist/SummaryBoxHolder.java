package com.ixraria.shapelink.ui.streamlist;

import android.view.View;
import android.widget.TextView;

import me.twiik.twiikapp.R;

/** The summary boxes of notation_item_summary_part: a title over rows of info boxes. */
public class SummaryBoxHolder {
    private static final int[] ROWS = {R.id.infoBox0, R.id.infoBox1, R.id.infoBox2, R.id.infoBox3, R.id.infoBox4, R.id.infoBox5, R.id.infoBox6};

    public final TextView title;
    public final InfoBoxHolder[] rows = new InfoBoxHolder[ROWS.length];

    public SummaryBoxHolder(View view) {
        title = (TextView) view.findViewById(R.id.summaryTitle);
        for (int i = 0; i < ROWS.length; i++) {
            rows[i] = new InfoBoxHolder(view.findViewById(ROWS[i]));
        }
    }

    // Hides the title and every box until they are given a value
    public void reset() {
        title.setVisibility(View.GONE);
        for (InfoBoxHolder row : rows) {
            row.root.setVisibility(View.GONE);
        }
    }
}
