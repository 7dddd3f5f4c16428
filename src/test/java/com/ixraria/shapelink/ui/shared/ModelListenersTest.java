/*
 * Runs two request listeners from a live activity against a request the tests expect to fail, and
 * checks how each one reports the failure. The toasting listener must show the connection-error
 * toast, close the progress dialog it opened and skip its success callback. The dialog listener
 * must show an alert whose positive button triggers one reload and no cancel. Both requests go
 * through the activity's manager, so setUp builds a live activity before each test.
 */
package com.ixraria.shapelink.ui.shared;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.ixraria.shapelink.TestHost;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.DialogModelListener;
import com.ixraria.shapelink.logic.request.diary.GetNotationRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.twiik.twiikapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelListenersTest {

    @Rule
    public final TestHost host = new TestHost();
    private ShapeLinkActivity activity;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start and resume, so each test gets a live
        // activity to show dialogs on and to run requests through.
        activity = Robolectric.buildActivity(ShapeLinkActivity.class).setup().get();
    }

    @Test
    public void toastingListenerToastsAFailureAndClosesItsProgress() throws Exception {
        // A one-element array lets the anonymous subclass set a flag the test reads afterwards,
        // since a plain local captured by it would have to be effectively final.
        final boolean[] succeeded = {false};
        ToastingModelListener listener = new ToastingModelListener(activity) {
            @Override
            protected void onSuccess(Model model) {
                succeeded[0] = true;
            }
        }.progress(R.string.reload);
        // progress() is expected to show its dialog at once, so the latest dialog is the
        // listener's own, taken before the request can show any other.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        activity.getShapeLinkManager().execute(new GetNotationRequest("weight", "999999"), listener);
        // Waits on the toast rather than for a fixed time, since the failure arrives
        // asynchronously.
        TestHost.idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.connection_error_title), ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        assertFalse(succeeded[0]);
    }

    @Test
    public void dialogListenerOffersToTryAgainOrToGiveUp() throws Exception {
        final int[] reloads = {0};
        final int[] cancels = {0};
        DialogModelListener listener = new DialogModelListener(activity) {
            @Override
            public void onRequestSuccess(Model model) {
            }

            @Override
            public void onReload() {
                reloads[0]++;
            }

            @Override
            public void onCancel() {
                cancels[0]++;
            }
        };
        activity.getShapeLinkManager().execute(new GetNotationRequest("weight", "999999"), listener);
        TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button means try again; the test then waits for exactly one reload and
        // checks that cancel never fired.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> reloads[0] == 1);
        assertEquals(0, cancels[0]);
    }
}
