/*
 * Base for editor activities that ask before discarding changes: setLoaded(true) snapshots the
 * subclass's current model, and the back key compares a fresh getCurrentModel against that
 * snapshot. Unloaded or unchanged content closes with RESULT_CANCELED. Changed content opens a
 * Yes/No dialog: Yes calls onSave, and No calls onCancel and finishes. The snapshot is kept in the
 * saved instance state, so a recreated activity still compares against the first loaded state.
 */
package com.ixraria.shapelink.ui.diary.edit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;

import me.twiik.twiikapp.R;

import org.apache.commons.lang3.SerializationUtils;

public abstract class SaveHelperShapeLinkActivity extends ShapeLinkActivity {

	protected boolean loaded = false;

	/**
	 * When false, the back key saves straight away without comparing or asking.
	 */
	private boolean dialogEnabled = true;
	private Model originalModel = null;

	public void setDialogEnabled(boolean enabled) {
		this.dialogEnabled = enabled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null) {
			// null when the content had not loaded yet: setLoaded(true) keeps it then
			originalModel = (Model)savedInstanceState.getSerializable("originalModel");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the snapshot across recreation, so edits made before it still count as unsaved.
		outState.putSerializable("originalModel", originalModel);
	}

	@Override
	public void onBackPressed() {
		showSaveDialog();
	}


	abstract protected Model getCurrentModel();

	abstract protected void onSave();

	protected void onCancel() {

	}

	protected void showSaveDialog() {
		if(!dialogEnabled)
		{
			onSave();
			return;
		}
		final Model newModel = getCurrentModel();
		// Before loading finishes there is nothing to lose, so the activity closes without asking.
		if (newModel == null || !loaded || originalModel.equals(newModel)) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			new AlertDialog.Builder(this, R.style.AlertDialog)
					.setTitle(R.string.Save)
					.setMessage(getString(R.string.Do_you_want_to_save_before_you_close))
					.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// A duration of "0" blocks the save; the activity stays open.
							if ("0".equals(newModel.getString("duration"))) {
								Toast.makeText(SaveHelperShapeLinkActivity.this, getString(R.string.You_need_to_enter_time_to_be_able_to_save), Toast.LENGTH_SHORT).show();
							} else {
								onSave();
							}
						}
					}).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					setResult(RESULT_CANCELED);
					onCancel();
					finish();
				}
			}).show();
		}
	}

	public void setLoaded(boolean loadedFlag) {
		View content = findViewById(R.id.content);
		View progress = findViewById(R.id.progress);
		int contentVis = View.GONE;
		int progVis = View.VISIBLE;
		if(loadedFlag) {
			if(originalModel == null)
				originalModel = SerializationUtils.clone(getCurrentModel());
			contentVis = View.VISIBLE;
			progVis = View.GONE;
		}
		if(content != null)
			content.setVisibility(contentVis);
		if(progress != null)
			progress.setVisibility(progVis);
		loaded = loadedFlag;
	}


}
