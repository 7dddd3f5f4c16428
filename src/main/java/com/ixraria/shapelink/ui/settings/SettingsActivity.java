/*
 * Shows the account settings screen: the activity hosts a preference fragment that loads the
 * user's preferences through the manager, then inflates the preference XML and keeps each summary
 * in step with SharedPreferences. Edits are pushed to the server as one list of key/value models,
 * either 5 seconds after the last change or at once when the fragment pauses or a birthdate is
 * picked. Clicks on some items start other flows: closing a nested screen, a profile picture
 * pick-and-adjust chain, a birthdate picker, and a logout confirmation. A confirmed logout
 * finishes the activity with RESULT_LOGGED_OUT, so the caller can tell it apart from the default
 * RESULT_OK.
 */
package com.ixraria.shapelink.ui.settings;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.account.UpdatePreferencesRequest;
import com.ixraria.shapelink.logic.service.ShapeLinkManager;
import com.ixraria.shapelink.logic.service.ShapeLinkService;
import com.ixraria.shapelink.ui.PlaceHolderActivity;
import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.ixraria.shapelink.ui.util.AdjustImageActivity;
import com.ixraria.shapelink.ui.util.Log;
import com.ixraria.shapelink.ui.util.SimpleQuestionDialog;
import com.ixraria.shapelink.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.twiik.twiikapp.R;

import org.joda.time.DateTime;

/**
 * Hosts the settings fragment under a title bar whose back action finishes the activity, and
 * forwards the open_personal_goals intent extra to that fragment.
 */
public class SettingsActivity extends ShapeLinkActivity {

    /**
     * Value 1 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the launching activity can
     * tell a logout from a normal close.
     */
    public static final int RESULT_LOGGED_OUT = 1;

    /**
     * These strings serve at once as SharedPreferences keys, findPreference keys and the "key"
     * field sent to the server. Every key placed in prefArrayList must exist in R.xml.preferences,
     * because findPreference results are dereferenced with no null check.
     */
    public static String FIRSTNAME = "firstname";
    public static String LASTNAME = "lastname";
    public static String EMAIL = "email";
    public static String BIRTHDATE = "birth_date";
    public static String LENGTH = "length";
    public static String GOAL_STEPS = "goal_steps";
    public static String GOAL_WORKOUTS = "goal_workouts";
    public static String GOAL_DISTANCE = "goal_distance";
    public static String GOAL_TIME = "goal_time";
    public static String GOAL_WEIGHT = "goal_weight";
    public static String NOTIFICATION_EMAILS = "notification_emails";
    public static String ANDROID_NOTIFICATIONS = "android_notifications";
    public static String LANGUAGE = "language";
    public static String REPORTS = "reports";

    public static String SHOW_NAME = "show_name";
    public static String SHOW_AGE = "show_age";
    public static String SHOW_SEX = "show_sex";
    public static String SHOW_MAPS = "show_maps";
    public static String SHOW_TRAINING = "show_training";
    public static String SHOW_PROFILE = "show_profile";

    public static String UNIT_DISTANCE = "unit_distance";
    public static String UNIT_WEIGHT = "unit_weight";
    public static String UNIT_MEASURES = "unit_measures";

    /**
     * These two request codes let onActivityResult tell the image picker's result apart from the
     * image adjuster's.
     */
    private static final int ADJUST_IMAGE_REQUEST_CODE = 44;
    private static final int PICK_IMAGE_REQUEST_CODE = 23;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so the caller gets RESULT_OK unless the logout dialog later replaces it with
        // RESULT_LOGGED_OUT.
        setResult(RESULT_OK); //Return ok if nothing else happened

        setContentView(R.layout.single_framelayout_activity);
        TwiikTitleBar titleBar = (TwiikTitleBar) findViewById(R.id.twiik_title_bar);
        setTitle(R.string.Settings);
        titleBar.setTitle(getString(R.string.Settings));
        titleBar.setBackAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The flag travels as a fragment argument because the fragment reads it from getArguments
        // in its own onCreate.
        boolean openPersonalGoals = getIntent().getBooleanExtra("open_personal_goals", false);
        Bundle args = new Bundle();
        args.putBoolean("open_personal_goals", openPersonalGoals);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it with its saved arguments, and adding it again would stack a second copy.
        if(savedInstanceState == null) {
            SettingsFragment fragment = new SettingsFragment();
            fragment.setArguments(args);

            getFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button closes the screen the same way as the title bar back action.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers itself as the SharedPreferences listener only once the preference XML has loaded.
     * Until then getPreferenceScreen() is null, which is why onResume, onPause and save all check
     * for it.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * The synced preferences, built in retrieveSettings. The list decides which summaries are
         * refreshed, which items are disabled on load failure, and what save sends.
         */
        private ArrayList<Pref> prefArrayList;
        /**
         * timerHandler and runnable debounce saves: each preference change reposts the same
         * runnable, so only the last one in a quiet period fires.
         */
        private Handler timerHandler;
        private Runnable runnable;
        private boolean openPersonalGoals;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            openPersonalGoals = getArguments().getBoolean("open_personal_goals");
            timerHandler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    save();
                }
            };
            // Loading begins here, but the preference items appear only when the request callback
            // runs, not when onCreate returns.
            retrieveSettings();
        }

        /**
         * Three kinds are built through the constructors: text (summary is the raw value),
         * dropdown (summary is the label matching the value) and bool (no summary, saved as a
         * boolean). The boolean constructor leaves isDropdown false and both array ids at 0.
         */
        private static class Pref {
            public boolean isDropdown;
            public boolean isBool = false;
            public int entryId;
            public int valueId;
            public String key;

            public Pref(String key) {
                this.key = key;
                this.isDropdown = false;
                this.entryId = 0;
                this.valueId = 0;
            }

            public Pref(String key, int entryId, int valueId) {
                this.key = key;
                this.isDropdown = true;
                this.entryId = entryId;
                this.valueId = valueId;
            }

            public Pref(String key, boolean isBool) {
                this.key = key;
                this.isBool = isBool;
            }
        }

        private void retrieveSettings() {
            prefArrayList = new ArrayList<>();
            prefArrayList.add(new Pref(FIRSTNAME));
            prefArrayList.add(new Pref(LASTNAME));
            prefArrayList.add(new Pref(EMAIL));
            prefArrayList.add(new Pref(BIRTHDATE));
            prefArrayList.add(new Pref(LENGTH));
            prefArrayList.add(new Pref(GOAL_WORKOUTS));
            prefArrayList.add(new Pref(GOAL_DISTANCE));
            prefArrayList.add(new Pref(GOAL_STEPS));
            prefArrayList.add(new Pref(GOAL_TIME));
            prefArrayList.add(new Pref(GOAL_WEIGHT));
            prefArrayList.add(new Pref(NOTIFICATION_EMAILS, true));
            prefArrayList.add(new Pref(ANDROID_NOTIFICATIONS, true));
            prefArrayList.add(new Pref(LANGUAGE, R.array.pref_language_entries, R.array.pref_language_values));
            prefArrayList.add(new Pref(REPORTS, R.array.prefs_report_entries, R.array.prefs_report_entries_values));
            prefArrayList.add(new Pref(SHOW_NAME, R.array.pref_showhide_entries, R.array.pref_showhide_values));
            prefArrayList.add(new Pref(SHOW_AGE, R.array.pref_showhide_entries, R.array.pref_showhide_values));
            prefArrayList.add(new Pref(SHOW_SEX, R.array.pref_showhide_entries, R.array.pref_showhide_values));
            prefArrayList.add(new Pref(SHOW_MAPS, R.array.pref_showhide_entries, R.array.pref_showhide_values));
            prefArrayList.add(new Pref(SHOW_TRAINING, R.array.pref_showhide_entries, R.array.pref_showhide_values));

            // userId can be null when no "user_id" is stored. It is passed on to loadPreferences
            // unchanged.
            final SettingsActivity activity = (SettingsActivity)getActivity();
            String userId = ShapeLinkService.getPreferences(getActivity()).getString("user_id", null);

            // Without a manager no request can run, so the screen closes instead of staying empty.
            if(activity.getShapeLinkManager() == null) {
                activity.finish();
                return;
            }

            Utilities.loadPreferences(activity.getShapeLinkManager(), userId, activity, new ToastingModelListener(getActivity()){
                /**
                 * On failure, the locally stored preferences are shown but cannot be edited.
                 */
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    super.onRequestFailure(spiceException);
                    // Both callbacks inflate the XML and register the listener. Exactly one of
                    // them runs per load, so the items are added only once.
                    addPreferencesFromResource(R.xml.preferences); //Populates the preferences menu
                    SharedPreferences sharedPrefs = SettingsFragment.this.getPreferenceScreen().getSharedPreferences();
                    sharedPrefs.registerOnSharedPreferenceChangeListener(SettingsFragment.this);
                    updateAllPreferences(sharedPrefs);

                    for (Pref pref : prefArrayList) { //Disable the menu for now
                        findPreference(pref.key).setEnabled(false);
                    }
                }

                @Override
                protected void onSuccess(Model response) {
                    // Reached only on success, so the personal goals screen is opened
                    // automatically only when the preferences loaded and are editable.
                    addPreferencesFromResource(R.xml.preferences); //Populates the preferences menu
                    SharedPreferences sharedPrefs = SettingsFragment.this.getPreferenceScreen().getSharedPreferences();
                    sharedPrefs.registerOnSharedPreferenceChangeListener(SettingsFragment.this);
                    updateAllPreferences(sharedPrefs);

                    if(openPersonalGoals) {
                        openPreference("goal_screen");
                    }
                }
            }.progress(R.string.Refreshing_dot_dot));
        }

        /**
         * Finds the nested screen's position in the root adapter and simulates a click on it,
         * which opens that screen as a dialog. For example, if goal_screen is the third root item,
         * index 2 is clicked. If the key is not found, nothing happens.
         */
        private void openPreference(String preferenceScreenName) {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            ListAdapter listAdapter = preferenceScreen.getRootAdapter();
            int itemsCount = listAdapter.getCount();
            for (int itemNumber = 0; itemNumber < itemsCount; ++itemNumber) {
                if (listAdapter.getItem(itemNumber).equals(findPreference(preferenceScreenName))) {
                    preferenceScreen.onItemClick(null, null, itemNumber, 0);
                    break;
                }
            }
        }


        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Each key is tested on its own and the method always returns false, whatever the
            // superclass call returned.
            super.onPreferenceTreeClick(preferenceScreen, preference);

            //Handle onclick events for preference items
            if("back".equals(preference.getKey())) {
                // The screen passed in here is the one holding the clicked item, so "back"
                // dismisses that nested screen's dialog.
                preferenceScreen.getDialog().dismiss();
            }
            if("connections".equals(preference.getKey())) {
                PlaceHolderActivity.start(getActivity(), R.string.Connections);
            }
            if("profile_picture".equals(preference.getKey())) {
                launchProfilePictureFlow();
            }
            if(BIRTHDATE.equals(preference.getKey())) {
                launchSelectBirthdateFlow();
            }
            if("log_out".equals(preference.getKey())) {
                // Logout asks for confirmation through the host activity's support fragment
                // manager. Only the positive button has any effect.
                SimpleQuestionDialog.showDialog(((ShapeLinkActivity)getActivity()).getSupportFragmentManager(), getString(R.string.logout_question), getString(R.string.Yes), getString(R.string.cancel), new SimpleQuestionDialog.SimpleDialogCallback() {
                    @Override
                    public void onPositiveButton() {
                        //Report the logout to the calling activity.
                        SettingsFragment.this.getActivity().setResult(RESULT_LOGGED_OUT);
                        // finish() follows setResult so the caller receives RESULT_LOGGED_OUT, not
                        // the RESULT_OK set in onCreate.
                        SettingsFragment.this.getActivity().finish();
                    }

                    @Override
                    public void onNegativeButton() {
                        //Do nothing
                    }

                    @Override
                    public void onCancel() {
                        //Do nothing
                    }
                });
            }
            return false;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Register the listener again when the fragment comes back, e.g. from the image picker
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            // The screen is still null if the load request has not finished.
            if(preferenceScreen != null) {
                preferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Unregister the listener when the fragment is paused
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            if(preferenceScreen != null) {
                preferenceScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            }

            // The pending delayed save is cancelled and replaced by an immediate one, so edits
            // made less than 5 seconds ago are still sent. save() does nothing if the screen never
            // loaded.
            timerHandler.removeCallbacks(runnable);
            save();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // All summaries are refreshed, not just the one for key. The language_changed write
            // below fires this listener again, which refreshes the summaries and restarts the
            // timer once more.
            updateAllPreferences(sharedPreferences);
            if("language".equals(key)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("language_changed", true);
                editor.commit();
            }

            // Each change restarts a 5000 ms delay. Changes at 0 s and 3 s lead to a single save
            // at about 8 s.
            timerHandler.removeCallbacks(runnable);
            timerHandler.postDelayed(runnable, 5000);
        }

        private void save() {
            ShapeLinkManager shapeLinkManager = ((ShapeLinkActivity)getActivity()).getShapeLinkManager();
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            if(preferenceScreen == null) {
                return;
            }

            SharedPreferences sharedPreferences = preferenceScreen.getSharedPreferences();
            // Booleans are always sent, defaulting to false. Text and dropdown entries that are
            // empty or missing are skipped, so for example an empty last name is left out of the
            // request instead of being sent as "". Entries follow prefArrayList order.
            List<Model> prefList = new ArrayList<>();
            for(Pref pref : prefArrayList) {
                Model prefModel = new Model();
                prefModel.put("key", pref.key);
                if (pref.isBool) {
                    prefModel.put("value", sharedPreferences.getBoolean(pref.key, false));
                } else {
                    String value = sharedPreferences.getString(pref.key, "");
                    if (value != null && !"".equals(value)) {
                        prefModel.put("value", value);
                    } else {
                        continue;
                    }
                }
                prefList.add(prefModel);
            }

            Model prefModel = new Model();
            // The server request body wraps the list under "preferences".
            prefModel.put("preferences", prefList);
            //save preferences, remain quiet except for errors
            shapeLinkManager.execute(new UpdatePreferencesRequest(prefModel), new ModelListener() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    // By the time a failure arrives the fragment may be detached. The toast shows
                    // only while an activity exists, using the cause's message when one exists and
                    // a generic connection error otherwise.
                    Activity activity = getActivity();
                    if(activity != null){
                        if(spiceException != null && spiceException.getCause() != null && spiceException.getCause().getMessage() != null) {
                            Toast.makeText(activity, spiceException.getCause().getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, R.string.connection_error_title, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onRequestSuccess(Model response) {

                }
            });
        }

        /**
         * Bool prefs are skipped because their widget already shows the state and they have no
         * text summary.
         */
        private void updateAllPreferences(SharedPreferences sharedPreferences) {
            for(Pref pref : prefArrayList) {
                if(pref.isDropdown) {
                    setSummaryDropdown(sharedPreferences, pref.key, pref.entryId, pref.valueId);
                } else if(!pref.isBool) {
                    setSummaryText(sharedPreferences, pref.key);
                }
            }
        }

        private void setSummaryText(SharedPreferences sharedPreferences, String key) {
            // A key with no stored value gets an empty summary.
            findPreference(key).setSummary(sharedPreferences.getString(key, ""));
        }

        /**
         * The summary becomes the entry at the same index as the matching value. If the stored
         * value equals values[2], the summary is entries[2]. If no value matches, for instance
         * when nothing is stored, the old summary stays.
         */
        private void setSummaryDropdown(SharedPreferences sharedPreferences, String key, int entryId, int valueId) {
            String value = sharedPreferences.getString(key, "");
            String[] entries = getResources().getStringArray(entryId);
            String[] values = getResources().getStringArray(valueId);
            for(int i=0;i<values.length;i++) {
                if(values[i].equals(value)) {
                    findPreference(key).setSummary(entries[i]);
                }
            }
        }

        private void launchProfilePictureFlow() {
            Intent intent = new Intent();
            // Show only images, no videos or anything else
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The openable category limits results to content that can be opened as a stream.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Called on the fragment, so the result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
        }

        private void launchSelectBirthdateFlow() {
            // Defaults to today when no birthdate is shown or the shown one cannot be parsed.
            DateTime dateTime = new DateTime();
            // The shown summary is the source of the current birthdate. It holds yyyy-MM-dd text,
            // written by setSummaryText or by onDateSet below. A parse failure is logged and
            // today's date is kept.
            String currentBirthdate = findPreference(BIRTHDATE).getSummary().toString();
            if(currentBirthdate != null && currentBirthdate.length() > 0) {
                try {
                    Date d = new SimpleDateFormat("yyyy-MM-dd").parse(currentBirthdate);
                    dateTime = new DateTime(d.getTime());
                } catch (ParseException e) { Log.exception(e);}
            }

            // open date picker dialog.
            // set date picker to the stored birthdate, or the current date
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.BirthDatePickerDialogTheme, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    // DatePicker months are 0-based, and this Date constructor takes the year
                    // minus 1900 and a 0-based month. Picking 15 May 1990 gives (90, 4, 15), which
                    // is formatted as 1990-05-15.
                    Date date = new Date(year - 1900, monthOfYear, dayOfMonth); //Create date from chosen date
                    // Locale.US keeps the stored digits ASCII whatever the device locale.
                    String dateString = (new SimpleDateFormat("yyyy-MM-dd", Locale.US)).format(date);
                    findPreference(BIRTHDATE).setSummary(dateString);
                    PreferenceScreen preferenceScreen = getPreferenceScreen();
                    SharedPreferences sharedPreferences = preferenceScreen.getSharedPreferences();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The commit also fires onSharedPreferenceChanged, which refreshes the
                    // summaries and schedules a delayed save on top of the immediate save below.
                    editor.putString(BIRTHDATE, dateString);
                    editor.commit();
                    save();
                }
            }, dateTime.getYear(), dateTime.getMonthOfYear() - 1, dateTime.getDayOfMonth());
            datePickerDialog.show();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            // Cancelled picks are ignored. An accepted pick starts the adjust step.
            if(requestCode == PICK_IMAGE_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    // The user picked an image.
                    // Its URI is returned by the Intent
                    Uri uri = intent.getData();
                    // Let the user adjust the picked image.
                    Intent i = new Intent(getActivity().getApplicationContext(), AdjustImageActivity.class);
                    // The picked image is handed to the adjuster under the "extra image uri"
                    // extra.
                    i.putExtra("extra image uri", uri);
                    // The adjuster's result uses ADJUST_IMAGE_REQUEST_CODE, so it falls into the
                    // else branch and is passed to the superclass.
                    startActivityForResult(i, ADJUST_IMAGE_REQUEST_CODE);
                }

            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }
}
