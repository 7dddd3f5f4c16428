/*
 * Sets each view's typeface from a font file in the assets, loading each file once and reusing it
 * for every later view in that font.
 */
package com.ixraria.shapelink.ui.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

// A TextView in the Lato font; the Light and Black views pass their own font file.
public class LatoTextView extends TextView {
    /**
     * Static, so the cache lives as long as the process; keys are font names such as
     * "Lato-Regular", which is read from fonts/Lato-Regular.ttf.
     */
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public LatoTextView(Context context) {
        this(context, null);
    }

    public LatoTextView(Context context, AttributeSet attrs) {
        this(context, attrs, "Lato-Regular");
    }

    protected LatoTextView(Context context, AttributeSet attrs, String font) {
        super(context, attrs);
        Typeface typeface = typefaces.get(font);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + font + ".ttf");
            typefaces.put(font, typeface);
        }
        setTypeface(typeface);
    }
}
