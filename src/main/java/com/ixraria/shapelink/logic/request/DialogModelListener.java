/*
 * On a failed request, logs the exception and shows a modal dialog on the given activity whose
 * Reload and Cancel buttons call onReload or onCancel. Subclasses implement both hooks along with
 * the success callback. The dialog cannot be dismissed with Back or an outside touch, so the user
 * must pick a button.
 */
package com.ixraria.shapelink.logic.request;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.ixraria.shapelink.ui.util.Log;
import com.octo.android.robospice.persistence.exception.SpiceException;

import me.twiik.twiikapp.R;

/**
 * A listener that asks, when the request fails, whether to try again or to give up.
 */
public abstract class DialogModelListener implements ModelListener {

    private final ShapeLinkActivity activity;

    public DialogModelListener(ShapeLinkActivity activity) {
        this.activity = activity;
    }

    /**
     * Called from Reload; this class resubmits nothing itself, so the subclass must.
     */
    public abstract void onReload();

    /**
     * Called from Cancel; nothing else runs after the dialog closes.
     */
    public abstract void onCancel();

    @Override
    public void onRequestFailure(SpiceException e) {
        Log.exception(e);
        new AlertDialog.Builder(activity, R.style.AlertDialog)
                .setTitle(R.string.connection_error_title)
                .setPositiveButton(R.string.reload, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onReload();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
