/*
 * Shows a single-choice dialog of the feeling options with nothing preselected. Tapping an option
 * builds a feeling notation for today, with the option's index as value and its text as feeling,
 * and sends it with SaveNotationRequest. The dialog is dismissed only on success, so a failed save
 * leaves it open after the toast; Cancel closes it without saving. The caller's dismiss listener
 * runs whichever way the dialog closes.
 */
package com.ixraria.shapelink.ui.diary.mood;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.model.S;
import com.ixraria.shapelink.logic.request.diary.SaveNotationRequest;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.ixraria.shapelink.ui.shared.TwiikBaseActivity;

import org.joda.time.DateTime;

import me.twiik.twiikapp.R;

/**
 * Asks how the user feels today; the choice is saved as today's "feeling" notation
 * (its position as the value), and the popup closes once it is saved.
 */
public class SelectMoodPopup {

	public static void show(final TwiikBaseActivity activity, DialogInterface.OnDismissListener onDismiss) {
		final String[] options = activity.getResources().getStringArray(R.array.feeling_options);
		AlertDialog dialog = new AlertDialog.Builder(activity, R.style.TwiikAlertDialog)
				.setTitle(R.string.How_do_you_feel_today)
				.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						// The date is the device's local date in yyyy-MM-dd; choosing the third
						// option gives value "2".
						Model feeling = Model.of(S.Notation.notation_type, S.Notation.Types.feeling,
								S.Notation.date, new DateTime().toString("yyyy-MM-dd"),
								S.Notation.Value.value, "" + which,
								S.Notation.Feeling.feeling, options[which]);
						activity.getShapeLinkManager().execute(new SaveNotationRequest(feeling), new ToastingModelListener(activity) {
							@Override
							protected void onSuccess(Model model) {
								dialog.dismiss();
							}
						});
					}
				})
				.setNegativeButton(R.string.Cancel, null)
				.create();
		dialog.setOnDismissListener(onDismiss);
		dialog.show();
	}
}
