/*
 * Supplies ValueTransition with the view's rotation in degrees, captured as a boxed Float, and an
 * ObjectAnimator on View.ROTATION between two captured values.
 */
package com.ixraria.shapelink.ui.transitions;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

// Animates a view's rotation.
public class Rotate extends ValueTransition {

    @Override
    Object read(View view) {
        return view.getRotation();
    }

    @Override
    Animator animate(View view, Object from, Object to) {
        return ObjectAnimator.ofFloat(view, View.ROTATION, (Float) from, (Float) to);
    }
}
