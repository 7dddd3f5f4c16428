package com.ixraria.shapelink.logic.request.account;

import com.ixraria.shapelink.logic.request.LoadableModelRequest;

/** A user by id, else by username, else the signed-in user ("me"): "user". */
public class GetUserRequest extends LoadableModelRequest {

    public GetUserRequest(String username, String userId) {
        super("GET", "users/" + (userId != null ? userId : username != null ? username : "me"), null, null);
    }
}
