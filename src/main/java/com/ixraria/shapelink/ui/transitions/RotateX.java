/*
 * Supplies ValueTransition with the view's rotation about the horizontal axis, captured as a boxed
 * Float, and an ObjectAnimator on View.ROTATION_X between two captured values.
 */
package com.ixraria.shapelink.ui.transitions;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

// Animates a view's rotationX.
public class RotateX extends ValueTransition {

    @Override
    Object read(View view) {
        return view.getRotationX();
    }

    @Override
    Animator animate(View view, Object from, Object to) {
        return ObjectAnimator.ofFloat(view, View.ROTATION_X, (Float) from, (Float) to);
    }
}
