package com.ixraria.shapelink.logic.request.diary;

import com.ixraria.shapelink.logic.request.LoadableModelRequest;

/** The tracks a workout can be logged on: "result". */
public class GetTracksRequest extends LoadableModelRequest {

    public GetTracksRequest() {
        super("GET", "resources/tracks", null, null);
    }
}
