package com.ixraria.shapelink.logic.request.friends;

import com.ixraria.shapelink.logic.request.ModelRequest;

/** Likes ("pepps") a stream item, or takes the like back: answers the item. */
public class ToggleStreamPeppRequest extends ModelRequest {

    public ToggleStreamPeppRequest(String streamItemId, boolean pepp) {
        super(pepp ? "POST" : "DELETE", "stream/" + streamItemId + "/pepps", null);
    }
}
