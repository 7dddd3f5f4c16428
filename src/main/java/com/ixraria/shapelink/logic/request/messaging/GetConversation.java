package com.ixraria.shapelink.logic.request.messaging;

import com.ixraria.shapelink.logic.request.LoadableModelRequest;

/** A page of the messages with one user, latest first, marking them read: "messages" and "next_start". */
public class GetConversation extends LoadableModelRequest {

    public GetConversation(int userId, int start) {
        super("GET", "messages/" + userId + "?start=" + start, null, null);
    }
}
