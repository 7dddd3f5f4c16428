/*
 * Inflates the profile layout, keeps its three views, and loads the user at once. With no "userId"
 * argument it sends a GetProfileRequest, otherwise a GetUserRequest for that id. The "user" object
 * in the response fills the views, and the picture is loaded into the image view.
 */
package com.ixraria.shapelink.ui.profiles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.LoadableModelRequest;
import com.ixraria.shapelink.logic.request.account.GetProfileRequest;
import com.ixraria.shapelink.logic.request.account.GetUserRequest;
import com.ixraria.shapelink.ui.shared.ShapeLinkFragment;
import com.ixraria.shapelink.ui.shared.ToastingModelListener;
import com.ixraria.shapelink.ui.util.Utilities;

import me.twiik.twiikapp.R;

/** A user's profile: name, username and picture; without a user id, the signed-in user's own. */
public class ProfileFragment extends ShapeLinkFragment {
    /**
     * Set in onCreateView and filled only by the load callback.
     */
    private ImageView profileImage;
    private TextView nameText;
    private TextView usernameText;

    public static Fragment newInstance(String userId) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", userId);
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_fragment, container, false);
        profileImage = (ImageView) view.findViewById(R.id.profile_fragment_image);
        nameText = (TextView) view.findViewById(R.id.profile_fragment_name);
        usernameText = (TextView) view.findViewById(R.id.profile_fragment_username);
        loadUser();
        return view;
    }

    private void loadUser() {
        // The arguments are set by newInstance, so create the fragment only through it.
        String userId = getArguments().getString("userId");
        // Both requests are LoadableModelRequest, so one listener handles either.
        LoadableModelRequest request = userId == null ? new GetProfileRequest() : new GetUserRequest(null, userId);
        // Runs each time the view is created, for example after the fragment returns from the back
        // stack.
        getShapeLinkManager().load(request, new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(Model model) {
                Model user = model.getModel("user");
                String name = user.getString("name");
                // Falls back to the username when the name is missing or empty, so both text views
                // may then show the username.
                if (name == null || name.equals("")) {
                    name = user.getString("username");
                }
                nameText.setText(name);
                usernameText.setText(user.getString("username"));
                // The "image" string is passed to the shared Utilities loader, which puts the
                // picture into the image view.
                Utilities.instance().niceLoad(getActivity(), user.getString("image")).into(profileImage);
            }
        });
    }
}
