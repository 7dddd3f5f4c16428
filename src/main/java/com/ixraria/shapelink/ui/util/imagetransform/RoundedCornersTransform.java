package com.ixraria.shapelink.ui.util.imagetransform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

// Rounds an image's corners: all four (a rest thumbnail, standing alone), or only the left ones
// (an exercise thumbnail, whose right edge meets the item's text).
public class RoundedCornersTransform implements Transformation {
    private final boolean allCorners;

    public RoundedCornersTransform(boolean allCorners) {
        this.allCorners = allCorners;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        float radius = Math.min(width, height) / 8f;
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Without the right corners the rounded box reaches past the right edge, which cuts them off square
        new Canvas(output).drawRoundRect(new RectF(0, 0, allCorners ? width : width + radius, height), radius, radius, paint);
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        return "rounded_corners_" + allCorners;
    }
}
