package com.ixraria.shapelink.logic.model;

/** Key names of a measure point. */
public class Measure {
}
