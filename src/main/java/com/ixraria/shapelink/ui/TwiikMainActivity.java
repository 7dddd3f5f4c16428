/*
 * Main activity that hosts a React Native home screen and routes notification and deep-link taps
 * to native screens. onCreate adds the home fragment on a fresh start, clears caches when the app
 * version changes and may launch onboarding for a new user; onResume shows the privacy popup,
 * opens any pending path and triggers imports. The current ReactFragment receives back presses and
 * activity results first, and the permission listener the React side registers receives permission
 * results. It also builds a reusable dialog for adding diary entries for a chosen day.
 */
package com.ixraria.shapelink.ui;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.react.modules.core.PermissionListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.imagepicker.permissions.OnImagePickerPermissionsCallback;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.model.ModelConverter;
import com.ixraria.shapelink.logic.model.S;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.account.GetWeightRequest;
import com.ixraria.shapelink.logic.request.notifications.MarkNotificationReadRequest;
import com.ixraria.shapelink.logic.service.ShapeLinkService;
import com.ixraria.shapelink.ui.challenges.details.ChallengeActivity;
import com.ixraria.shapelink.ui.coaches.CoachActivity;
import com.ixraria.shapelink.ui.coaches.NewCoachActivity;
import com.ixraria.shapelink.ui.diary.NotationDetailsActivity;
import com.ixraria.shapelink.ui.diary.addworkout.AddWorkoutActivity;
import com.ixraria.shapelink.ui.diary.edit.ImageNotationEditActivity;
import com.ixraria.shapelink.ui.diary.edit.MeasureEditActivity;
import com.ixraria.shapelink.ui.diary.edit.ValueNotationEditDialog;
import com.ixraria.shapelink.ui.diary.edit.workout.BackgroundData;
import com.ixraria.shapelink.ui.diary.pager.PositionChangeListener;
import com.ixraria.shapelink.ui.friends.StreamItemDetailsActivity;
import com.ixraria.shapelink.ui.home.HomeReactFragment;
import com.ixraria.shapelink.ui.profiles.ProfileActivity;
import com.ixraria.shapelink.ui.settings.SettingsActivity;
import com.ixraria.shapelink.ui.settings.onboarding.FirstSetupActivity;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.ixraria.shapelink.ui.survey.SurveyActivity;
import com.ixraria.shapelink.ui.util.Log;
import com.ixraria.shapelink.ui.util.PrivacyPolicyPopupActivity;
import com.ixraria.shapelink.ui.util.PrivacyPolicyUtils;
import com.ixraria.shapelink.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;

import me.twiik.twiikapp.R;

import org.apache.commons.lang3.SerializationUtils;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TwiikMainActivity extends ShapeLinkActivity implements PositionChangeListener, OnImagePickerPermissionsCallback {
	/**
	 * Created on first use in onAddNewAction and reused afterwards.
	 */
	private Dialog addNotationDialog = null;
	private static final String PAGE_USER = "user";
	private static final String PAGE_WORKOUT = "workout";
	private static final String PAGE_IMAGENOTATION = "imagenotation";
	private static final String PAGE_CHALLENGE = "challenge";
	private static final String PAGE_STREAMITEM = "streamitem";
	private static final String PAGE_MESSAGING = "privatemessage";
	private static final String PAGE_COACH = "coach";
	private static final String PAGE_COACH_PROGRAM = "coachinstruction";
	private static final String PAGE_LIFESTYLETEST = "lifestyletest";
	private static final String PAGE_TASK_ITEM = "task";
	/**
	 * Set once onboarding is launched and carried across recreation through the saved instance
	 * state.
	 */
	private boolean mOnboardingShown;

	public static final String EXTRA_NEW_USER = "new_user";

	private static final String STORAGE_KEY_ALREADY_SHOWN_ONBOARDING = "already shown onboarding";

	private static final String PREFERENCE_CURRENT_VERSION = "PREFERENCE_CURRENT_VERSION";

	// Request code for the settings activity
	public static final int REQUEST_CODE_SETTINGS = 5429;

	/**
	 * Most recently attached ReactFragment; back presses and activity results are routed to it.
	 */
	private Fragment mCurrentFragment;
    /**
     * Registered by the React side through setPermissionListener and handed every permission
     * result.
     */
    private PermissionListener listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar));

		// Let's restore the state if it was there
		if (savedInstanceState != null) {
			// On recreation the fragment manager restores the fragments itself, so only the
			// onboarding flag is read back and mCurrentFragment is set again through
			// onAttachFragment.
			mOnboardingShown = savedInstanceState.getBoolean(STORAGE_KEY_ALREADY_SHOWN_ONBOARDING, false);
		}
		else {
			// A fresh start adds the home React screen; commit only schedules the transaction, so
			// the container inflated by setContentView below exists when it runs.
			mCurrentFragment = new HomeReactFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.activity_main_content, mCurrentFragment).commit();
		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Any notifications still shown for the app are dismissed whenever the activity is
		// created.
		notificationManager.cancelAll();

		setContentView(R.layout.activity_main);

		final FloatingActionButton fab = findViewById(R.id.floating_action_button);
		// The button stays hidden until a screen calls setFloatingButton.
		fab.hide();

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		// Any exception in this block, including the checked one getPackageInfo can throw, is
		// printed and otherwise ignored, so a failure here does not stop the activity from
		// starting.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			final String version = pInfo.versionName;
			final String saved_version = sp.getString(PREFERENCE_CURRENT_VERSION, null);

			// If the current version is different
			if (!version.equals(saved_version)) {
				Log.out("__ CLEARED CACHE __");

				//Clearing the cache
				getShapeLinkManager().removeAllDataFromCache();
				getShapeLinkManager().clearOffline();
				Utilities.loadPreferences(getShapeLinkManager(), ShapeLinkService.getPreferences(getActivity()).getString(S.User.user_id, null), getActivity());

				// commit writes synchronously, so the cache clear runs once per version change.
				sp.edit().putString(PREFERENCE_CURRENT_VERSION, version).commit();
			}
			getShapeLinkManager().resetLoad();
			// Onboarding starts only for an intent flagged as a new user, and only once per
			// activity instance, including after recreation.
			if (getIntent().getBooleanExtra(EXTRA_NEW_USER, false) && !mOnboardingShown) {
				// mOnboardingShown is kept in the saved instance state,
				// so onboarding is not started again when the activity is recreated
				mOnboardingShown = true;

				Intent i = new Intent(getApplicationContext(), FirstSetupActivity.class);
				this.startActivity(i);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(STORAGE_KEY_ALREADY_SHOWN_ONBOARDING, mOnboardingShown);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Only React fragments replace the tracked fragment; other fragment types attached here
		// leave it unchanged.
		if (fragment instanceof ReactFragment) {
			mCurrentFragment = fragment;
		}
	}

	private void showPrivacyPolicyPopupIfNotShown() {
		// Checked on every resume, so the popup appears again each time until the policy is
		// accepted.
		if (!PrivacyPolicyUtils.isPrivacyPolicyAccepted(getApplicationContext())) {
			Intent i = new Intent(getApplicationContext(), PrivacyPolicyPopupActivity.class);
			startActivity(i);
		}
	}

	/**
	 * Splits the intent's path extra into a key and an optional id and opens the matching screen,
	 * falling back to the notifications page for unknown keys, then marks the originating
	 * notification read if an id was given.
	 */
	private void openWithPath() {
		if(ShapeLinkService.getPreferences() == null){
			ShapeLinkService.getPreferences(getActivity());
		}

		String path = getIntent().getStringExtra("path");
		String notificationID = getIntent().getStringExtra("notification_id");
		Log.out("path from notification = "+path);
		// The path must start with a separator: "/workout/123" splits into "", "workout", "123",
		// giving key "workout" and id "123", while "/coach" yields two parts and leaves id empty.
		String key = path.split("/")[1];
		String id = "";
		// If the length = 2, the key is enough.
		if (path.split("/").length > 2){
			id = path.split("/")[2];
		}

		if (PAGE_WORKOUT.equals(key)) {
			NotationDetailsActivity.start(this,S.Notation.Types.workout,id,null);
		} else if (PAGE_IMAGENOTATION.equals(key)) {
			NotationDetailsActivity.start(this,S.Notation.Types.image,id,null);
		} else if (PAGE_USER.equals(key)) {
			ProfileActivity.start(this, id);
		} else if (PAGE_CHALLENGE.equals(key)) {
			ChallengeActivity.start(this, id);
		} else if (PAGE_COACH.equals(key)) {
			CoachActivity.start(this);
		} else if (PAGE_STREAMITEM.equals(key)) {
			StreamItemDetailsActivity.start(this, id);
		} else if (PAGE_MESSAGING.equals(key)) {
			PlaceHolderActivity.start(getActivity(), R.string.Message, Model.of("key", "id", "value", id));
		} else if (PAGE_COACH_PROGRAM.equals(key)) {
			// The start callback is left empty, so nothing follows here once the coach screen
			// starts.
			NewCoachActivity.start((ShapeLinkActivity) getActivity(), id, new NewCoachActivity.StartCallback() {
				@Override public void onStarted() {}
			});
		} else if (PAGE_LIFESTYLETEST.equals(key)) {
			Intent i = new Intent(getApplicationContext(), SurveyActivity.class);
			i.putExtra("extra company test id", id);
			startActivity(i);
		} else if (PAGE_TASK_ITEM.equals(key)) {
			// Task notifications carry the task itself as JSON in the task extra; if parsing
			// fails, task stays null and null is what gets stored.
			String taskData = getIntent().getStringExtra("task");
			Model task = null;
			try {
				task = ModelConverter.fromJson(new JSONObject(new JSONTokener(taskData)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The task is passed through BackgroundData under this key, and the details screen is
			// started with no id.
			BackgroundData.put("background_data_workout", task);
			NotationDetailsActivity.startFromNotifications(getActivity(),S.Notation.Types.task,null);
		}
		else {
			// Error: forward to the notifications page
			PlaceHolderActivity.start(getActivity(), R.string.Notifications);
		}

		// Only a non-empty notification id is marked read; a failure is logged and otherwise
		// ignored, and success needs no action.
		if (notificationID!=null && notificationID.length() > 0){
			getShapeLinkManager().refresh(new MarkNotificationReadRequest(notificationID), new ModelListener() {
				@Override public void onRequestFailure(SpiceException spiceException) {
					Log.out("Failed to mark notification as read");
					Log.exception(spiceException);
				}
				@Override public void onRequestSuccess(Model model) {}
			});
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		showPrivacyPolicyPopupIfNotShown();

		ShapeLinkService.getPreferences(getApplicationContext());
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = sp.edit();
		// The "starting" flag in default preferences is reset to false on every resume.
		edit.putBoolean("starting", false);
		edit.apply();

		// Each flag is cleared on the intent before the path opens, so later resumes with the same
		// intent do not open it again.
		if (getIntent().getBooleanExtra("from_notification",false)){
			getIntent().putExtra("from_notification", false);

			openWithPath();
		 }
		if(getIntent().getBooleanExtra("from_deeplink",false)){
			getIntent().putExtra("from_deeplink", false);

			openWithPath();
	 	}

		// Imports run only when a user id is stored, and the screen reloads whenever they report a
		// refresh.
		if (ShapeLinkService.getPreferences(getActivity()).getString(S.User.user_id, null) != null) {
			Utilities.triggerImports(this, true, new Utilities.TriggerImportsNotifier() {
				@Override
				public void onRefresh() {
					reload();
				}
			});
		}
	}

	/**
	 * Shows one dialog with a button per entry type for the given day; if the dialog is already
	 * showing, the call does nothing.
	 */
	public void onAddNewAction(DateTime toSave) {
		if (null == addNotationDialog)
			addNotationDialog = new Dialog(this);

		if (!addNotationDialog.isShowing()) {
			// The dialog is reused, so its content and listeners are set again on each show,
			// binding them to the new date.
			addNotationDialog.setContentView(R.layout.notation_add_dialog);
			addNotationDialog.setTitle(getString(R.string.add_new));
			addNotationDialog.show();

			// Every button passes the day on as this yyyy-MM-dd string, either as an intent extra
			// or inside a blank model.
			final String dateStr = toSave.toString("yyyy-MM-dd");

			addNotationDialog.findViewById(R.id.workout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(TwiikMainActivity.this, AddWorkoutActivity.class);
					i.putExtra("date",dateStr);
					addNotationDialog.dismiss();
					startActivity(i);
				}
			});


			// Each value type gets a template model holding only its type and date; the listener
			// clones it per tap so the template stays blank.
			final Model blankWeight = new Model().put(S.Notation.notation_type, S.Notation.Types.weight)
					.put("date", dateStr);
			addNotationDialog.findViewById(R.id.weight).setOnClickListener(new AddValueNotationListener(addNotationDialog, blankWeight));


			final Model blankSteps = new Model().put(S.Notation.notation_type, S.Notation.Types.steps)
					.put("date", dateStr);
			addNotationDialog.findViewById(R.id.step).setOnClickListener(new AddValueNotationListener(addNotationDialog, blankSteps));


			final Model blankPulse = new Model().put(S.Notation.notation_type, S.Notation.Types.pulse)
					.put("date", dateStr);
			addNotationDialog.findViewById(R.id.pulse).setOnClickListener(new AddValueNotationListener(addNotationDialog, blankPulse));

			final Model blankFeeling = new Model().put(S.Notation.notation_type, S.Notation.Types.feeling)
					.put("date", dateStr);
			addNotationDialog.findViewById(R.id.feeling).setOnClickListener(new AddValueNotationListener(addNotationDialog, blankFeeling));

			final Model blankInjury = new Model().put(S.Notation.notation_type, S.Notation.Types.injury)
					.put("date", dateStr);
			addNotationDialog.findViewById(R.id.injury).setOnClickListener(new AddValueNotationListener(addNotationDialog, blankInjury));

			addNotationDialog.findViewById(R.id.measure).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addNotationDialog.dismiss();
					Intent i = new Intent(TwiikMainActivity.this, MeasureEditActivity.class);
					i.putExtra("date", dateStr);
					startActivity(i);
				}
			});

			addNotationDialog.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If toastOffline reports true, the dialog stays open and no image screen
					// starts.
					if (Utilities.toastOffline(TwiikMainActivity.this, R.string.To_add_photos_you_need_an_internet_connection)) {
						return;
					}
					addNotationDialog.dismiss();
					Intent i = new Intent(TwiikMainActivity.this, ImageNotationEditActivity.class);
					i.putExtra("date", dateStr);
					startActivity(i);
				}
			});
		}
	}

	/**
	 * Sets the floating button's icon and click action and shows it; a null-pointer failure is
	 * only logged.
	 */
	public void setFloatingButton(int imageId, View.OnClickListener listener) {
		try {
			FloatingActionButton fab = findViewById(R.id.floating_action_button);
			fab.setImageResource(imageId);
			fab.setOnClickListener(listener);
			fab.show();
		} catch  (NullPointerException e) {
			Log.exception(e);
		}
	}

	@Override public void changePosition(int currentPosition) {}

	/**
	 * Opens a ValueNotationEditDialog on a copy of one template model, then confirms a save with a
	 * type-specific toast and a reload.
	 */
	private class AddValueNotationListener implements View.OnClickListener {
		private final Dialog addNotationDialog;
		Model model;

		public AddValueNotationListener(Dialog addNotationDialog, Model model) {
			this.addNotationDialog = addNotationDialog;
			this.model = model;
		}

		public void onClick(View v) {
			addNotationDialog.dismiss();
			// SerializationUtils.clone makes a deep copy, so edits in the dialog stay off the
			// shared template and the next tap starts blank again.
			final Model newModel = SerializationUtils.clone(model);
			ValueNotationEditDialog dialog = new ValueNotationEditDialog()
					.setup(getShapeLinkManager(), newModel, new ValueNotationEditDialog.Callback() {
						@Override
						public void done(boolean saved) {
							if (saved) {
								// Default message for types not listed below, such as pulse: a
								// saved pulse shows notation_saved.
								int textId = R.string.notation_saved;

								switch (newModel.getString(S.Notation.notation_type)) {
									case "weight":
										textId = R.string.weight_saved;
										// A saved weight also evicts the cached weight request so
										// the next read fetches the new value.
										getShapeLinkManager().removeFromCache(new GetWeightRequest());
										break;
									case "feeling":
										textId = R.string.feeling_saved;
										break;
									case "injury":
										textId = R.string.injury_saved;
										break;
									case "steps":
										textId = R.string.steps_saved;
										break;
								}

								Toast.makeText(getApplicationContext(), textId, Toast.LENGTH_SHORT).show();
								// A reload only follows a save; a cancelled dialog changes
								// nothing.
								reload();
							}
						}
					});
			dialog.show(getSupportFragmentManager(), null);
		}
	}

	@Override
	public void onBackPressed() {
		// React screens get first say on back; presses the JS side leaves unhandled come back
		// through invokeSuperOnBackPressed.
		if (mCurrentFragment != null && mCurrentFragment instanceof ReactFragment) {
			((ReactFragment) mCurrentFragment).onBack();
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * Called from ReactFragment's back handler to run the default back behaviour, bypassing the
	 * override above that would hand the press to React again.
	 */
	public void invokeSuperOnBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The current React screen sees every result first, before the settings check.
		if (mCurrentFragment instanceof ReactFragment) {
			mCurrentFragment.onActivityResult(requestCode, resultCode, data);
		}
		// A logout reported by settings sends the user to login, and in that case the base
		// implementation is skipped.
		if ((requestCode == REQUEST_CODE_SETTINGS) && (resultCode == SettingsActivity.RESULT_LOGGED_OUT)) {
			getShapeLinkManager().logoutAndGotoLogin();
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void setPermissionListener(PermissionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results go to the stored listener, if any, before the base handling.
		if (listener != null) {
			listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
