/*
 * Holds each notation type as an instance field, reached through S.Notation.Types. Both spellings
 * carry identical strings; only workout and task lack an upper-case twin, and only TEST lacks a
 * lower-case one.
 */
package com.ixraria.shapelink.logic.model;

/** The values of "notation_type". */
public class NotationTypes {
    public final String workout = "workout";
    public final String image = "image";
    public final String IMAGE = "image";
    public final String task = "task";
    public final String weight = "weight";
    public final String WEIGHT = "weight";
    public final String steps = "steps";
    public final String STEPS = "steps";
    public final String pulse = "pulse";
    public final String PULSE = "pulse";
    public final String feeling = "feeling";
    public final String FEELING = "feeling";
    public final String injury = "injury";
    public final String INJURY = "injury";
    public final String measure = "measure";
    public final String MEASURE = "measure";
    public final String TEST = "test";
}
