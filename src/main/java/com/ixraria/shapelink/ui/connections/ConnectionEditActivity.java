/*
 * Hosts ConnectionEditFragment for one external service and adds two actions around it: a
 * Disconnect title-bar item and a connect flow. Disconnecting sends RemoveExternalConnection for
 * the fragment's service name and closes the screen on success. Connecting picks a URL template by
 * service name and passes it as the "url" extra to ConnectWebViewActivity under request code 1.
 * onActivityResult shows a toast when that flow does not return RESULT_OK.
 */
package com.ixraria.shapelink.ui.connections;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.account.RemoveExternalConnection;
import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.octo.android.robospice.persistence.exception.SpiceException;

import me.twiik.twiikapp.R;

import roboguice.util.temp.Strings;

public class ConnectionEditActivity extends ShapeLinkActivity {
	
	/**
	 * Each template keeps the {culture} and {user_token} placeholders that ConnectWebViewFragment
	 * replaces when it reads the "url" extra; only the path segment differs per service.
	 */
	private final String FACEBOOK_URL = "https://www.connectsite.example/resources.php/{culture}/socialnetworks/facebookconnect/user/{user_token}";
	private final String RUNKEEPER_URL = "https://www.connectsite.example/resources.php/{culture}/socialnetworks/runkeeperconnect/user/{user_token}";
	private final String FITBIT_URL = "https://www.connectsite.example/resources.php/{culture}/socialnetworks/fitbitconnect/user/{user_token}";
	private final String WITHINGS_URL = "https://www.connectsite.example/resources.php/{culture}/socialnetworks/withingsconnect/user/{user_token}";
	private final String JAWBONE_URL = "https://www.connectsite.example/resources.php/{culture}/socialnetworks/jawboneconnect/user/{user_token}";
	private final String GARMIN_URL = "https://www.connectsite.example/resources.php/{culture}/socialnetworks/garminconnect/user/{user_token}";
    private final String MAPMYFITNESS_URL = "https://www.connectsite.example/resources.php/{culture}/socialnetworks/mapmyfitnessconnect/user/{user_token}";
    private final String GOOGLE_FIT_URL = "https://www.connectsite.example/resources.php/{culture}/socialnetworks/googleconnect/user/{user_token}";
    private final String ADVAGYM_URL = "https://www.connectsite.example/resources.php/{culture}/socialnetworks/advagymconnect/user/{user_token}";
    private final String POLAR_URL = "https://www.connectsite.example/resources.php/{culture}/socialnetworks/polarconnect/user/{user_token}";
    private final String STEAM_URL = "https://www.connectsite.example/resources.php/{culture}/socialnetworks/steamconnect/user/{user_token}";
    private final String INBODY_URL = "https://www.connectsite.example/resources.php/{culture}/socialnetworks/inbodyconnect/user/{user_token}";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.single_framelayout_activity);
		TwiikTitleBar titleBar = (TwiikTitleBar)findViewById(R.id.twiik_title_bar);
		titleBar.setBackFinishes(this);
		titleBar.addMenuItem(new TwiikTitleBar.MenuItem(getString(R.string.Disconnect), new Runnable() {
			@Override
			public void run() {
				disconnectFromService();
			}
		}, false), this);
		
        // The fragment must be added here, because getFragment looks it up by
        // R.id.fragment_container and casts it to ConnectionEditFragment.
        getSupportFragmentManager().beginTransaction()
        .add(R.id.fragment_container, ConnectionEditFragment.newInstance()).commit();
	}

    private void disconnectFromService() {
        // The service name comes from the fragment, which reads it from this activity's
        // "connection" intent extra. On success the screen closes; on failure it stays open and
        // shows a toast.
        getShapeLinkManager().execute(new RemoveExternalConnection(getFragment().getServiceName()), new ModelListener() {
            @Override
            public void onRequestSuccess(Model data) {
                finish();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Toast.makeText(ConnectionEditActivity.this, getString(R.string.connections_unable_to_disconnect), Toast.LENGTH_SHORT).show();
            }
        });
    }
	
	private ConnectionEditFragment getFragment() {
		return (ConnectionEditFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Does nothing if the fragment already reports the service as connected.
	 */
	public void onConnectService(View v) {
		ConnectionEditFragment fragment = getFragment();
		if (!fragment.isConnected()) {
			Intent intent = new Intent(this, ConnectWebViewActivity.class);
			String url = null;
			String serviceName = fragment.getServiceName();
			
			// A name without a template leaves url null and falls to the toast branch below; for
			// example "suunto" gives the not-supported message with "Suunto" from
			// Strings.capitalize.
			if("facebook".equals(serviceName)) {
				url = FACEBOOK_URL;
			} else if("runkeeper".equals(serviceName)) {
				url = RUNKEEPER_URL;
			} else if("suunto".equals(serviceName)) {
				// no web connect flow for suunto
			} else if("withings".equals(serviceName)) {
				url = WITHINGS_URL;
			} else if("jawbone".equals(serviceName)) {
				url = JAWBONE_URL;
			} else if("fitbit".equals(serviceName)) {
				url = FITBIT_URL;
			} else if("garmin".equals(serviceName)) {
				url = GARMIN_URL;
			} else if("mapmyfitness".equals(serviceName)) {
                url = MAPMYFITNESS_URL;
            } else if("googlefit".equals(serviceName)) {
                url = GOOGLE_FIT_URL;
            } else if("advagym".equals(serviceName)) {
                url = ADVAGYM_URL;
            } else if("steam".equals(serviceName)) {
                url = STEAM_URL;
            } else if("polar".equals(serviceName)) {
				url = POLAR_URL;
			} else if("inbody".equals(serviceName)) {
                url = INBODY_URL;
            }
			if (url != null) {
				intent.putExtra("url", url);
				// Request code 1 must match the check in onActivityResult.
				startActivityForResult(intent, 1);
			} else {
				Toast.makeText(this, String.format(getString(R.string.connections_connect_not_supported), 
						Strings.capitalize(serviceName)), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, including RESULT_CANCELED from the web flow's failure
		// page, shows the auth-failed toast; success shows nothing here.
		if(requestCode == 1 && resultCode != RESULT_OK) {
			Toast.makeText(this, getString(R.string.connection_edit_auth_failed), Toast.LENGTH_SHORT).show();
		}
	}
	
}
