package com.ixraria.shapelink.logic.request.messaging;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelRequest;

/** Sends a message to a user: answers the message. */
public class SendMessageRequest extends ModelRequest {

    public SendMessageRequest(int userId, String subject, String message) {
        super("POST", "messages/" + userId, Model.of("subject", subject, "message", message));
    }
}
