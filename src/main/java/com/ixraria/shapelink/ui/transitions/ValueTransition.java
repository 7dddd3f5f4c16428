package com.ixraria.shapelink.ui.transitions;

import android.animation.Animator;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewGroup;

// Captures one value of each view at the start and the end of a scene change and animates the views whose value changed.
abstract class ValueTransition extends Transition {
    private final String key = getClass().getName();

    // The view's value, or null when the transition does not apply to the view.
    abstract Object read(View view);

    abstract Animator animate(View view, Object from, Object to);

    @Override
    public void captureStartValues(TransitionValues values) {
        capture(values);
    }

    @Override
    public void captureEndValues(TransitionValues values) {
        capture(values);
    }

    private void capture(TransitionValues values) {
        Object value = read(values.view);
        if (value != null) {
            values.values.put(key, value);
        }
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        if (startValues == null || endValues == null) {
            return null;
        }
        Object from = startValues.values.get(key);
        Object to = endValues.values.get(key);
        return from == null || from.equals(to) ? null : animate(endValues.view, from, to);
    }
}
