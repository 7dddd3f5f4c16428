/*
 * Shows an alert listing what each connected service imported, built from the models passed to
 * setResult.
 */
package com.ixraria.shapelink.ui.diary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.ixraria.shapelink.logic.model.Model;

import java.util.ArrayList;
import java.util.List;

import me.twiik.twiikapp.R;

// What the connected services imported: one "location: count" line per service.
public class ImportCompleteDialog extends DialogFragment {
    private List<Model> result = new ArrayList<>();

    /**
     * The list goes into the fragment arguments as well as the field. This way a dialog the system
     * recreates, which loses the field, still has it when onCreateDialog reads the arguments.
     */
    public ImportCompleteDialog setResult(List<Model> result) {
        this.result = result;
        Bundle arguments = new Bundle(); // kept for the dialog the system recreates
        arguments.putSerializable("result", new ArrayList<>(result));
        setArguments(arguments);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments, meaning setResult was never called, the empty list gives an empty
        // message.
        if (getArguments() != null)
            result = (List<Model>) getArguments().getSerializable("result");
        StringBuilder lines = new StringBuilder();
        for (Model location : result) {
            // The newline goes only between entries, so the text has no trailing blank line.
            if (lines.length() > 0)
                lines.append("\n");
            // For example, {"location": "garmin", "locationData": 3} gives "garmin: 3", with 0
            // passed as the fallback count.
            lines.append(location.getString("location")).append(": ").append(location.getInt("locationData", 0));
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.Import_complete)
                .setMessage(lines)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
