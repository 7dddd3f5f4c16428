/*
 * Wizard page that lists external services the user can link: one social service and ten import
 * services. It loads the user through GetUserRequest and builds one row per service. Each row has
 * an icon, a title, a text and a connect button, and the button shows as connected when the user's
 * preferences hold true under that service's key. Tapping a button opens ConnectionEditActivity
 * with that service's connection data. When that activity returns, the whole list is loaded again.
 * Skip advances the wizard without connecting anything.
 */
package com.ixraria.shapelink.ui.settings.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.DialogModelListener;
import com.ixraria.shapelink.logic.request.account.GetUserRequest;
import com.ixraria.shapelink.ui.connections.ConnectionEditActivity;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.ixraria.shapelink.ui.util.Log;

import me.twiik.twiikapp.R;

public class OnboardingConnections extends OnboardingCardView {
    /**
     * Tags the ConnectionEditActivity launch so that onActivityResult can recognise its return.
     */
    private static final int REQUEST_CODE_EDIT = 44;

    /**
     * Most recently constructed instance, which getInstance and the adapter share.
     */
    private static OnboardingConnections sInstance;
    /**
     * Service keys are used as preference flag names, as entries under external_connections, and
     * as inputs to the three lookup switches. Array order sets row order.
     */
    private String[] mSocialServices = {
            "facebook",
    };

    private String[] mImportServices = {
            "inbody",
            "advagym",
            "googlefit",
            "runkeeper",
            "fitbit",
            "withings",
            "suunto",
            "garmin",
            "mapmyfitness",
            "polar",
    };
    /**
     * User model from the last successful load. Click handlers read it, and rows with buttons only
     * exist after it is set.
     */
    private Model mUser;

    // A restored page (rotation, process recreation) is the one getInstance gives from then on
    public OnboardingConnections() {
        sInstance = this;
    }

    public static OnboardingConnections getInstance() {
        if (sInstance == null)
            sInstance = new OnboardingConnections();
        return sInstance;
    }

    @Override
    public View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.onboarding_connections, container, false);
        // The host is cast to FirstSetupActivity, so this page only works inside that wizard.
        View skipButton = view.findViewById(R.id.onboarding_connections_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FirstSetupActivity)getActivity()).nextPage();
            }
        });
        populate(view);
        return view;
    }

    /**
     * Shows both spinners, clears both containers, then loads the user asynchronously. Rows are
     * built only when the request succeeds.
     */
    private void populate(final View view) {
        // Show loading spinners
        view.findViewById(R.id.onboarding_connections_socials_spinner).setVisibility(View.VISIBLE);
        view.findViewById(R.id.onboarding_connections_imports_spinner).setVisibility(View.VISIBLE);

        ViewGroup socialContainer = (ViewGroup)view.findViewById(R.id.onboarding_connections_social_container);
        ViewGroup importContainer = (ViewGroup)view.findViewById(R.id.onboarding_connections_imports_container);
        // Clearing is needed because refresh and onReload call populate again on the same view,
        // and without it rows would pile up.
        socialContainer.removeAllViews();
        importContainer.removeAllViews();

        ((ShapeLinkActivity)getActivity()).getShapeLinkManager()
                .execute(new GetUserRequest(null, null),
                 new DialogModelListener((ShapeLinkActivity)getActivity()) {
            @Override
            public void onRequestSuccess(Model result) {
                try {
                    // Runs in the request callback, after the view was inflated. Any exception
                    // from a missing user or preferences model is logged at the catch below.
                    LayoutInflater inflater = LayoutInflater.from(getContext());

                    // The response wraps the user under "user". The user's "preferences" hold
                    // per-service booleans keyed by service name.
                    mUser = result.getModel("user");
                    Model preferences = mUser.getModel("preferences");

                    view.findViewById(R.id.onboarding_connections_socials_spinner).setVisibility(View.GONE);
                    view.findViewById(R.id.onboarding_connections_imports_spinner).setVisibility(View.GONE);

                    ViewGroup socialContainer = (ViewGroup)view.findViewById(R.id.onboarding_connections_social_container);
                    addConnectionsToLayout(mSocialServices, socialContainer, preferences, inflater);
                    ViewGroup importContainer = (ViewGroup)view.findViewById(R.id.onboarding_connections_imports_container);
                    addConnectionsToLayout(mImportServices, importContainer, preferences, inflater);

                } catch (Exception e) {
                    Log.exception(e, "Failed to populate connections");
                }
            }

            @Override
            public void onReload() {
                // A reload repeats the whole load on the same view, including the spinners and the
                // clearing of rows.
                populate(view);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Inflates one row per service without attaching it, fills it in, and only then adds it to the
     * container.
     */
    private void addConnectionsToLayout(String[] serviceList,
                                        ViewGroup container, Model preferences, LayoutInflater inflater) {
        for (final String service : serviceList) {
            View connection = inflater.inflate(R.layout.onboarding_connections_service, container, false);
            ImageView iv = (ImageView)connection.findViewById(R.id.onboarding_connections_service_icon);
            iv.setImageResource(getImageIdForService(service));

            ((TextView)connection.findViewById(R.id.onboarding_connections_service_title)).setText(getTitleIdForService(service));
            ((TextView)connection.findViewById(R.id.onboarding_connections_service_text)).setText(getTextIdForService(service));

            Button connectButton = (Button)connection.findViewById(R.id.onboarding_connections_service_button);
            // A missing flag defaults to false, so the button keeps the look the row layout gives
            // it.
            if (preferences.getBoolean(service, false)) {
                connectButton.setText(R.string.Connected);
                connectButton.setBackgroundResource(R.drawable.active_connection_button_background);
                // Clearing the tint lets the connected background drawable show unchanged.
                connectButton.setBackgroundTintList(null);
            }
            connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The model starts null so that a failed lookup below counts as having no
                    // connections.
                    Model connections = null;
                    try {
                        connections = mUser.getModel("external_connections");
                    } catch (Exception e) {
                        /* Do nothing (connections == null) */
                    }
                    // Default for a service with no saved entry. For "fitbit", for example, the
                    // model sent is connected=false and name="fitbit".
                    Model connection = new Model();
                    connection.put("connected", false);
                    if (connections != null) {
                        // If the user has an entry for this service, it replaces the default
                        // model.
                        Model tmp = connections.getModel(service);
                        if (tmp != null)
                            connection = tmp;
                    }

                    // The name is set after the model is chosen, so it is present in both the
                    // default and the saved case.
                    connection.put("name", service);
                    Intent intent = new Intent(getActivity(), ConnectionEditActivity.class);
                    intent.putExtra("connection", connection);
                    // Started from the fragment, so the result comes back to this page's
                    // onActivityResult.
                    startActivityForResult(intent, REQUEST_CODE_EDIT);
                }
            });
            container.addView(connection);
        }
    }

    private void refresh() {
        // The view is null when this page's view is not currently created, and then nothing is
        // reloaded.
        View v = getView();
        if (v != null) {
            try {
                populate(v);
            } catch (Exception e) {
                Log.exception(e);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_EDIT) {
            // Any result code, including a cancelled edit, reloads the list so the connected
            // states match the server.
            refresh();
        }
    }

    /**
     * Maps a service key to its icon. Keys not listed here give 0.
     */
    private int getImageIdForService(String service) {
        switch (service) {
            case "facebook":
                return R.drawable.facebook;
            case "runkeeper":
                return R.drawable.runkeeper;
            case "suunto":
                return R.drawable.suunto;
            case "withings":
                return R.drawable.withings;
            case "jawbone":
                return R.drawable.jawbone;
            case "fitbit":
                return R.drawable.fitbit;
            case "garmin":
                return R.drawable.garmin;
            case "mapmyfitness":
                return R.drawable.mapmyfitness;
            case "googlefit":
                return R.drawable.google_fit;
            case "advagym":
                return R.drawable.advagym;
            case "polar":
                return R.drawable.polar;
            case "steam":
                return R.drawable.steam;
            case "inbody":
                return R.drawable.inbody;
        }

        return 0;
    }

    /**
     * Maps a service key to its display-name string. Keys not listed here give 0.
     */
    private int getTitleIdForService(String service) {
        switch (service) {
            case "facebook":
                return R.string.service_name_facebook;
            case "runkeeper":
                return R.string.service_name_runkeeper;
            case "suunto":
                return R.string.service_name_suunto;
            case "withings":
                return R.string.service_name_withings;
            case "jawbone":
                return R.string.service_name_jawbone;
            case "fitbit":
                return R.string.service_name_fitbit;
            case "garmin":
                return R.string.service_name_garmin;
            case "mapmyfitness":
                return R.string.service_name_mapmyfitness;
            case "googlefit":
                return R.string.service_name_google_fit;
            case "advagym":
                return R.string.service_name_advagym;
            case "polar":
                return R.string.service_name_polar;
            case "steam":
                return R.string.service_name_steam;
            case "inbody":
                return R.string.service_name_inbody;
        }

        return 0;
    }

    /**
     * Maps a service key to its description string. Keys not listed here give 0.
     */
    private int getTextIdForService(String service) {
        switch (service) {
            case "facebook":
                return R.string.service_text_facebook;
            case "runkeeper":
                return R.string.service_text_runkeeper;
            case "suunto":
                return R.string.service_text_suunto;
            case "withings":
                return R.string.service_text_withings;
            case "jawbone":
                return R.string.service_text_jawbone;
            case "fitbit":
                return R.string.service_text_fitbit;
            case "garmin":
                return R.string.service_text_garmin;
            case "mapmyfitness":
                return R.string.service_text_mapmyfitness;
            case "googlefit":
                return R.string.service_text_google_fit;
            case "advagym":
                return R.string.service_text_advagym;
            case "steam":
                return R.string.service_text_steam;
            case "polar":
                return R.string.service_text_polar;
            case "inbody":
                return R.string.service_text_inbody;
        }

        return 0;
    }
}
