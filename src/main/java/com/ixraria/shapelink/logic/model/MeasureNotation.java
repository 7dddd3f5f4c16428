package com.ixraria.shapelink.logic.model;

/** Key names of a measure notation. */
public class MeasureNotation {
    public final Measure Measure = new Measure();
    public final Measurement Measurement = new Measurement();
}
