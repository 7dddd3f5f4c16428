/*
 * Asks the API for the user's unread notification and message counts, with a bodiless GET to
 * "notifications/unread".
 */
package com.ixraria.shapelink.logic.request.notifications;

import com.ixraria.shapelink.logic.request.LoadableModelRequest;

/** The counts "new_notifications_count" and "new_messages_count". */
public class GetNumberOfUnreadNotificationsRequest extends LoadableModelRequest {

    public GetNumberOfUnreadNotificationsRequest() {
        super("GET", "notifications/unread", null, null);
    }
}
