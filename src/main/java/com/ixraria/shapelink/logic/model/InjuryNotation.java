package com.ixraria.shapelink.logic.model;

/** Key names of an injury notation. */
public class InjuryNotation {
    public final String start_date = "start_date";
    public final String end_date = "end_date";
    public final String days = "days";
    public final String type = "type";
}
