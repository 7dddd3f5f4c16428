/*
 * Builds a horizontal title bar by inflating its layout into itself and keeping the back view,
 * title text and menu container found there. The back view is made visible once an action is set,
 * and menu items are appended as centred text buttons in the order they are added. Callers set the
 * title, the back behaviour and the items after construction.
 */
package com.ixraria.shapelink.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.twiik.twiikapp.R;

// The app's own title bar: a back button, the title and text buttons for the screen's actions.
public class TwiikTitleBar extends LinearLayout {

    private final View back;
    private final TextView title;
    private final ViewGroup menu;

    // A text button in the title bar; highlighted items (the screen's main action) show in the accent colour.
    public static class MenuItem {
        final String title;
        final Runnable action;
        final boolean highlighted;

        public MenuItem(String title, Runnable action) {
            // Items made with this constructor are highlighted.
            this(title, action, true);
        }

        public MenuItem(String title, Runnable action, boolean highlighted) {
            this.title = title;
            this.action = action;
            this.highlighted = highlighted;
        }
    }

    public TwiikTitleBar(Context context) {
        // Chains to the two-argument constructor so bars made in code get the same setup.
        this(context, null);
    }

    public TwiikTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.color.colorPrimary);
        // Inflating with this view as root attaches the layout's children directly, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.twiik_title_bar, this);
        back = findViewById(R.id.twiik_title_bar_back);
        title = (TextView) findViewById(R.id.twiik_title_bar_title);
        menu = (ViewGroup) findViewById(R.id.twiik_title_bar_menu);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setBackAction(View.OnClickListener action) {
        back.setOnClickListener(action);
        // Made visible here, together with its listener.
        back.setVisibility(VISIBLE);
    }

    public void setBackFinishes(final Activity activity) {
        setBackAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    public void addMenuItem(final MenuItem item, Activity activity) {
        TextView button = new TextView(activity);
        button.setText(item.title);
        button.setGravity(Gravity.CENTER);
        // The padding is in raw pixels, while the text size below is in scaled pixels.
        button.setPadding(32, 0, 32, 0);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // A highlighted item uses the accent colour, any other plain white.
        button.setTextColor(getResources().getColor(item.highlighted ? R.color.colorAccent : android.R.color.white));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.action.run();
            }
        });
        // Each call appends one more button at the end; adding the same item twice gives two
        // buttons.
        menu.addView(button, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }
}
