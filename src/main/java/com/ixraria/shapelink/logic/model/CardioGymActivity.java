package com.ixraria.shapelink.logic.model;

/** Key names of one activity of a cardio gym workout. */
public class CardioGymActivity {
    public final String activity = "activity";
    public final String duration = "duration";
}
