package com.ixraria.shapelink.logic.model;

/** Key names of one measurement of a measure notation. */
public class Measurement {
}
