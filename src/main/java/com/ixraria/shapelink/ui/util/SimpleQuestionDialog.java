/*
 * Shows a yes/no AlertDialog whose three texts travel as fragment arguments, while the callback
 * lives only in a field that showDialog sets. The arguments outlive a recreation of the fragment
 * and the field does not, which is why onCreate checks the field. A button click reaches
 * onPositiveButton or onNegativeButton. Cancelling, with back or a touch outside, reaches
 * onCancel.
 */
package com.ixraria.shapelink.ui.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

// A question with a yes and a no button; the callback hears the answer, or that the dialog was cancelled.
public class SimpleQuestionDialog extends DialogFragment {
    private SimpleDialogCallback callback;

    public interface SimpleDialogCallback {
        void onPositiveButton();

        void onNegativeButton();

        void onCancel();
    }

    public static void showDialog(FragmentManager manager, String question, String positive, String negative, SimpleDialogCallback callback) {
        SimpleQuestionDialog dialog = new SimpleQuestionDialog();
        Bundle args = new Bundle();
        args.putString("question", question);
        args.putString("positive", positive);
        args.putString("negative", negative);
        dialog.setArguments(args);
        // The field is set before show, so it is already there when the fragment's onCreate checks
        // it.
        dialog.callback = callback;
        dialog.show(manager, "SimpleQuestionDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored (rotation, process recreation) without its callback: no one would hear the answer
        if (callback == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // These keys must match the ones showDialog writes.
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setMessage(args.getString("question"))
                .setPositiveButton(args.getString("positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onPositiveButton();
                    }
                })
                .setNegativeButton(args.getString("negative"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onNegativeButton();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The framework calls this only on a cancel; a button click dismisses the dialog without
        // passing through here. So a button answer is not also reported as a cancel.
        callback.onCancel();
    }
}
