package com.ixraria.shapelink.ui.diary.pager;

/** Told when the diary's pager moves to another position. */
public interface PositionChangeListener {

    void changePosition(int currentPosition);
}
