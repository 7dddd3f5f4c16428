/*
 * Bridges JavaScript navigation requests to native Android screens as a React Native module. JS
 * calls open or openWithCallback with a screen key plus a raw parameter string, or calls
 * openComponentWithJson with a JSON payload that is first converted into a Model. Each entry
 * switches on the key and then starts an activity, shows a dialog or pushes a fragment on the
 * current activity; a key that matches no case does nothing. Most paths cast the current activity
 * to TwiikBaseActivity or FragmentActivity, so one of those must be in front. The constructor
 * stores the context in a static field, which the static emit methods use to send events back to
 * JS, so a module instance must exist before those methods are called.
 */
package com.ixraria.shapelink.logic.reactnativebridge;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.facebook.FacebookSdk;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.model.ModelConverter;
import com.ixraria.shapelink.logic.model.S;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.account.GetCoachesRequest;
import com.ixraria.shapelink.ui.PlaceHolderActivity;
import com.ixraria.shapelink.ui.TwiikMainActivity;
import com.ixraria.shapelink.ui.challenges.details.ChallengeActivity;
import com.ixraria.shapelink.ui.coaches.NewCoachActivity;
import com.ixraria.shapelink.ui.diary.NotationDetailsActivity;
import com.ixraria.shapelink.ui.diary.addworkout.AddWorkoutActivity;
import com.ixraria.shapelink.ui.diary.edit.MeasureEditActivity;
import com.ixraria.shapelink.ui.diary.edit.ValueNotationEditDialog;
import com.ixraria.shapelink.ui.diary.edit.workout.BackgroundData;
import com.ixraria.shapelink.ui.diary.mood.SelectMoodPopup;
import com.ixraria.shapelink.ui.friends.ActivitiesEndlessActivity;
import com.ixraria.shapelink.ui.friends.FlowFragment;
import com.ixraria.shapelink.ui.friends.StreamItemDetailsActivity;
import com.ixraria.shapelink.ui.messaging.ConversationActivity;
import com.ixraria.shapelink.ui.profiles.ProfileActivity;
import com.ixraria.shapelink.ui.settings.SettingsActivity;
import com.ixraria.shapelink.ui.settings.onboarding.FirstSetupActivity;
import com.ixraria.shapelink.ui.shared.TwiikBaseActivity;
import com.ixraria.shapelink.ui.survey.SurveyActivity;
import com.ixraria.shapelink.ui.survey.SurveyResultActivity;
import com.ixraria.shapelink.ui.util.Log;
import com.ixraria.shapelink.ui.workout.PerformWorkoutActivity;
import com.ixraria.shapelink.ui.workout.PerformWorkoutIntroActivity;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.List;

import me.twiik.twiikapp.R;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationUtils extends ReactContextBaseJavaModule {

    /**
     * Screen keys matched by string in the switches below. The string value, not the constant
     * name, is what the JavaScript caller sends, so changing a value breaks existing callers.
     */
    public static final String CHALLENGE = "challenge";
    public static final String PERFORM_WORKOUT = "open_planned_notation";
    public static final String PERFORM_WORKOUT_VIDEO = "perform_workout_video_mode";
    public static final String ACTIVE_PROGRAM = "active_program";
    public static final String PROFILE = "profile";
    public static final String NOTIFICATIONS = "notifications";
    public static final String CONNECTIONS = "connections";
    public static final String SETTINGS = "settings";
    public static final String ONBOARDING = "new_user_setup";
    public static final String USER = "user";
    public static final String WORKOUT_DETAILS = "workout";
    public static final String COACH = "coach";
    public static final String PROGRAM_DETAILS = "program_details";
    public static final String LIFESTYLETEST = "lifestyletest";
    public static final String SUBSCRIPTIONS = "subscriptions";

    /**
     * Keys for quick-entry dialogs and screens that log a new notation dated today.
     */
    public static final String ADD_WEIGHT = "add_weight";
    public static final String ADD_FORM = "add_form";
    public static final String ADD_STEPS = "add_steps";
    public static final String ADD_PULSE = "add_pulse";
    public static final String ADD_INJURY = "add_injury";
    public static final String ADD_MEASUREMENTS = "add_measurements";
    public static final String ADD_WORKOUT = "add_workout";

    public static final String COACH_CHAT = "coach_chat";

    public static final String PLANNED_ACTIVITIES = "planned_activities";

    public static final String OPEN_NOTATION = "open_notation";

    public static final String OPEN_PRODUCT = "product";

    public static final String OPEN_STREAM_ITEM = "open_stream_item";

    public static final String FLOW = "flow";

    /**
     * Shared by the static emitters below. Each constructor call overwrites it, so the context of
     * the most recently created module is the one used. It stays null until a module is created.
     */
    private static ReactContext sReactContext;


    public NavigationUtils(ReactApplicationContext reactContext) {
        super(reactContext);

        sReactContext = reactContext;
    }

    @Override
    public String getName() {
        // React Native exposes the module to JavaScript under this name, so it must match the name
        // JS looks up.
        return "NavigationUtils";
    }

    @ReactMethod
    public void open(String screen, String screenParamsJson) {
        // Same as openWithCallback without a callback. Every use of the callback below is guarded
        // by a null check, so null is a valid argument here.
        openWithCallback(screen, screenParamsJson, null);
    }
    /**
     * Dispatches on screen. screenParamsJson is passed on as raw text, usually an id, and is not
     * parsed as JSON here. Only the dialog cases invoke the callback, and they do so after the
     * user closes the dialog.
     */
    @ReactMethod
    public void openWithCallback(String screen, String screenParamsJson, final Callback callback) {

        Log.out("Opening " + screen + " with id " + screenParamsJson);

        // The switch has no default: an unknown key is logged above and then ignored. Cases
        // without braces share one scope, so their local names (i, survey, settings, onboarding)
        // must stay distinct.
        switch (screen) {
            case USER :
                openUser(screenParamsJson);
                break;

            case WORKOUT_DETAILS:
                // The raw parameter string is used as the notation id, and the type is fixed to
                // "workout".
                NotationDetailsActivity.start(getCurrentActivity(), "workout", screenParamsJson, null);
                break;

            //ADD MANUAL NOTATIONS
            case ADD_FORM : {
                // Reports true to the callback on any dismissal of the mood popup, because a
                // dismiss listener carries no cancelled flag.
                SelectMoodPopup.show((TwiikBaseActivity) getCurrentActivity(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (callback != null) {
                            callback.invoke(true);
                        }
                    }
                });
                break;
            }
            case ADD_STEPS : {
                // Value dialogs are prefilled with today's date as yyyy-MM-dd text in the device's
                // default time zone, plus the notation type. done forwards the dialog's cancelled
                // flag to JS unchanged.
                ValueNotationEditDialog dialog = new ValueNotationEditDialog();
                Model data = Model.of(S.Notation.Value.DATE, new DateTime().toString("yyyy-MM-dd") );
                data.put("notation_type", S.Notation.Types.STEPS);

                dialog.setup(((TwiikBaseActivity) getCurrentActivity()).getShapeLinkManager(), data, new ValueNotationEditDialog.Callback() {
                    @Override
                    public void done(boolean cancelled) {
                        if (callback != null) {
                            callback.invoke(cancelled);
                        }
                    }
                });

                // The tag names the dialog fragment in the activity's fragment manager.
                dialog.show(((TwiikBaseActivity) getCurrentActivity()).getSupportFragmentManager(), "steps");
                break;
            }

            case ADD_WEIGHT : {
                ValueNotationEditDialog dialog = new ValueNotationEditDialog();
                // Same pattern as ADD_STEPS, using the weight notation type.
                Model data = Model.of(S.Notation.Value.DATE, new DateTime().toString("yyyy-MM-dd"));
                data.put("notation_type", S.Notation.Types.WEIGHT);

                dialog.setup(((TwiikBaseActivity) getCurrentActivity()).getShapeLinkManager(), data, new ValueNotationEditDialog.Callback() {
                    @Override
                    public void done(boolean cancelled) {
                        if (callback != null) {
                            callback.invoke(cancelled);
                        }
                    }
                });

                dialog.show(((TwiikBaseActivity) getCurrentActivity()).getSupportFragmentManager(), "weight");
                break;
            }

            case ADD_INJURY : {
                ValueNotationEditDialog dialog = new ValueNotationEditDialog();
                // Same pattern as ADD_STEPS, using the injury notation type.
                Model data = Model.of(S.Notation.Value.DATE, new DateTime().toString("yyyy-MM-dd"));
                data.put("notation_type", S.Notation.Types.INJURY);

                dialog.setup(((TwiikBaseActivity) getCurrentActivity()).getShapeLinkManager(), data, new ValueNotationEditDialog.Callback() {
                    @Override
                    public void done(boolean cancelled) {
                        if (callback != null) {
                            callback.invoke(cancelled);
                        }
                    }
                });

                dialog.show(((TwiikBaseActivity) getCurrentActivity()).getSupportFragmentManager(), "injury");
                break;
            }

            case ADD_PULSE : {
                ValueNotationEditDialog dialog = new ValueNotationEditDialog();
                // Same pattern as ADD_STEPS, using the pulse notation type.
                Model data = Model.of(S.Notation.Value.DATE, new DateTime().toString("yyyy-MM-dd"));
                data.put("notation_type", S.Notation.Types.PULSE);

                dialog.setup(((TwiikBaseActivity) getCurrentActivity()).getShapeLinkManager(), data, new ValueNotationEditDialog.Callback() {
                    @Override
                    public void done(boolean cancelled) {
                        if (callback != null) {
                            callback.invoke(cancelled);
                        }
                    }
                });

                dialog.show(((TwiikBaseActivity) getCurrentActivity()).getSupportFragmentManager(), "steps");
                break;
            }

            case ADD_MEASUREMENTS : {
                // The intent is built from the application context but started from the current
                // activity. Its date extra uses the notation date key, whereas ADD_WORKOUT below
                // uses the literal key "date".
                Intent i = new Intent(FacebookSdk.getApplicationContext(), MeasureEditActivity.class);

                i.putExtra(S.Notation.Value.DATE, new DateTime().toString("yyyy-MM-dd"));
                getCurrentActivity().startActivity(i);
                break;
            }
            case ADD_WORKOUT : {
                Intent i = new Intent(getCurrentActivity(), AddWorkoutActivity.class);

                i.putExtra("date", new DateTime().toString("yyyy-MM-dd"));
                getCurrentActivity().startActivity(i);
                break;
            }

            case PROFILE :
                PlaceHolderActivity.start(getCurrentActivity(), R.string.Profile, false);
                break;

            case NOTIFICATIONS :
                PlaceHolderActivity.start(getCurrentActivity(), R.string.Notifications);
                break;

            case PLANNED_ACTIVITIES :
                // Reuses ActivitiesEndlessActivity with a boolean extra that flags the planned
                // list. The extra's key must match the key that activity reads.
                Intent i = new Intent(getCurrentActivity(), ActivitiesEndlessActivity.class);

                i.putExtra("extra planned activities", true);
                getCurrentActivity().startActivity(i);

                break;
            case PROGRAM_DETAILS:

                // The parameter string goes straight to NewCoachActivity.startActivity, unlike
                // ACTIVE_PROGRAM, which first looks the coach up.
                NewCoachActivity.startActivity(getCurrentActivity(), screenParamsJson);
                break;

            case LIFESTYLETEST:
                Intent survey = new Intent(getCurrentActivity(), SurveyActivity.class);
                getCurrentActivity().startActivity(survey);
                break;

            case SETTINGS :
                Intent settings  = new Intent(getCurrentActivity(), SettingsActivity.class);
                // Starts settings for a result with the main activity's request code, so the
                // result is delivered to the current activity's onActivityResult when settings
                // closes.
                getCurrentActivity().startActivityForResult(settings, TwiikMainActivity.REQUEST_CODE_SETTINGS);
                break;

            case CHALLENGE:
                ChallengeActivity.start(getCurrentActivity(), screenParamsJson);
                break;

            case OPEN_STREAM_ITEM:
                openStreamItem(screenParamsJson);
                break;

            case ACTIVE_PROGRAM:
                // Here the parameter is a coach id; openCoachPage fetches the coaches and opens
                // the matching one.
                openCoachPage(screenParamsJson);
                break;

            // Adds rather than replaces, so the fragment sits on top of whatever is in
            // activity_main_content, and the back-stack entry lets Back remove it. The current
            // activity's layout must contain that container.
            case FLOW :
                ((FragmentActivity) getCurrentActivity()).getSupportFragmentManager().beginTransaction()
                        .add(R.id.activity_main_content, new FlowFragment()).addToBackStack(null).commit();
                break;

            case CONNECTIONS :
                PlaceHolderActivity.start(getCurrentActivity(), R.string.Connections);
                break;

            case ONBOARDING:
                // Built from the application context, as in ADD_MEASUREMENTS.
                Intent onboarding = new Intent(FacebookSdk.getApplicationContext(), FirstSetupActivity.class);
                getCurrentActivity().startActivity(onboarding);
                break;
        }
    }

    /**
     * On a JSON parse error the exception is logged, data stays null and the switch still runs
     * with it. Payload keys differ by case: COACH_CHAT reads id and firstname, and the other cases
     * pass data to the helpers below.
     */
    @ReactMethod
    public void openComponentWithJson(String screen, String screenParamsJson) {
        Model data = null;
        try {
            data = ModelConverter.fromJson(new JSONObject(screenParamsJson));
        } catch (JSONException e) {
            Log.exception(e, "Failed to parse: " + screenParamsJson);
        }
        switch (screen) {
            case PERFORM_WORKOUT:
                openPlannedNotation(data);
                break;
            case OPEN_NOTATION:
                openNotation(data);
                break;
            case COACH_CHAT:
                Intent i = new Intent(getCurrentActivity(), ConversationActivity.class);
                i.putExtra("userId", data.getInt("id"));
                i.putExtra("userName", data.getString("firstname"));
                getCurrentActivity().startActivity(i);
                break;
            case OPEN_STREAM_ITEM:
                openStreamItem(data);
                break;
            case PERFORM_WORKOUT_VIDEO:
                // list_mode is set to false and the whole parsed payload travels as the workout
                // extra. As the last case, it needs no break.
                Intent performWorkout = new Intent(getCurrentActivity(), PerformWorkoutActivity.class);
                performWorkout.putExtra("list_mode", false);
                performWorkout.putExtra("workout", data);
                getCurrentActivity().startActivity(performWorkout);
        }
    }
    @ReactMethod
    public void openSubscriptions() {
        // Opens the store's subscription management page through ACTION_VIEW, which lets the
        // system pick the app that handles it.
        getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")));
    }

    /**
     * Expects data with a type string and a nested data model. The type is copied into the nested
     * model when absent, so later screens see it. The title depends on the type: a test uses its
     * own title, an image uses a localized label, and a workout or task uses its title with
     * activity as fallback (title "" with activity "Running" gives "Running") and also takes the
     * large image URL. Other types keep an empty title and no image.
     */
    private void openNotation(Model data) {
        String notationType = data.getString("type");
        Model notation = data.getModel("data");
        if (!notation.containsKey("notation_type")) {
            notation.put("notation_type", notationType);
        }
        String image = null;
        String title = "";
        switch (notationType) {
            case "test":
                title = notation.getString("title");
                break;
            case "image":
                title = getCurrentActivity().getString(R.string.Posted_image);
                break;
            case "workout":
            case "task":
                title = notation.getString(S.Workout.TITLE);
                if (title == null || title.equals("")) {
                    title = notation.getString(S.Workout.ACTIVITY);
                }
                Model imageObj = notation.getModel("image");
                if (imageObj != null) {
                    image = imageObj.getString("large_url");
                }
                break;
        }
        // Task notations are stored in BackgroundData under the same key that openPlannedNotation
        // uses, before any screen opens.
        if (notationType.equals("task")) {
            BackgroundData.put("background_data_workout", notation);
        }
        // A test opens the lifestyle-test results when is_lifestyletest is true (it defaults to
        // false when missing) and opens the survey otherwise. The value types listed next are
        // edited on the current activity. Any other type opens the details screen with the title
        // and image chosen above.
        if (notationType.equals(S.Notation.Types.TEST)) {
            if (notation.getBoolean("is_lifestyletest", false)) {
                SurveyResultActivity.start(getCurrentActivity(), true);
            } else {
                SurveyActivity.start(getCurrentActivity(), notation);
            }
        } else if (data.is("type", S.Notation.Types.WEIGHT, S.Notation.Types.STEPS, S.Notation.Types.FEELING,
                S.Notation.Types.PULSE, S.Notation.Types.INJURY, S.Notation.Types.MEASURE)) {
            // Value notations are edited in place instead of opening the details screen
            ((TwiikBaseActivity) getCurrentActivity()).editNotation(notation, false);
        } else {
            NotationDetailsActivity.start(getCurrentActivity(), notationType, notation.getString(S.Notation.ID), title, notation.getString(S.Workout.ICON_ID), image);
        }
    }

    /**
     * Shows a non-cancelable spinner, fetches the coach list with loadOnce and opens the coach
     * whose id text equals coachId, passing the coach model and its list position. Both success
     * and failure dismiss the spinner first. Example: with coaches "3" and "7" and coachId "7",
     * index 1 opens; when nothing matches, a toast appears instead.
     */
    private void openCoachPage(String coachId) {
        final ProgressDialog pd = new ProgressDialog(getCurrentActivity());
        pd.setCancelable(false);
        pd.setTitle(R.string.challenges_friends_loading);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.show();
        ((TwiikBaseActivity) getCurrentActivity()).getShapeLinkManager().loadOnce(new GetCoachesRequest(), new ModelListener() {
            @Override
            public void onRequestSuccess(Model data) {
                pd.dismiss();
                List<Model> coaches = data.getModelList("coaches");
                for (int i = 0; i < coaches.size(); i++) {
                    Model c = coaches.get(i);
                    // Uses plain string equality, so "07" does not match "7".
                    if (c.getString("id").equals(coachId)) {
                        NewCoachActivity.start(getCurrentActivity(), c, i);
                        return;
                    }
                }
                Toast.makeText(getCurrentActivity(), R.string.Could_not_find_Coach, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                pd.dismiss();
                Toast.makeText(getCurrentActivity(), R.string.connection_error_title, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A test opens the survey directly. Any other type goes to the intro screen only when it is a
     * strength workout with a non-empty workout_order. Otherwise the workout is stored in
     * BackgroundData and its details screen opens. The image comes from the outer payload, not
     * from the nested workout as in openNotation.
     */
    private void openPlannedNotation(Model data) {
        String notationType = data.getString("type");
        Model workout = data.getModel("data");
        if (!workout.containsKey("notation_type")) {
            workout.put("notation_type", notationType);
        }
        String image = null;
        String title = "";
        switch (notationType) {
            case "test":
                SurveyActivity.start(getCurrentActivity(), workout);
                break;
            default:
                List<Model> exercises = workout.getModelList("workout_order");
                if (S.Workout.Types.STRENGTH.equals(workout.getString(S.Workout.TYPE)) && exercises != null && exercises.size() > 0) {
                    Intent i = new Intent(getCurrentActivity(), PerformWorkoutIntroActivity.class);
                    i.putExtra("workout", workout);
                    getCurrentActivity().startActivity(i);
                } else {
                    Model imageObj = data.getModel("image");
                    if (imageObj != null) {
                        image = imageObj.getString("large_url");
                    }

                    // The title falls back from title to template_name to activity, and null and
                    // empty both count as missing. A workout with title "" and template_name
                    // "Legs" shows "Legs".
                    title = workout.getString("title");

                    if(title == null || title.length() == 0) {
                        title = workout.getString("template_name");
                    }
                    if(title == null || title.length() == 0) {
                        title = workout.getString("activity");
                    }
                    BackgroundData.put("background_data_workout", workout);
                    // When notation_type was missing, it was filled in above, so here it equals
                    // the payload's type.
                    NotationDetailsActivity.start(getCurrentActivity(), workout.getString("notation_type"), workout.getString(S.Workout.ID), title, workout.getString(S.Workout.ICON_ID), image);
                }
                break;
        }
    }

    /**
     * Dispatches a parsed stream item by type. Workout and image items open notation details using
     * the nested object's id and title. Goal and challenge events open stream item details by the
     * top-level id. Friend items open the nested object's profile. Any other type does nothing.
     */
    private void openStreamItem(Model data) {
        String type = data.getString("type");

        if("workout".equals(type)) {
            String id = data.getModel("object").getString(S.Notation.ID);
            NotationDetailsActivity.start(getCurrentActivity(), "workout", id, data.getModel("object").getString(S.Workout.TITLE));

        } else if("join_goal".equals(type) || "join_textgoal".equals(type)
                || "join_challenge".equals(type) || "goal_achieved".equals(type)
                || "create_challenge".equals(type) || "create_goal".equals(type)
                || "create_textgoal".equals(type) || "textgoal_achieved".equals(type)) {
            String id = data.getString("id");
            StreamItemDetailsActivity.start(getCurrentActivity(), id);

        } else if("friend".equals(type)) {
            ProfileActivity.start(getCurrentActivity(), data.getModel("object").getString("id"));

        } else if(S.Notation.Types.IMAGE.equals(type)) {
            String id = data.getModel("object").getString(S.Notation.ID);
            NotationDetailsActivity.start(getCurrentActivity(), S.Notation.Types.IMAGE, id, data.getModel("object").getString(S.Workout.TITLE));

        }
    }
    /**
     * Overload used by openWithCallback, where the parameter is already a stream item id.
     */
    private void openStreamItem(String id) {
        StreamItemDetailsActivity.start(getCurrentActivity(), id);
    }


    private void openUser(String user) {
        ProfileActivity.start(getCurrentActivity(), user);
    }

    /**
     * Emits activityLogged with the id to JS listeners through the stored context.
     */
    public static void onActivityLogged(String id) {
        sReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("activityLogged", id);
    }

    /**
     * Emits logout with a null payload to JS listeners.
     */
    public static void onLogout() {
        sReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("logout", null);
    }

    /**
     * Emits resetState with a null payload to JS listeners.
     */
    public static void clearState() {
        sReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("resetState", null);
    }
}
