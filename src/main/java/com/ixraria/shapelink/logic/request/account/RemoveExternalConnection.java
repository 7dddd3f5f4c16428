package com.ixraria.shapelink.logic.request.account;

import com.ixraria.shapelink.logic.request.ModelRequest;

/** Disconnects an external service (e.g. "garmin") from the user. */
public class RemoveExternalConnection extends ModelRequest {

    public RemoveExternalConnection(String serviceName) {
        super("DELETE", "users/me/connections/" + serviceName, null);
    }
}
