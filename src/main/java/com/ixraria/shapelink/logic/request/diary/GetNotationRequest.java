package com.ixraria.shapelink.logic.request.diary;

import com.ixraria.shapelink.logic.request.LoadableModelRequest;

/** One notation of the given type by its id. */
public class GetNotationRequest extends LoadableModelRequest {

    public GetNotationRequest(String notationType, String id) {
        super("GET", "v2_workout/" + notationType + "/" + id, notationType, id);
    }
}
