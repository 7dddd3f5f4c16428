/*
 * Supplies ValueTransition with a TextView's text size in pixels; other views yield null and are
 * left alone.
 */
package com.ixraria.shapelink.ui.transitions;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

// Animates a TextView's text size.
public class TextSizeTransition extends ValueTransition {

    @Override
    Object read(View view) {
        return view instanceof TextView ? ((TextView) view).getTextSize() : null;
    }

    @Override
    Animator animate(final View view, Object from, Object to) {
        ValueAnimator animator = ValueAnimator.ofFloat((Float) from, (Float) to);
        // getTextSize is in pixels, so each frame sets the size with COMPLEX_UNIT_PX; the plain
        // setTextSize(float) would read the number as sp and scale it again.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) animation.getAnimatedValue());
            }
        });
        return animator;
    }
}
