package com.ixraria.shapelink.ui.util;

import android.content.Context;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.ixraria.shapelink.logic.model.Model;

import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

// Binds form views to a model's keys: bind shows the values, readBack writes the views' values back and then runs the savers.
public class ModelInputBinder {
    private final Model model;
    private final Context context;
    private final List<Runnable> readers = new ArrayList<Runnable>();
    private final List<Runnable> savers = new ArrayList<Runnable>();

    public ModelInputBinder(Model model, Context context) {
        this.model = model;
        this.context = context;
    }

    public void bind(final EditText input, final String key) {
        input.setText(model.getString(key, ""));
        readers.add(new Runnable() {
            @Override
            public void run() {
                model.put(key, input.getText().toString());
            }
        });
    }

    public void bindFloat(EditText input, String key, String decimalPattern) {
        bindFloat(input, key, decimalPattern, null);
    }

    // With a unit type the input shows the value in the user's unit, and readBack stores it in the API's.
    // An input that holds no number is read back as "".
    public void bindFloat(final EditText input, final String key, String decimalPattern, final String unitType) {
        final DecimalFormat format = new DecimalFormat(decimalPattern);
        Float value = model.getFloat(key);
        if (value != null) {
            if (unitType != null) {
                value = Utilities.convertUnitForDisplay(context, value, unitType).getFloat("value");
            }
            input.setText(format.format(value));
        }
        readers.add(new Runnable() {
            @Override
            public void run() {
                Number number = format.parse(input.getText().toString(), new ParsePosition(0));
                if (number == null) {
                    model.put(key, "");
                } else if (unitType != null) {
                    model.put(key, Utilities.convertUnitForAPI(context, number.floatValue(), unitType).getFloat("value"));
                } else {
                    model.put(key, number.floatValue());
                }
            }
        });
    }

    // Selects the item whose id the model holds; readBack stores the id of the selected item.
    public void bindSpinner(final Spinner spinner, final List<String> ids, final String key) {
        int index = ids.indexOf(model.getString(key));
        if (index >= 0) {
            spinner.setSelection(index);
        }
        readers.add(new Runnable() {
            @Override
            public void run() {
                model.put(key, ids.get(spinner.getSelectedItemPosition()));
            }
        });
    }

    public void bindSwitch(final Switch input, final String key) {
        input.setChecked(model.getBoolean(key, false));
        readers.add(new Runnable() {
            @Override
            public void run() {
                model.put(key, input.isChecked());
            }
        });
    }

    public void bindSaver(Runnable saver) {
        savers.add(saver);
    }

    public void readBack() {
        for (Runnable reader : readers) {
            reader.run();
        }
        for (Runnable saver : savers) {
            saver.run();
        }
    }
}
