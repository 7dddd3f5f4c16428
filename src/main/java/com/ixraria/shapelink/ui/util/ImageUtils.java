package com.ixraria.shapelink.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

// Bitmap helpers for the workout screens' blurred backgrounds.
public class ImageUtils {

    // The drawable blurred (by Utilities.blurImage), as a bitmap that can be drawn on.
    public static Bitmap blurResource(int drawableRes, Context context) {
        return Utilities.blurImage(context, drawableRes).copy(Bitmap.Config.ARGB_8888, true);
    }

    // Darkens the bitmap in place.
    public static void darken(Bitmap bitmap) {
        new Canvas(bitmap).drawColor(0x80000000);
    }

    // The largest centred square of the bitmap; with recycle the source is freed.
    public static Bitmap square(Bitmap bitmap, boolean recycle) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
        if (recycle && square != bitmap) {
            bitmap.recycle();
        }
        return square;
    }
}
