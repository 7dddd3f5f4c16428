package com.ixraria.shapelink.ui.connections;

import android.os.Bundle;

import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;

import me.twiik.twiikapp.R;

// Shows a service's connect page (extra "url"); its fragment sets the result when the page says how it went.
public class ConnectWebViewActivity extends ShapeLinkActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.single_framelayout_activity);
		((TwiikTitleBar)findViewById(R.id.twiik_title_bar)).setBackFinishes(this);

		getSupportFragmentManager().beginTransaction()
		.add(R.id.fragment_container, ConnectWebViewFragment.newInstance()).commit();
	}
}
