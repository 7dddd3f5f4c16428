package com.ixraria.shapelink.logic.request.notifications;

import com.ixraria.shapelink.logic.request.ModelRequest;

/** Marks one of the user's notifications read: answers the notification. */
public class MarkNotificationReadRequest extends ModelRequest {

    public MarkNotificationReadRequest(String notificationId) {
        super("POST", "notifications/" + notificationId + "/read", null);
    }
}
