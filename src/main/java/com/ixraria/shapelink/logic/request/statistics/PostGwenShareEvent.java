package com.ixraria.shapelink.logic.request.statistics;

import com.ixraria.shapelink.logic.request.ModelRequest;

/** Records that the user shared a notation. */
public class PostGwenShareEvent extends ModelRequest {

    public PostGwenShareEvent() {
        super("POST", "statistics/events/share", null);
    }
}
