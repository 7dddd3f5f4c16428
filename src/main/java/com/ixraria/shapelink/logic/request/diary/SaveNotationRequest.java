package com.ixraria.shapelink.logic.request.diary;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelRequest;

/** Creates a notation, or updates the one with the model's id; answers the saved notation. */
public class SaveNotationRequest extends ModelRequest {

    public SaveNotationRequest(Model notation) {
        super("POST", "diary/notations", notation);
    }
}
