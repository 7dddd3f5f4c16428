package com.ixraria.shapelink.logic.request.diary;

import com.ixraria.shapelink.logic.request.LoadableModelRequest;

/** The body measure points, each with the user's latest value: "result" of {id, name, recent_notation}. */
public class GetMeasurePointsRequest extends LoadableModelRequest {

    public GetMeasurePointsRequest() {
        super("GET", "resources/measure_points", null, null);
    }
}
