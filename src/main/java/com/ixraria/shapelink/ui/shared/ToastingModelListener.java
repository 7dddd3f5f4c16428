/*
 * Implements ModelListener so callers write only onSuccess. Either outcome first closes the
 * optional progress dialog. Success then forwards the model, and failure logs the exception and
 * shows a short connection-error toast. progress() can be chained onto the constructor to show an
 * indeterminate progress dialog right away.
 */
package com.ixraria.shapelink.ui.shared;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.ui.util.Log;
import com.octo.android.robospice.persistence.exception.SpiceException;

import me.twiik.twiikapp.R;

/**
 * A listener that toasts a failure, and can show a progress dialog while the request runs.
 */
public abstract class ToastingModelListener implements ModelListener {

    private final Activity context;
    private ProgressDialog progressDialog;

    public ToastingModelListener(Activity context) {
        this.context = context;
    }

    /**
     * Shows the dialog immediately, so call it just before sending the request; returns this for
     * chaining.
     */
    public ToastingModelListener progress(int stringRes) {
        progressDialog = ProgressDialog.show(context, null, context.getString(stringRes), true);
        return this;
    }

    protected abstract void onSuccess(Model model);

    @Override
    public void onRequestSuccess(Model model) {
        dismissProgress();
        onSuccess(model);
    }

    @Override
    public void onRequestFailure(SpiceException e) {
        dismissProgress();
        Log.exception(e);
        Toast.makeText(context, R.string.connection_error_title, Toast.LENGTH_SHORT).show();
    }

    private void dismissProgress() {
        // Skips a dialog that was never shown or has already been dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
