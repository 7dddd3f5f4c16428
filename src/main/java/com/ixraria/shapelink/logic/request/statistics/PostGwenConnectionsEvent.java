package com.ixraria.shapelink.logic.request.statistics;

import com.ixraria.shapelink.logic.request.ModelRequest;

/** Records that the user opened the connections. */
public class PostGwenConnectionsEvent extends ModelRequest {

    public PostGwenConnectionsEvent() {
        super("POST", "statistics/events/connections", null);
    }
}
