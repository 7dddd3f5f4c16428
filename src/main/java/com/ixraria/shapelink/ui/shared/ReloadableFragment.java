package com.ixraria.shapelink.ui.shared;

/** A fragment that can load its data again, when its activity reloads. */
public interface ReloadableFragment {

    void reload();
}
