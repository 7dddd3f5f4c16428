package com.ixraria.shapelink.logic.request.account;

import com.ixraria.shapelink.logic.request.LoadableModelRequest;

/** The signed-in user's own profile: "user". */
public class GetProfileRequest extends LoadableModelRequest {

    public GetProfileRequest() {
        super("GET", "profile", null, null);
    }
}
