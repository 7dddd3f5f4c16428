/*
 * Shows and edits one external service connection, named by the "connection" model in the host
 * activity's intent. onCreateView inflates the layout and builds a GetUserRequest. Its listener
 * picks this service's entry out of the user's external_connections and hands it to setupUi.
 * setupUi shows the switches that fit the service, binds them to the connection's preferences
 * model through a ModelInputBinder, then registers this fragment as their change listener. Each
 * switch change calls save, which sends the full preference set with UpdatePreferencesRequest; the
 * connection, preferences and binder fields are replaced on every successful load.
 */
package com.ixraria.shapelink.ui.connections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixraria.shapelink.logic.RequestAndListen;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.account.GetUserRequest;
import com.ixraria.shapelink.logic.request.account.UpdatePreferencesRequest;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.ixraria.shapelink.ui.statistics.RefreshingShapeLinkFragment;
import com.ixraria.shapelink.ui.util.ModelInputBinder;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;
import java.util.List;

import me.twiik.twiikapp.R;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;

public class ConnectionEditFragment extends RefreshingShapeLinkFragment implements CompoundButton.OnCheckedChangeListener {

    private ModelInputBinder binder;
    private Switch autoShareWorkouts;
    private Switch autoShareChallenges;
    private Switch autoSyncWorkouts;
    /**
     * Starts empty and is filled from the "connection" intent extra by isConnected, then replaced
     * by the server's copy once GetUserRequest succeeds.
     */
    private Model connection;
    /**
     * Built once in onCreateView and returned by refreshable, so later refreshes reuse the same
     * request and listener.
     */
    private RequestAndListen requestAndListen;
    private Switch autoSyncSteps;
    private Switch autoSyncWeight;
    private Switch autoSyncNutrition;
    /**
     * The "preferences" model of the current connection; the switches are bound to it and save
     * sends all of its entries.
     */
    private Model preferences;

    public ConnectionEditFragment() {}

    public static Fragment newInstance() {
        return new ConnectionEditFragment();
    }

    public boolean isConnected() {
        // Until the first successful load the answer comes from the intent extra; after that it
        // reflects the server data.
        if (connection == null) {
            connection = (Model)getActivity().getIntent().getSerializableExtra("connection");
        }
        return connection.getBoolean("connected", false);
    }

    public String getServiceName() {
        // Always reads the intent extra rather than the connection field, so the name stays the
        // same across reloads.
        Model connectionIntent = (Model)getActivity().getIntent().getSerializableExtra("connection");
        return connectionIntent.getString("name");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including when the activity comes back from the connect flow it
        // started.
        doRefresh();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		final View v = inflater.inflate(R.layout.connection_edit_fragment, container, false);

        String serviceName = getServiceName();

        ImageView imageView = (ImageView) v.findViewById(R.id.title);
        imageView.setImageDrawable(getResources().getDrawable(getServiceImageId(serviceName)));

        autoSyncWorkouts = (Switch)v.findViewById(R.id.autosyncWorkouts);
        autoSyncNutrition = (Switch)v.findViewById(R.id.autosyncNutrition);
        autoSyncWeight = (Switch)v.findViewById(R.id.autosyncWeight);
        autoSyncSteps = (Switch)v.findViewById(R.id.autosyncSteps);
        autoShareWorkouts = (Switch)v.findViewById(R.id.autoshare_workouts);
        autoShareChallenges = (Switch)v.findViewById(R.id.autoshare_challenges);

		requestAndListen = new RequestAndListen(new GetUserRequest(null, null),
				new ModelListener() {
                    @Override
                    public void onRequestSuccess(Model data) {
                        String name = getServiceName();
                        Model user = data.getModel("user");
                        Model conns = null;
                        // A missing or unreadable "external_connections" entry is swallowed here
                        // and treated as having no connections.
                        try {
                            conns = user.getModel("external_connections");
                        } catch (Exception e) {}
                        // Default used when the service has no entry: for a name "polar" that is
                        // absent from conns, the result is {connected: false, name: "polar"}, so
                        // setupUi skips the service-specific setup.
                        connection = new Model();
                        connection.put("connected", false);
                        if (conns != null) {
                            Model myConn = conns.getModel(name);
                            if (myConn != null) connection = myConn;
                        }
                        connection.put("name", name);
                        setupUi(v, connection);
                    }

                    @Override
                    public void onRequestFailure(SpiceException error) {
                        error.printStackTrace();
                        // On failure only a toast appears, and the views keep whatever state they
                        // had.
                        Toast.makeText(v.getContext(), R.string.connection_error_title, Toast.LENGTH_SHORT).show();
                    }
		});
		// Passes the same object that refreshable returns, so the listener above also receives the
		// results of later refreshes.
		getShapeLinkManager().loadOnceOrExecute(requestAndListen);

		return v;
	}

    private void setupUi(View v, Model connection) {
        String serviceName = getServiceName();

        // Taken from whichever connection model is current, so a reload replaces the model that
        // binder and save work on.
        preferences = connection.getModel("preferences");

        binder = new ModelInputBinder(preferences, getActivity());

        // Service-specific switches are shown and bound only for a connected service, and only
        // then is the notConnected view hidden.
        if(connection.getBoolean("connected", false)){
            v.findViewById(R.id.notConnected).setVisibility(View.GONE);

            if("facebook".equals(serviceName)) {
                setupFacebook();
            }
    		if("steam".equals(serviceName)) {
                setupSteam();
            }
    		if("polar".equals(serviceName)) {
                setupPolar();
            }
    		if("runkeeper".equals(serviceName)) {
                setupRunkeeper();
            }
    		if("suunto".equals(serviceName)) {
                setupSuunto();
            }
    		if("withings".equals(serviceName)) {
                setupWithings();
            }
    		if("jawbone".equals(serviceName)) {
                setupJawBone();
            }
    		if("fitbit".equals(serviceName)) {
                setupFitbit();
            }
    		if("garmin".equals(serviceName)) {
                setupGarmin();
            }
            if("mapmyfitness".equals(serviceName)) {
                setupMapMyfitness();
            }
            if("googlefit".equals(serviceName)) {
                setupGoogleFit();
            }
            if("advagym".equals(serviceName)) {
                setupAdvagym();
            }
            if("inbody".equals(serviceName)) {
                setupInbody();
            }
		}

        // Listeners are attached after binding, so any checked state set while binding does not
        // trigger save; from here on each toggle saves.
        autoSyncWorkouts.setOnCheckedChangeListener(this);
        autoSyncNutrition.setOnCheckedChangeListener(this);
        autoSyncWeight.setOnCheckedChangeListener(this);
        autoSyncSteps.setOnCheckedChangeListener(this);
        autoShareChallenges.setOnCheckedChangeListener(this);
        autoShareWorkouts.setOnCheckedChangeListener(this);

		// Rebuilds the options menu now that connection data has loaded.
		getActivity().invalidateOptionsMenu();
    }

    /**
     * Returns 0 for a name not listed.
     */
    private int getServiceImageId(String name) {
        if("facebook".equals(name)) {
            return R.drawable.facebook_text;
        }
        if("steam".equals(name)) {
            return R.drawable.steam_text;
        }
        if("polar".equals(name)) {
            return R.drawable.polar_text;
        }
        if("runkeeper".equals(name)) {
            return R.drawable.runkeeper_text;
        }
        if("suunto".equals(name)) {
            return R.drawable.suunto_text;
        }
        if("withings".equals(name)) {
            return R.drawable.withings_text;
        }
        if("jawbone".equals(name)) {
            return R.drawable.jawbone_text;
        }
        if("fitbit".equals(name)) {
            return R.drawable.fitbit_text;
        }
        if("garmin".equals(name)) {
            return R.drawable.garmin_text;
        }
        if("mapmyfitness".equals(name)) {
            return R.drawable.mapmyfitness_text;
        }
        if("googlefit".equals(name)) {
            return R.drawable.google_fit_text;
        }

        if("advagym".equals(name)) {
            return R.drawable.advagym_text;
        }

        if("inbody".equals(name)) {
            return R.drawable.inbody_text;
        }

        return 0;
    }

	private void setupFacebook() {
    	// For facebook the two auto-share switches are hidden and nothing is bound.
    	autoShareWorkouts.setVisibility(View.GONE);
		autoShareChallenges.setVisibility(View.GONE);
	}

    private void setupSteam() {
        // Each setup method makes its switches visible and binds them to a preference key of the
        // form service_autosync_kind, for example "steam_autosync_workouts".
        autoSyncWorkouts.setVisibility(View.VISIBLE);

        binder.bindSwitch(autoSyncWorkouts, "steam_autosync_workouts");
    }

    private void setupPolar() {
        autoSyncWorkouts.setVisibility(View.VISIBLE);
        autoSyncSteps.setVisibility(View.VISIBLE);

        binder.bindSwitch(autoSyncWorkouts, "polar_autosync_workouts");
        binder.bindSwitch(autoSyncSteps, "polar_autosync_steps");
    }

	private void setupFitbit() {
		autoSyncSteps.setVisibility(View.VISIBLE);
        binder.bindSwitch(autoSyncSteps, "fitbit_autosync_steps");
		autoSyncWeight.setVisibility(View.VISIBLE);
        binder.bindSwitch(autoSyncWeight, "fitbit_autosync_weight");
	}

	private void setupJawBone() {
		autoSyncSteps.setVisibility(View.VISIBLE);
        binder.bindSwitch(autoSyncSteps, "jawbone_autosync_steps");
	}

	private void setupWithings() {
		autoSyncSteps.setVisibility(View.VISIBLE);
        binder.bindSwitch(autoSyncSteps, "withings_autosync_steps");
		autoSyncWeight.setVisibility(View.VISIBLE);
        binder.bindSwitch(autoSyncWeight, "withings_autosync_weight");
	}

    private void setupSuunto() {
        autoSyncWorkouts.setVisibility(View.VISIBLE);
        binder.bindSwitch(autoSyncWorkouts, "suunto_autosync_workouts");
    }

    private void setupRunkeeper() {
		autoSyncWorkouts.setVisibility(View.VISIBLE);
        binder.bindSwitch(autoSyncWorkouts, "runkeeper_autosync_workouts");
		autoSyncWeight.setVisibility(View.VISIBLE);
        binder.bindSwitch(autoSyncWeight, "runkeeper_autosync_weight");
		autoSyncNutrition.setVisibility(View.VISIBLE);
        binder.bindSwitch(autoSyncNutrition, "runkeeper_autosync_nutrition");
	}

    private void setupMapMyfitness() {
        autoSyncWorkouts.setVisibility(View.VISIBLE);
        binder.bindSwitch(autoSyncWorkouts, "mapmyfitness_autosync_workouts");
    }

    private void setupGoogleFit() {
        autoSyncSteps.setVisibility(View.VISIBLE);
        binder.bindSwitch(autoSyncSteps, "googlefit_autosync_steps");
    }

    private void setupGarmin() {
        autoSyncWorkouts.setVisibility(View.VISIBLE);
        binder.bindSwitch(autoSyncWorkouts, "garmin_autosync_workouts");
    }

    private void setupAdvagym() {
        autoSyncWorkouts.setVisibility(View.VISIBLE);
        binder.bindSwitch(autoSyncWorkouts, "advagym_autosync_workouts");
    }

    private void setupInbody() {
        autoSyncWeight.setVisibility(View.VISIBLE);
        binder.bindSwitch(autoSyncWeight, "inbody_autosync_weight");
    }

    public void save() {
        // readBack runs first, so whatever it writes into the bound preferences model is included
        // in the request.
        binder.readBack();
        Model stub = new Model();
        List<Model> preferences = new ArrayList<Model>();
        // Sends every preference, not only the toggled one, as a list of key/value models;
        // {polar_autosync_workouts: true, polar_autosync_steps: false} becomes [{key:
        // "polar_autosync_workouts", value: true}, {key: "polar_autosync_steps", value: false}]
        // under "preferences".
        for(String key : this.preferences.keySet()) {
            Model preference = new Model();
            preference.put("key", key);
            preference.put("value", this.preferences.get(key));
            preferences.add(preference);
        }
        stub.put("preferences", preferences);
        getShapeLinkManager().execute(new UpdatePreferencesRequest(stub), new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(Model data) {
                // On success the options menu is rebuilt; the progress call attaches the saving
                // message to the listener.
                ConnectionEditFragment.this.getActivity().invalidateOptionsMenu();
            }
        }.progress(R.string.general_saving_progress));
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A change on any of the six switches saves the whole preference set at once.
		save();
	}

	public void refresh() {
		// Public entry point for the same refresh that onResume triggers.
		doRefresh();
	}

    @Override
    protected ActionBarPullToRefresh.SetupWizard pullable(ActionBarPullToRefresh.SetupWizard wizard) {
        // Only the view with id content responds to pull-to-refresh.
        return wizard.theseChildrenArePullable(new int[] {R.id.content});
    }

    @Override
    public RequestAndListen refreshable() {
        // Null until onCreateView has run.
        return requestAndListen;
    }
}
