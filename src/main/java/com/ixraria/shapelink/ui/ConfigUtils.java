/*
 * Holds three static flags that each return a constant false.
 */
package com.ixraria.shapelink.ui;

public class ConfigUtils {

    public static boolean isTwiik() {
        return false;
    }

    public static  boolean isLvlUp () {
        return false;
    }

    public static  boolean isL9 () {
    return false;
}
}
