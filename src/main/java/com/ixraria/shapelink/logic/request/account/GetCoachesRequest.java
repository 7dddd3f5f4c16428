package com.ixraria.shapelink.logic.request.account;

import com.ixraria.shapelink.logic.request.LoadableModelRequest;

/** The coaches and their programs: "coaches". */
public class GetCoachesRequest extends LoadableModelRequest {

    public GetCoachesRequest() {
        super("GET", "coaches", null, null);
    }
}
