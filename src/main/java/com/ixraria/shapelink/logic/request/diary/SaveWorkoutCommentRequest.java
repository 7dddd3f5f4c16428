/*
 * Posts the comment model to the same notation comments path as image comments, keyed by
 * workout_id instead.
 */
package com.ixraria.shapelink.logic.request.diary;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.request.ModelRequest;

/** Comments on a workout: {comment, workout_id}. */
public class SaveWorkoutCommentRequest extends ModelRequest {

    public SaveWorkoutCommentRequest(Model comment) {
        super("POST", "diary/notations/" + comment.getString("workout_id") + "/comments", comment);
    }
}
