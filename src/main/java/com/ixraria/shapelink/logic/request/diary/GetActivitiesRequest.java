package com.ixraria.shapelink.logic.request.diary;

import com.ixraria.shapelink.logic.request.LoadableModelRequest;

/** The workout activity types: "activities" of {id, name, icon_id, type, is_recent}. */
public class GetActivitiesRequest extends LoadableModelRequest {

    public GetActivitiesRequest() {
        super("GET", "resources/activities", null, null);
    }
}
