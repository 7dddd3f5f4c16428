/*
 * bindToPager rebuilds one equal-width title per page and tracks the pager's scroll as a
 * fractional page position. onDraw draws a 3dp bar under the slot at that position, so the bar
 * slides between titles during a swipe.
 */
package com.ixraria.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import me.twiik.twiikapp.R;

// The titles of a ViewPager's pages side by side, the current one underlined; tapping a title turns to its page.
public class SwipeStrip extends LinearLayout {
    private final Paint indicator = new Paint();
    private float position;

    public SwipeStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        indicator.setColor(getResources().getColor(R.color.colorAccent));
    }

    public void bindToPager(final ViewPager pager) {
        // Titles from an earlier binding are removed so that the child count matches the current
        // adapter.
        removeAllViews();
        // The pager must already have its adapter, or getCount() fails on null.
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int page = i;
            TextView title = new TextView(getContext());
            title.setText(adapter.getPageTitle(i));
            title.setGravity(Gravity.CENTER);
            // These values are raw pixels, not dp.
            title.setPadding(0, 24, 0, 24);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            // Zero width with weight 1 shares the width equally, which is what onDraw assumes when
            // it divides by the child count.
            addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // The bar starts under the current page, since no scroll event has come yet.
        position = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int page, float offset, int offsetPixels) {
                // On page 1 with offset 0.25, position is 1.25. With 4 titles across 400px, the
                // bar spans x 125..225.
                position = page + offset;
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before binding, or with an empty adapter, there is no title and nothing is drawn.
        if (getChildCount() > 0) {
            float width = getWidth() / (float) getChildCount();
            float height = 3 * getResources().getDisplayMetrics().density;
            canvas.drawRect(position * width, getHeight() - height, (position + 1) * width, getHeight(), indicator);
        }
    }
}
