package com.ixraria.shapelink.logic.request.account;

import com.ixraria.shapelink.logic.request.LoadableModelRequest;

/** The signed-in user's weights over time: "weights" of {date, value}. */
public class GetWeightRequest extends LoadableModelRequest {

    public GetWeightRequest() {
        super("GET", "users/me/weights", null, null);
    }
}
