package com.ixraria.shapelink.logic.model;

/** The values of a workout's "type". */
public class WorkoutTypes {
    public final String strength = "strength";
    public final String STRENGTH = "strength";
    public final String cardiogym = "cardiogym";
}
