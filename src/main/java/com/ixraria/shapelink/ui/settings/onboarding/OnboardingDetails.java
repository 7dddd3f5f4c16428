/*
 * Wizard page that collects birth date, weight, length and gender. Birth date, gender and length
 * are each sent as a single-entry preference update, and the reply is only logged. Weight is
 * edited in a ValueNotationEditDialog, and the field then shows the value that dialog returns.
 * Length is sent when its field loses focus, or when the wizard leaves the page through onNext.
 * The length fields ensure that text which was already handled is not sent a second time.
 */
package com.ixraria.shapelink.ui.settings.onboarding;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.account.UpdatePreferencesRequest;
import com.ixraria.shapelink.ui.diary.edit.ValueNotationEditDialog;
import com.ixraria.shapelink.ui.settings.SettingsActivity;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.ixraria.shapelink.ui.util.Log;
import com.ixraria.shapelink.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.twiik.twiikapp.R;

import org.joda.time.DateTime;

public class OnboardingDetails extends OnboardingCardView {
    /**
     * Most recently constructed instance, which getInstance and the adapter share.
     */
    private static OnboardingDetails sInstance;
    /**
     * Latest text of the length field. It stays null until the first edit, and onNext then sends
     * nothing.
     */
    private String mLengthString;
    /**
     * True once the current length text has been handled. Every edit resets it to false.
     */
    private boolean mLengthSent = false;

    // A restored page (rotation, process recreation) is the one getInstance gives from then on
    public OnboardingDetails() {
        sInstance = this;
    }

    public static OnboardingCardView getInstance() {
        if (sInstance == null)
            sInstance = new OnboardingDetails();
        return sInstance;
    }

    @Override
    public View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.onboarding_details, container, false);

        final TextInputEditText birthDate = view.findViewById(R.id.onboarding_details_edittext_birthdate);
        birthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date. Joda months run 1–12 while DatePickerDialog
                // expects 0–11, hence the -1.
                DateTime time = DateTime.now();
                new DatePickerDialog(getActivity(), R.style.BirthDatePickerDialogTheme,
                        new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // This Date constructor takes years since 1900 and a 0-based month.
                        // Picking 5 March 1990 gives (90, 2, 5), which is formatted as
                        // "1990-03-05".
                        Date theDate = new Date(year - 1900,monthOfYear,dayOfMonth);
                        String calculatedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(theDate);
                        // The preference is sent before the field is updated, and a failed send
                        // does not change the field.
                        updatePreference("birth_date", calculatedDate);
                        birthDate.setText(calculatedDate);
                    }
                }, time.getYear(), time.getMonthOfYear() - 1, time.getDayOfMonth()).show();
            }
        });

        final TextInputEditText weight = view.findViewById(R.id.onboarding_details_edittext_weight);
        weight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh weight notation for today is passed into the dialog.
                Model notation = new Model();
                notation.put("notation_type", "weight");
                notation.put("date", DateTime.now().toString("yyyy-MM-dd"));
                final ValueNotationEditDialog newFrag = new ValueNotationEditDialog();
                newFrag.setup(((ShapeLinkActivity)getActivity()).getShapeLinkManager(),
                        notation,
                        new ValueNotationEditDialog.Callback() {
                    @Override
                    public void done(boolean updated) {
                        // When the dialog reports no update, the field keeps its old text.
                        if (updated) {
                            Model result = newFrag.getResult();
                            if (result.containsKey("value")) {
                                float newValue = result.getFloat("value");
                                // The unit comes from the user's settings, so a value of 72.5 with
                                // unit "kg" shows "72.5 kg".
                                String units = Utilities.getUnits(getActivity()).getString(SettingsActivity.UNIT_WEIGHT);
                                weight.setText(newValue + " " + units);
                            } else {
                                weight.setText("");
                            }
                        }
                    }
                });
                newFrag.show(getActivity().getSupportFragmentManager(), "tag");
            }
        });

        final TextInputEditText length = view.findViewById(R.id.onboarding_details_edittext_length);
        TextInputLayout lengthLayout = view.findViewById(R.id.onboarding_details_edittext_length_layout);
        String units = Utilities.getUnits(getContext()).getString(SettingsActivity.UNIT_MEASURES);
        // The hint shows the length unit, or nothing when no unit is set.
        lengthLayout.setHint(getString(R.string.Length_parantheses, units != null ? units : ""));
        length.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String newLength = length.getText().toString();
                    try {
                        // Only a positive number is sent, but any text that parses is marked
                        // handled. "0" is therefore not sent and not retried. "abc" or an empty
                        // field throws, stays unhandled, and is tried again in onNext.
                        if (Float.parseFloat(newLength) > 0)
                            updatePreference("length", newLength);
                        mLengthSent = true;
                    } catch (NumberFormatException e) {
                    }
                }
            }
        });
        length.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit makes the stored text unsent again.
                mLengthSent = false;
                mLengthString = s.toString();
            }
        });

        view.findViewById(R.id.onboarding_details_radiobutton_female).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePreference("gender", "female");
            }
        });

        view.findViewById(R.id.onboarding_details_radiobutton_male).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePreference("gender", "male");
            }
        });

        view.findViewById(R.id.onboarding_details_radiobutton_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePreference("gender", "other");
            }
        });
        return view;
    }

    @Override
    public void onNext() {
        // Called by FirstSetupActivity when the wizard leaves this page. The text is marked
        // handled before parsing, so text that will not parse is logged once and not retried.
        if (!mLengthSent && mLengthString != null) {
            mLengthSent = true;
            try {
                if (Float.parseFloat(mLengthString) > 0)
                    updatePreference("length", mLengthString);
            } catch (Throwable e) {
                Log.exception(e);
            }
        }
        // The base class's onNext still runs whether or not a length was sent.
        super.onNext();
    }

    /**
     * Wraps one key and value as {"preferences": [{"key": key, "value": value}]} and sends it.
     * Success and failure are only logged. There is no retry and the UI is not reverted.
     */
    private void updatePreference(final String key, final String value) {
        List<Model> list = new ArrayList<>(1);
        list.add(Model.of("key", key, "value", value));

        Model content = new Model();
        content.put("preferences", list);
        ((ShapeLinkActivity)getActivity()).getShapeLinkManager()
                .execute(new UpdatePreferencesRequest(content), new ModelListener() {
            @Override
            public void onRequestSuccess(Model result) {
                Log.out("Updated " + key + " to " + value);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Log.out("Failed to update " + key + " to " + value);
            }
        });
    }
}
