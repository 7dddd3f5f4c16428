/*
 * Edits a copy of one diary notation (feeling, injury, steps, weight or resting pulse) in an alert
 * dialog and saves it through the manager. setup must be called before the fragment is shown,
 * because onCreateDialog reads the model it supplies. onCreateDialog picks a layout from the
 * notation type and binds its inputs to the copy through a ModelInputBinder. It then shows the
 * dialog and replaces the Save button's handler. That handler reads the inputs back, rejects an
 * empty value, and sends a SaveNotationRequest. The result goes to the Callback and is also
 * written as a refresh marker in shared preferences.
 */
package com.ixraria.shapelink.ui.diary.edit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.common.primitives.Ints;
import com.ixraria.shapelink.logic.model.InjuryNotation;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.model.NotationTypes;
import com.ixraria.shapelink.logic.model.S;
import com.ixraria.shapelink.logic.model.ValueNotation;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.diary.SaveNotationRequest;
import com.ixraria.shapelink.logic.service.ShapeLinkManager;
import com.ixraria.shapelink.ui.settings.SettingsActivity;
import com.ixraria.shapelink.ui.util.ModelInputBinder;
import com.ixraria.shapelink.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;
import java.util.List;

import me.twiik.twiikapp.R;

import org.apache.commons.lang3.SerializationUtils;

public class ValueNotationEditDialog extends DialogFragment {
    /**
     * The cloned model being edited. The binder writes into it, the save request sends it, and
     * getResult returns it.
     */
    private Model model;
    private ShapeLinkManager manager;
    private Callback callback;
    /**
     * Created in onCreateDialog over the same model; readBack copies the current widget contents
     * into that model.
     */
    private ModelInputBinder binder;
    /**
     * Kept as a field so overrideSaveButton can reach the positive button and the listeners can
     * dismiss the dialog later.
     */
    private AlertDialog alertDialog;

    /**
     * Receives true after a successful save and false after a failed one. The dialog is only
     * dismissed from the listeners when a callback is set.
     */
    public interface Callback {
        void done(boolean ok);
    }

    /**
     * Clones the input with SerializationUtils, so edits made in a dialog that is then cancelled
     * never reach the caller's model. Returns this so it can be chained before show.
     */
    public ValueNotationEditDialog setup(ShapeLinkManager manager, Model input, Callback callback) {
        this.manager = manager;
        this.callback = callback;
        this.model = SerializationUtils.clone(input); // Work on a copy
        return this;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (model == null) { // recreated by the system without setup: nothing to edit or save with
            dismiss();
        }
    }

    /**
     * Replaces the positive button's listener after the dialog is shown. Without this, AlertDialog
     * would dismiss on Save even when validation fails. The button only exists once show has run,
     * which is why onCreateDialog calls this last.
     */
    private void overrideSaveButton() {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pulls the typed values, and any saver runnables the binder holds, into model
                    // before the check below and the request read it.
                    binder.readBack();

                    // The literal is written first so a null value does not throw here.
                    if("".equals(model.getString(S.Notation.Value.value))) {
                        Toast.makeText(getActivity(), "Cannot save without a value!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Indeterminate, non-cancelable progress dialog on the dialog's owner
                    // activity; both listener branches dismiss it.
                    final ProgressDialog progressDialog = ProgressDialog.show(alertDialog.getOwnerActivity(), "Saving", "Please wait...", true);
                    progressDialog.show();

                    // The listener's model parameter shadows the field; it holds the server
                    // response, while the field still holds the edited copy.
                    manager.loadOnce(new SaveNotationRequest(model), new ModelListener() {

                        @Override
                        public void onRequestSuccess(Model model) {
                            progressDialog.dismiss();
                            if(callback != null) {
                                callback.done(true);
                                alertDialog.dismiss();

                                // Math.random() * 1000 cast to int gives 0 to 999. This value is
                                // stored under REFRESH_DIARY in the private DIARY preferences, so
                                // most saves change the stored value, although about one save in a
                                // thousand repeats the previous number.
                                int r = (int) (Math.random() * 1000);
                                SharedPreferences.Editor editor = ValueNotationEditDialog.this.getContext()
                                        .getSharedPreferences("DIARY", Context.MODE_PRIVATE)
                                        .edit();
                                editor.putInt("REFRESH_DIARY", r);
                                editor.apply();

                                // The banner's close handler does nothing.
                                Utilities.showSaveBanner(getActivity(), new Utilities.BannerClose() {
                                    @Override
                                    public void onBannerClose() {

                                    }
                                });
                            }
                        }

                        // On failure the user sees a short toast, and the callback is told false
                        // before the dialog closes.
                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            progressDialog.dismiss();
                            Toast.makeText(alertDialog.getOwnerActivity(), ":(", Toast.LENGTH_SHORT).show();
                            if(callback != null) {
                                callback.done(false);
                                alertDialog.dismiss();
                            }
                        }
                    });
                }
            }
        );
    }

    /**
     * The branch chosen depends on notation_type. An unknown type throws RuntimeException. When
     * model or activity is null, the dialog gets only its title-less buttons.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.TwiikAlertDialog);
        binder = new ModelInputBinder(model, getActivity());

        // Short aliases for the key holders used throughout the branches below.
        final ValueNotation N = S.Notation.Value;
        final NotationTypes T = S.Notation.Types;
        if(model != null && getActivity() != null) {

            if(model.is(S.Notation.notation_type, T.feeling)) {
                // Spinner position i maps to the id string "i", so the value stores the index of
                // the chosen feeling. For example, the third option is stored as "2".
                final List<String> ids = new ArrayList<String>();
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.feeling_options));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                for(int i = 0; i < adapter.getCount(); i++) {
                    ids.add("" + i);
                }

                LayoutInflater inflater = getActivity().getLayoutInflater();
                builder.setTitle("Enter daily shape");
                View view = inflater.inflate(R.layout.feeling_edit_fragment, null);
                builder.setView(view);

                // Default rating.
                model.putIfEmpty(N.value, 5);

                final Spinner spinnerFeeling = (Spinner) view.findViewById(R.id.inputFeeling);
                spinnerFeeling.setAdapter(adapter);
                binder.bindSpinner(spinnerFeeling, ids, N.value);

                // The label text is also stored under the feeling key, so the notation carries
                // both the index in value and the readable text.
                spinnerFeeling.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        model.put(S.Notation.Feeling.feeling, adapter.getItem(position));
                    }

                    public void onNothingSelected(AdapterView<?> parentView) {
                    }

                });

            } else if(model.is(S.Notation.notation_type, T.injury)) {
                // The three ids are matched to spinner rows by position, so they must stay in the
                // same order as the injury_types array.
                final InjuryNotation I = S.Notation.Injury;
                final List<String> ids = new ArrayList<String>();
                String[] options = getResources().getStringArray(R.array.injury_types);
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.injury_spinner_item, options);
                adapter.setDropDownViewResource(R.layout.injury_spinner_dropdown_item);
                ids.add("injury");
                ids.add("rest");
                ids.add("sick");

                LayoutInflater inflater = getActivity().getLayoutInflater();
                builder.setTitle(getString(R.string.Add_injury_rest_illness));
                View view = inflater.inflate(R.layout.injury_edit_fragment, null);
                builder.setView(view);

                // Default rating.
                model.putIfEmpty(N.value, 5);
                // Moves the incoming date into start_date, which the saver below uses to compute
                // the end date.
                model.move("date", I.start_date);
                final EditText inputNumber = (EditText) view.findViewById(R.id.inputNumber);
                binder.bind(inputNumber, I.days);

                final Spinner spinnerType = (Spinner) view.findViewById(R.id.inputType);
                spinnerType.setAdapter(adapter);
                binder.bindSpinner(spinnerType, ids, I.type);
                // Runs on readBack. It takes the day count, defaults to 1 when the text is empty
                // or not a number, and makes the end date inclusive. For example, a start on the
                // 10th with 3 days gives an end on the 12th, and with 1 day the end equals the
                // start.
                binder.bindSaver(new Runnable() {
                    @Override
                    public void run() {
                        Integer duration = Ints.tryParse(inputNumber.getText().toString());
                        if(duration == null) {
                            duration = 1;
                        }
                        model.putDateAsString(I.end_date, model.getDate(I.start_date).plusDays(duration - 1));
                        model.put(I.days, duration);
                    }
                });

                EditText comment = (EditText) view.findViewById(R.id.inputComment);
                binder.bind(comment, N.description);

            } else if(model.is(S.Notation.notation_type, T.steps)) {
                // Steps, weight and pulse share one layout pattern: a numeric value plus a
                // description.
                titledValueDescription(builder, N, getString(R.string.Enter_steps), R.layout.step_edit_fragment);
            } else if(model.is(S.Notation.notation_type, T.weight)) {
                titledValueDescription(builder, N, getString(R.string.Enter_weight), R.layout.weight_edit_fragment);
            } else if(model.is(S.Notation.notation_type, T.pulse)) {
                titledValueDescription(builder, N, getString(R.string.Enter_rest_pulse), R.layout.pulse_edit_fragment);
            } else {
                throw new RuntimeException("Not implemented");
            }
        }

        // The null listener is only a placeholder so the button is created; overrideSaveButton
        // sets the real handler.
        builder.setPositiveButton(R.string.Save, null); // See overrideSaveButton
        builder.setNegativeButton(R.string.Cancel, null);

        // Create the AlertDialog object and return it
        alertDialog = builder.create();
        // Opens the soft keyboard along with the dialog so the first input can be typed into
        // straight away.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // show runs here rather than only through the fragment, so the buttons exist before
        // overrideSaveButton looks them up.
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(true);
        overrideSaveButton();
        return alertDialog;
    }

    /**
     * Inflates the given layout and binds inputNumber as a float formatted with "0.##". For
     * example, 72.5 shows as "72.5" and 70.0 as "70". For the weight layout it also shows the unit
     * from the user's unit settings and passes the weight-unit key to bindFloat.
     */
    private void titledValueDescription(AlertDialog.Builder builder, ValueNotation N, String title, int layoutId) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(layoutId, null);

        final EditText numberInput = (EditText) view.findViewById(R.id.inputNumber);

        if(layoutId == R.layout.weight_edit_fragment) {
            Model units = Utilities.getUnits(getActivity());
            TextView textview = (TextView) view.findViewById(R.id.units);
            textview.setText(units.getString(SettingsActivity.UNIT_WEIGHT));
            binder.bindFloat(numberInput, N.value, "0.##", SettingsActivity.UNIT_WEIGHT);
        } else {
            binder.bindFloat(numberInput, N.value, "0.##");
        }

        builder.setTitle(title);
        builder.setView(view);

        EditText comment = (EditText) view.findViewById(R.id.inputComment);
        binder.bind(comment, N.description);
    }

    /**
     * Returns the edited copy, which includes whatever has been read back so far.
     */
    public Model getResult() {
        return model;
    }

}
