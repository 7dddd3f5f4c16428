package com.ixraria.shapelink.logic.request.messaging;

import com.ixraria.shapelink.logic.request.LoadableModelRequest;

/** A page of the user's conversations, latest first: "conversations" and "next_start". */
public class GetInboxRequest extends LoadableModelRequest {

    public GetInboxRequest(int start) {
        super("GET", "messages?start=" + start, null, null);
    }
}
