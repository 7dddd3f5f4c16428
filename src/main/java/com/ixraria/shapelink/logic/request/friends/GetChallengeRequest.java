package com.ixraria.shapelink.logic.request.friends;

import com.ixraria.shapelink.logic.request.LoadableModelRequest;

/** One challenge by its id: title, description, dates and its participants (users). */
public class GetChallengeRequest extends LoadableModelRequest {

    public GetChallengeRequest(String id) {
        super("GET", "challenges/" + id, null, id);
    }
}
