/*
 * Draws the largest circle that fits the view, centred and filled with the accent colour.
 */
package com.ixraria.shapelink.ui.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import me.twiik.twiikapp.R;

// A filled circle in the accent colour.
public class ColoredCircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColoredCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.colorAccent));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the shorter side: a 100x60 view gets centre (50, 30) and radius 30.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
