package com.ixraria.shapelink.logic.model;

/** Key names of a value notation (weight, steps, pulse, feeling). */
public class ValueNotation {
    public final String value = "value";
    public final String description = "description";
    public final String DATE = "date";
}
