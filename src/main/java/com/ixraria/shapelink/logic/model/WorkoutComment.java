package com.ixraria.shapelink.logic.model;

/** Key names of a comment on a workout or an image. */
public class WorkoutComment {
    public final String comment = "comment";
    public final String created_at = "created_at";
    public final String user = "user";
    public final String image_id = "image_id";
    public final String workout_id = "workout_id";
    public final WorkoutCommentUser User = new WorkoutCommentUser();
}
