/*
 * Posts the comment model as body to the comments path of the notation named by its image_id.
 */
package com.ixraria.shapelink.logic.request.diary;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelRequest;

/** Comments on an image notation: {comment, image_id}. */
public class SaveImageNotationCommentRequest extends ModelRequest {

    public SaveImageNotationCommentRequest(Model comment) {
        super("POST", "diary/notations/" + comment.getString("image_id") + "/comments", comment);
    }
}
