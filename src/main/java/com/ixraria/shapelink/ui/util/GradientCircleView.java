/*
 * Draws a faint full ring as a track and, over it, an arc whose length follows the progress,
 * painted with a sweep gradient that onSizeChanged fits to the view.
 */
package com.ixraria.shapelink.ui.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import me.twiik.twiikapp.R;

// A ring that fills clockwise from the top with the progress (0..1), shading into the accent colour.
public class GradientCircleView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final SparseArray<Object> tags = new SparseArray<Object>();
    private final int accent;
    /**
     * Not clamped: 0.25 sweeps 90 degrees, and 1 or more draws the whole ring.
     */
    private float progress;

    public GradientCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        accent = getResources().getColor(R.color.colorAccent);
        float width = 8 * getResources().getDisplayMetrics().density;
        for (Paint paint : new Paint[] {track, ring}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
        }
        // Keeps the accent's colour and cuts its alpha to at most 0x40, so an opaque accent shows
        // at about a quarter strength.
        track.setColor(accent & 0x40FFFFFF);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    // Keyed tags stay here: View.setTag(int, Object) takes only resource ids as keys.
    @Override
    public void setTag(int key, Object tag) {
        tags.put(key, tag);
    }

    @Override
    public Object getTag(int key) {
        return tags.get(key);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Half the stroke is inset because the stroke is centred on the path; a 200x100 view with
        // a 16 px stroke gets bounds 58, 8, 142, 92.
        float inset = track.getStrokeWidth() / 2;
        float size = Math.min(w, h);
        bounds.set((w - size) / 2 + inset, (h - size) / 2 + inset, (w + size) / 2 - inset, (h + size) / 2 - inset);
        SweepGradient gradient = new SweepGradient(bounds.centerX(), bounds.centerY(), accent & 0x80FFFFFF, accent);
        Matrix fromTop = new Matrix();
        // A sweep gradient starts at three o'clock; turning it -90 degrees puts its start, and the
        // seam between its two colours, at the top where the arc begins.
        fromTop.setRotate(-90, bounds.centerX(), bounds.centerY());
        gradient.setLocalMatrix(fromTop);
        ring.setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawOval(bounds, track);
        canvas.drawArc(bounds, -90, 360 * progress, false, ring);
    }
}
