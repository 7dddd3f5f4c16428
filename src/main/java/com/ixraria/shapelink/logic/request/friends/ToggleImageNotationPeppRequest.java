package com.ixraria.shapelink.logic.request.friends;

import com.ixraria.shapelink.logic.request.LoadableModelRequest;

/** Likes ("pepps") an image notation, or takes the like back: answers the notation. */
public class ToggleImageNotationPeppRequest extends LoadableModelRequest {

    public ToggleImageNotationPeppRequest(String imageId, boolean pepp) {
        super(pepp ? "POST" : "DELETE", "diary/notations/" + imageId + "/pepps", "image", imageId);
    }
}
