/*
 * Tests the binder that copies model fields into input views and, on readBack, copies the views'
 * values back into the same model. The cases cover text, floats shown in the user's chosen unit,
 * spinners mapped to ids by position, and switches. The last case also checks that a bound saver
 * runs only after the switch has been read back.
 */
package com.ixraria.shapelink.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.ui.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ModelInputBinderTest {
    /**
     * Views are built on the application context, so no activity is needed.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bindsTextAndReadsItBack() {
        Model model = Model.of("description", "Ran");
        EditText comment = new EditText(context);
        ModelInputBinder binder = new ModelInputBinder(model, context);
        binder.bind(comment, "description");
        assertEquals("Ran", comment.getText().toString());

        comment.setText("Ran far");
        binder.readBack();
        assertEquals("Ran far", model.getString("description"));
    }

    @Test
    public void weightShowsInTheUsersUnitAndReadsBackInKilograms() {
        // Stores pounds as the weight unit before binding, so the binder converts the value for
        // display.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SettingsActivity.UNIT_WEIGHT, "lbs").commit();
        Model model = Model.of("value", "50");
        EditText weight = new EditText(context);
        ModelInputBinder binder = new ModelInputBinder(model, context);
        binder.bindFloat(weight, "value", "0.##", SettingsActivity.UNIT_WEIGHT);
        // 50 kg shown in pounds is about 110.23, with 0.## allowing at most two decimals.
        assertEquals("110.23", weight.getText().toString());

        weight.setText("220.46");
        binder.readBack();
        // 220.46 lb read back comes to about 100 kg, and the 0.01 delta allows for rounding.
        assertEquals(100, model.getFloat("value"), 0.01);
    }

    @Test
    public void floatWithoutANumberReadsBackEmpty() {
        // ValueNotationEditDialog refuses to save on ""
        Model model = Model.of("value", 7.5f);
        EditText pulse = new EditText(context);
        ModelInputBinder binder = new ModelInputBinder(model, context);
        binder.bindFloat(pulse, "value", "0.##");
        // 7.5f formatted with 0.## drops trailing zeros and shows as 7.5.
        assertEquals("7.5", pulse.getText().toString());

        pulse.setText("");
        binder.readBack();
        // An empty field is stored as the empty string and not as zero.
        assertEquals("", model.get("value"));
    }

    @Test
    public void spinnerSelectsTheModelsIdAndReadsBackTheSelectedOne() {
        Model model = Model.of("type", "rest");
        Spinner spinner = new Spinner(context);
        spinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, new String[] {"Injury", "Rest", "Sick"}));
        ModelInputBinder binder = new ModelInputBinder(model, context);
        // The id list runs parallel to the adapter's items; rest is at index 1, so position 1 is
        // selected.
        binder.bindSpinner(spinner, Arrays.asList("injury", "rest", "sick"), "type");
        assertEquals(1, spinner.getSelectedItemPosition());

        spinner.setSelection(2);
        binder.readBack();
        // Position 2 maps back to the id at index 2, sick.
        assertEquals("sick", model.getString("type"));
    }

    @Test
    public void switchIsReadBackBeforeTheSaversRun() {
        final Model model = Model.of("steam_autosync_workouts", "1");
        final Object[] seenBySaver = new Object[1];
        Switch sync = new Switch(context);
        ModelInputBinder binder = new ModelInputBinder(model, context);
        binder.bindSwitch(sync, "steam_autosync_workouts");
        binder.bindSaver(new Runnable() {
            @Override
            public void run() {
                seenBySaver[0] = model.get("steam_autosync_workouts");
            }
        });
        // The string "1" in the model shows as a checked switch.
        assertTrue(sync.isChecked());

        sync.setChecked(false);
        binder.readBack();
        // The saver saw Boolean false, so the switch was read back before the saver ran, and its
        // value is stored as a boolean.
        assertEquals(false, seenBySaver[0]);
    }
}
