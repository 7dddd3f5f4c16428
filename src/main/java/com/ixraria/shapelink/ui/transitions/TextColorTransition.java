/*
 * Supplies ValueTransition with a TextView's current text colour; other views yield null and are
 * never animated.
 */
package com.ixraria.shapelink.ui.transitions;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.TextView;

// Animates a TextView's text colour.
public class TextColorTransition extends ValueTransition {

    @Override
    Object read(View view) {
        return view instanceof TextView ? ((TextView) view).getCurrentTextColor() : null;
    }

    @Override
    Animator animate(View view, Object from, Object to) {
        // ofArgb blends each colour channel separately, and the "textColor" name reaches
        // TextView.setTextColor(int) by reflection.
        return ObjectAnimator.ofArgb(view, "textColor", (Integer) from, (Integer) to);
    }
}
