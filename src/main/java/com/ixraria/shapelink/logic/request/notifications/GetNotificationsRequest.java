package com.ixraria.shapelink.logic.request.notifications;

import com.ixraria.shapelink.logic.request.LoadableModelRequest;

/** A page of the user's notifications, latest first: "notifications" (text, path, read) and "next_start". */
public class GetNotificationsRequest extends LoadableModelRequest {

    public GetNotificationsRequest(int start) {
        super("GET", "notifications?start=" + start, null, null);
    }
}
