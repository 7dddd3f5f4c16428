package com.ixraria.shapelink.logic.request.account;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelRequest;

/** Merges {"preferences": [{key, value}...]} into the user's preferences. */
public class UpdatePreferencesRequest extends ModelRequest {

    public UpdatePreferencesRequest(Model preferences) {
        super("POST", "users/me/preferences", preferences);
    }
}
