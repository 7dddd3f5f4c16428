/*
 * Deletes by the notation's id path and keeps the whole record, so getModel returns the notation
 * passed in.
 */
package com.ixraria.shapelink.logic.request.diary;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelRequest;

/** Deletes the notation with the model's id. */
public class DeleteNotationRequest extends ModelRequest {
    private final Model notation;

    public DeleteNotationRequest(Model notation) {
        super("DELETE", "diary/notations/" + notation.getString("id"), null);
        this.notation = notation;
    }

    @Override
    public Model getModel() {
        return notation;
    }
}
