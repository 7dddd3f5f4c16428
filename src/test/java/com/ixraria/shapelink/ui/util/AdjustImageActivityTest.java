/*
 * Checks the image-adjust screen: it opens a picked picture from a file URI, a tap on the image
 * turns the picture, and save uploads it and finishes with RESULT_OK. The upload is then fetched
 * back from the test host's API as images/1 to confirm its size.
 */
package com.ixraria.shapelink.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ViewGroup;

import com.ixraria.shapelink.TestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import me.twiik.twiikapp.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdjustImageActivityTest {

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void aTapTurnsThePictureAndSaveUploadsIt() throws Exception {
        File picked = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 4 by 2 picture, wider than tall, so a quarter turn shows up as swapped width and
            // height in the upload.
            Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdjustImageActivity.class).putExtra("extra image uri", Uri.fromFile(picked));
        AdjustImageActivity activity = Robolectric.buildActivity(AdjustImageActivity.class, intent).setup().get();

        activity.findViewById(R.id.adjust_image_image).performClick();
        ((ViewGroup) activity.findViewById(R.id.twiik_title_bar_menu)).getChildAt(0).performClick();
        TestHost.idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The first upload on a fresh host is fetched as images/1; a size of 2 wide by 4 high
        // shows that the 4 by 2 picture was turned once.
        try (InputStream in = new URL(host.api.getBaseUrl() + "images/1").openStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(in);
            assertEquals(2, uploaded.getWidth());
            assertEquals(4, uploaded.getHeight());
        }
    }
}
