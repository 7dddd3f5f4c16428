/*
 * Shows the user's external fitness and social services as a list under two headings, marks each
 * service as connected or not, and opens an edit screen when a row is tapped. The GetUserRequest
 * listener rebuilds the shared externalConnections list and tells the adapter, which draws heading
 * rows and service rows as two view types. The user field is shared: the listener sets it, the
 * click handler reads its external_connections, and it is saved across recreation. When the edit
 * screen returns, the inherited doRefresh is called; refreshable() hands the same request to the
 * base class.
 */
package com.ixraria.shapelink.ui.connections;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.ixraria.shapelink.logic.RequestAndListen;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.account.GetUserRequest;
import com.ixraria.shapelink.logic.request.statistics.PostGwenConnectionsEvent;
import com.ixraria.shapelink.ui.statistics.RefreshingShapeLinkFragment;
import com.ixraria.shapelink.ui.util.Holder;
import com.ixraria.shapelink.ui.util.Log;
import com.ixraria.shapelink.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;
import java.util.List;

import me.twiik.twiikapp.R;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;

public class ConnectionsFragment extends RefreshingShapeLinkFragment {

  private RequestAndListen refreshable;
  private Model user;
  /**
   * Each string is a row under the social heading, the key read from the user's preferences and
   * external_connections, and the name that getView matches to pick a logo.
   */
  private String socialServices[] = {
    "facebook",
  };
  /**
   * Rows under the imports heading, in this order; they follow the same key rules as
   * socialServices.
   */
  private String importServices[] = {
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

  public static Fragment newInstance() {
    return new ConnectionsFragment();
  }

  @Override public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stored so a recreated fragment can still build the click handler's intent without fetching
    // the user again.
    outState.putSerializable("user", user);
  }

  @Override public View onCreateView(LayoutInflater inflater,
                                     ViewGroup container,
                                     Bundle savedInstanceState) {
    final View v = inflater.inflate(R.layout.connections_fragment, container, false);
    ListView listView;
    listView = (ListView) v.findViewById(R.id.listView);
    final List<Model> externalConnections = new ArrayList<>();

    final ArrayAdapter<Model> adapter = new ArrayAdapter<Model>(getActivity(),
    R.layout.connection_list_item,
    externalConnections) {
      @NonNull @Override public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        final Model m = getItem(position);
        String name = m.getString("name");
        Holder h;
        // Heading rows come from getDivider and carry a "divider" key; every other row is a
        // service.
        if (m.containsKey("divider")) {
          h = Utilities.hold(convertView, R.layout.connections_divider, parent, inflater, R.id.divider_text);
          h.getText(R.id.divider_text).setText(name);
          h.root.setOnClickListener(null);
          h.root.setOnLongClickListener(null);
          h.root.setLongClickable(false);
        }
        else {
          int id = 0;
          // Picks the logo drawable by service name; a name missing from this chain leaves id at
          // 0.
          if ("facebook".equals(name)) id = R.drawable.facebook_text;
          else if ("steam".equals(name)) id = R.drawable.steam_text;
          else if ("runkeeper".equals(name)) id = R.drawable.runkeeper_text;
          else if ("suunto".equals(name)) id = R.drawable.suunto_text;
          else if ("withings".equals(name)) id = R.drawable.withings_text;
          else if ("jawbone".equals(name)) id = R.drawable.jawbone_text;
          else if ("fitbit".equals(name)) id = R.drawable.fitbit_text;
          else if ("garmin".equals(name)) id = R.drawable.garmin_text;
          else if ("mapmyfitness".equals(name)) id = R.drawable.mapmyfitness_text;
          else if ("googlefit".equals(name)) id = R.drawable.google_fit_text;
          else if ("advagym".equals(name)) id = R.drawable.advagym_text;
          else if ("polar".equals(name)) id = R.drawable.polar_text;
          else if ("inbody".equals(name)) id = R.drawable.inbody_text;

          h =
              Utilities.hold(convertView, R.layout.connection_list_item, parent, inflater, R.id.serviceImage, R.id.connected);
          Resources r = getResources();
          if (r != null) {
            Drawable d = r.getDrawable(id);
            if (d != null) {
              try {
                h.getImage(R.id.serviceImage).setImageDrawable(d);
              }
              catch (Exception e) {
                Log.exception(e);
              }
            }
          }

          // The service row stores its state under a key equal to its own name, e.g. {"fitbit":
          // true, "name": "fitbit"} shows "Connected"; a missing key counts as not connected.
          if (!m.getBoolean(name, false)) {
            String s = getString(R.string.connections_list_no_connected);
            // Wraps the text in a font tag and parses it with Html.fromHtml so it shows in red.
            h.getText(R.id.connected).setText(Html.fromHtml(String.format("<font color=red>%s</font>", s)));
          }
          else {
            h.getText(R.id.connected).setText(getString(R.string.Connected));
          }
        }

        // User has visited connection tab, post that to server.
        getShapeLinkManager().loadOnce(new PostGwenConnectionsEvent(), new ModelListener() {
          @Override public void onRequestFailure(SpiceException spiceException) {

          }

          @Override public void onRequestSuccess(@NonNull Model result) {
          }
        });

        return h.root;
      }

      @Override public int getItemViewType(int position) {
        // Heading rows are type 1 and service rows type 0, so the list only recycles a view into a
        // row of the same kind.
        return getItem(position).containsKey("divider") ? 1 : 0;
      }

      @Override public int getViewTypeCount() {
        return 2;
      }

    };
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view,
                              int position, long id) {
        // Position counts heading rows too, so it indexes the same list the adapter shows.
        String name = externalConnections.get(position).getString("name");
        Model connections = null;
        try {
          // Left null if user is null or the lookup throws; the fallback below then applies.
          connections = user.getModel("external_connections");
        }
        catch (Exception ignore) {
        }
        Model c = new Model();
        c.put("connected", false);
        // A service with no stored entry gets a new Model with connected=false; either way the
        // name is added so the edit screen knows which service it is.
        Model m = connections == null ? null : connections.getModel(name);
        if (m == null) m = c;
        m.put("name", name);
        Intent i = new Intent(getActivity(), ConnectionEditActivity.class);
        i.putExtra("connection", m);
        // Request code 1; onActivityResult refreshes on any result, whatever this code or the
        // result code is.
        startActivityForResult(i, 1);
      }
    });

    refreshable = new RequestAndListen(new GetUserRequest(null, null), new ModelListener() {
      @Override public void onRequestSuccess(@NonNull Model result) {
        // A detached fragment skips the rebuild but still hides the spinner.
        if (getActivity() != null) {
          // Cleared first so a refresh replaces the rows rather than appending a second copy.
          externalConnections.clear();
          externalConnections.add(getDivider(getString(R.string.connections_list_divider_social)));
          // Must be set before addServices, which reads preferences from this user.
          user = result.getModel("user");
          addServices(socialServices);
          externalConnections.add(getDivider(getString(R.string.connections_list_divider_imports)));
          addServices(importServices);
          adapter.notifyDataSetChanged();
        }
        hideLoadingSpinner();
      }

      private void addServices(String[] services) {
        Model preferences = user.getModel("preferences");
        for (String s : services) {
          Model m = new Model();
          // Copies one preference flag per service under its own name; an absent flag becomes
          // false.
          m.put(s, preferences.getBoolean(s, false));
          m.put("name", s);
          externalConnections.add(m);
        }
      }

      @NonNull private Model getDivider(String text) {
        Model divider = new Model();
        divider.put("divider", true);
        divider.put("name", text);
        return divider;
      }

      @Override public void onRequestFailure(SpiceException spiceException) {
        hideLoadingSpinner();
        Log.exception(spiceException);
      }
    });

    // A fresh fragment fetches the user; a recreated one restores user from the Bundle and sends
    // no request.
    if (savedInstanceState == null) {
      getShapeLinkManager().loadOnce(refreshable);
    }
    else {
      user = (Model) savedInstanceState.get("user");
    }

    return v;
  }

  @NonNull @Override protected
  ActionBarPullToRefresh.SetupWizard pullable(@NonNull ActionBarPullToRefresh.SetupWizard setupWizard) {
    // Only the list view starts a pull-to-refresh.
    return setupWizard.theseChildrenArePullable(R.id.listView);
  }

  @Override public RequestAndListen refreshable() { return refreshable; }


  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    doRefresh();
  }

  private void hideLoadingSpinner() {
    try {
      // A NullPointerException from a missing activity or view is swallowed, so this call can
      // follow a detach.
      getActivity().findViewById(R.id.connections_fragment_loading_spinner).setVisibility(View.GONE);
      getActivity().findViewById(R.id.listView).setVisibility(View.VISIBLE);
    }
    catch (NullPointerException ignore) {
    }
  }

}
