/*
 * A LatoTextView set in Lato Light, loaded from fonts/Lato-Light.ttf in the assets through the
 * shared typeface cache.
 */
package com.ixraria.shapelink.ui.util;

import android.content.Context;
import android.util.AttributeSet;

public class LatoLightTextView extends LatoTextView {

    public LatoLightTextView(Context context) {
        this(context, null);
    }

    public LatoLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs, "Lato-Light");
    }
}
