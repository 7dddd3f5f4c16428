/*
 * Lets the user turn a picked image and upload it as the profile picture. onCreate decodes the
 * image from the content URI in the intent and shows it; each tap replaces the bitmap with a copy
 * turned 90 degrees clockwise, and save compresses whichever bitmap is current and sends it. The
 * result is RESULT_OK only after the upload succeeds.
 */
package com.ixraria.shapelink.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.account.UploadProfilePictureRequest;
import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import me.twiik.twiikapp.R;

// Shows the picked image; a tap turns it a quarter, Save uploads it as the user's picture.
public class AdjustImageActivity extends ShapeLinkActivity {
    /**
     * The caller puts the image's Uri under this key as a Parcelable extra.
     */
    public static final String EXTRA_IMAGE_URI = "extra image uri";

    private ImageView imageView;
    private Bitmap image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adjust_image_activity);
        TwiikTitleBar titleBar = (TwiikTitleBar) findViewById(R.id.twiik_title_bar);
        titleBar.setTitle(getString(R.string.Profile_picture));
        titleBar.setBackFinishes(this);
        titleBar.addMenuItem(new TwiikTitleBar.MenuItem(getString(R.string.Save), new Runnable() {
            @Override
            public void run() {
                save();
            }
        }), this);

        // try-with-resources closes the stream either way; when it cannot be read, the error is
        // logged and the screen closes before any view is set up.
        try (InputStream in = getContentResolver().openInputStream((Uri) getIntent().getParcelableExtra(EXTRA_IMAGE_URI))) {
            image = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.exception(e);
            finish();
            return;
        }

        imageView = (ImageView) findViewById(R.id.adjust_image_image);
        imageView.setImageBitmap(image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                // Rotation swaps the sides, so a 400x300 bitmap becomes 300x400; true filters the
                // pixels while resampling.
                image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                imageView.setImageBitmap(image);
            }
        });
    }

    private void save() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Compressed to JPEG at quality 90 in memory, and the bytes are handed to the upload
        // request.
        image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        getShapeLinkManager().execute(new UploadProfilePictureRequest(jpeg.toByteArray()), new ToastingModelListener(this) {
            @Override
            protected void onSuccess(Model user) {
                // RESULT_OK tells the caller that the picture changed.
                setResult(RESULT_OK);
                finish();
            }
        }.progress(R.string.general_saving_progress));
    }
}
