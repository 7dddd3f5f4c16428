/*
 * Paints a filled path behind its children. The constructor reads the tail side and the colour.
 * onSizeChanged rebuilds the path from the new width and height, and onDraw only fills it.
 */
package com.ixraria.shapelink.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import me.twiik.twiikapp.R;

// The bubble around a chat message (its child): a rounded box with a small tail at the top, on the left or (app:tailRight) the right.
public class SpeechBalloon extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final boolean tailRight;

    public SpeechBalloon(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpeechBalloon);
        tailRight = a.getBoolean(R.styleable.SpeechBalloon_tailRight, false);
        a.recycle();
        paint.setColor(getResources().getColor(R.color.speech_balloon));
        // A FrameLayout skips onDraw unless this flag is cleared, and without onDraw the balloon
        // would never be painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The tail is 8dp. With density 2, w=200 and h=100 on the left side: tail=16, the box
        // spans x 16..200 with corner radius 24, and the triangle runs (16,16) → (0,24) → (16,48).
        float tail = 8 * getResources().getDisplayMetrics().density;
        float edge = tailRight ? w - tail : tail;
        path.reset();
        path.addRoundRect(new RectF(tailRight ? 0 : tail, 0, tailRight ? w - tail : w, h), 1.5f * tail, 1.5f * tail, Path.Direction.CW);
        path.moveTo(edge, tail);
        // The tip sits at the view's outer edge, 1.5 tails down from the top.
        path.lineTo(tailRight ? w : 0, 1.5f * tail);
        path.lineTo(edge, 3 * tail);
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}
