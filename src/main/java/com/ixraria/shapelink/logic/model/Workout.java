/*
 * Gives a workout record's key names and, through nested instances, the keys of its comments,
 * cardio gym activities and strength exercises plus the values of its type. Upper-case fields
 * repeat the lower-case strings exactly; status, user_id, pepped, pepps and comments have
 * lower-case names only.
 */
package com.ixraria.shapelink.logic.model;

/** Key names of a workout notation. */
public class Workout {
    public final String id = "id";
    public final String ID = "id";
    public final String title = "title";
    public final String TITLE = "title";
    public final String type = "type";
    public final String TYPE = "type";
    public final String activity = "activity";
    public final String ACTIVITY = "activity";
    public final String icon_id = "icon_id";
    public final String ICON_ID = "icon_id";
    public final String status = "status";
    public final String user_id = "user_id";
    public final String pepped = "pepped";
    public final String pepps = "pepps";
    public final String comments = "comments";
    public final WorkoutTypes Types = new WorkoutTypes();
    public final WorkoutComment Comment = new WorkoutComment();
    public final CardioGymActivity CardioGymActivity = new CardioGymActivity();
    public final StrengthExercise StrengthExercise = new StrengthExercise();

    public static class StrengthExercise {
        public final String exercise_id = "exercise_id";
        public final String name = "name";
    }
}
