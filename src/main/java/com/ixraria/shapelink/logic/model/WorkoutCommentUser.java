package com.ixraria.shapelink.logic.model;

/** Key names of a comment's author. */
public class WorkoutCommentUser {
    public final String username = "username";
    public final String image = "image";
}
