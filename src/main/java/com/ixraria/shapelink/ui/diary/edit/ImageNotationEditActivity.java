/*
 * Lets the user pick one image and write a description for an image notation, then saves it.
 * onCreate takes the notation from the extra "notation", or builds a new image notation for the
 * extra "date". The picked image is kept in picked and shown as a preview. When an image was
 * picked, saving takes two rounds: upload sends the scaled JPEG, stores the server's answer as the
 * notation's only image, clears picked and calls save again, which then saves the notation and
 * finishes with RESULT_OK.
 */
package com.ixraria.shapelink.ui.diary.edit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.diary.SaveNotationRequest;
import com.ixraria.shapelink.logic.request.diary.UploadNotationImageRequest;
import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.ixraria.shapelink.ui.util.Log;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import me.twiik.twiikapp.R;

/**
 * Posts an image to the diary of the day in extra "date" (or edits the image notation in extra
 * "notation"): the picked image (ACTION_GET_CONTENT) and a description, saved as an "image" notation
 * with the address the server answers for the uploaded picture.
 */
public class ImageNotationEditActivity extends ShapeLinkActivity {
	/**
	 * Request code checked in onActivityResult; results that come back with any other code are
	 * ignored.
	 */
	private static final int PICK_IMAGE = 1;

	private Model notation;
	private ImageView imageView;
	private EditText description;
	/**
	 * Content URI of a newly picked image that is not yet uploaded. It is null when nothing was
	 * picked or once the upload has succeeded, and that null is what lets save go on to the saving
	 * round.
	 */
	private Uri picked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_notation_edit_activity);
		TwiikTitleBar titleBar = (TwiikTitleBar) findViewById(R.id.twiik_title_bar);
		titleBar.setTitle(getString(R.string.Add_image));
		titleBar.setBackFinishes(this);
		titleBar.addMenuItem(new TwiikTitleBar.MenuItem(getString(R.string.Save), new Runnable() {
			@Override
			public void run() {
				save();
			}
		}), this);

		notation = (Model) getIntent().getSerializableExtra("notation");
		if (notation == null) {
			notation = Model.of("notation_type", "image", "date", getIntent().getStringExtra("date"));
		}
		imageView = (ImageView) findViewById(R.id.image);
		description = (EditText) findViewById(R.id.inputDescription);
		description.setText(notation.getString("description"));
		findViewById(R.id.pickImage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
				startActivityForResult(pick, PICK_IMAGE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one that returns no data, leaves the earlier choice (or no choice)
		// in place.
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
			picked = data.getData();
			// This is only a preview: Picasso fits the picture within 1024 by 1024 and never
			// enlarges small ones. upload decodes and scales the image again on its own.
			Picasso.with(this).load(picked).resize(1024, 1024).centerInside().onlyScaleDown().into(imageView);
		}
	}

	private void save() {
		// An edited notation that already has images can be saved without a new pick. A notation
		// with no images needs a picked image first.
		if (picked == null && notation.getModelList("images").isEmpty()) {
			Toast.makeText(this, R.string.Pick_an_image, Toast.LENGTH_SHORT).show();
			return;
		}
		// A new pick is uploaded first. upload calls save again after clearing picked, so this
		// branch runs once per pick.
		if (picked != null) {
			upload();
			return;
		}
		// The description is read only in the saving round, so text typed while the upload runs is
		// still included.
		notation.put("description", description.getText().toString());
		getShapeLinkManager().execute(new SaveNotationRequest(notation), new ToastingModelListener(this) {
			@Override
			protected void onSuccess(Model model) {
				setResult(RESULT_OK);
				finish();
			}
		}.progress(R.string.general_saving_progress));
	}

	/** Uploads the picked image, at most 1024 pixels a side, as a JPEG; then saves the notation with its address. */
	private void upload() {
		Bitmap image;
		try (InputStream in = getContentResolver().openInputStream(picked)) {
			image = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			Log.exception(e);
			Toast.makeText(this, R.string.Pick_an_image, Toast.LENGTH_SHORT).show();
			return;
		}
		if (image == null) { // not a picture the decoder reads
			Toast.makeText(this, R.string.Pick_an_image, Toast.LENGTH_SHORT).show();
			return;
		}
		// Caps the longer side at 1024 and never enlarges. For example, 4000×3000 gives 1024/4000
		// = 0.256, so the result is 1024×768; 800×600 keeps a scale of 1.
		float scale = Math.min(1f, 1024f / Math.max(image.getWidth(), image.getHeight()));
		// This runs even at scale 1 and then yields a bitmap of the same size.
		image = Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale), true);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// JPEG quality is 90 out of 100.
		image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		getShapeLinkManager().execute(new UploadNotationImageRequest(jpeg.toByteArray()), new ToastingModelListener(this) {
			@Override
			protected void onSuccess(Model uploaded) {
				picked = null;
				// The uploaded image replaces any images the notation had before and becomes its
				// only image.
				notation.put("images", Collections.singletonList(uploaded));
				save();
			}
		}.progress(R.string.general_saving_progress));
	}
}
