/*
 * A LatoTextView set in Lato Black, loaded from fonts/Lato-Black.ttf in the assets through the
 * shared typeface cache.
 */
package com.ixraria.shapelink.ui.util;

import android.content.Context;
import android.util.AttributeSet;

public class LatoBlackTextView extends LatoTextView {

    public LatoBlackTextView(Context context) {
        this(context, null);
    }

    public LatoBlackTextView(Context context, AttributeSet attrs) {
        super(context, attrs, "Lato-Black");
    }
}
