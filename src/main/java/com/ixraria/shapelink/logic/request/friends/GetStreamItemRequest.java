package com.ixraria.shapelink.logic.request.friends;

import com.ixraria.shapelink.logic.request.LoadableModelRequest;

/** One stream item by its id: its "type", "user", "created_at" and the "object" it is about. */
public class GetStreamItemRequest extends LoadableModelRequest {

    public GetStreamItemRequest(String id) {
        super("GET", "stream/" + id, null, id);
    }
}
