package com.ixraria.shapelink.ui.home;

import com.ixraria.shapelink.ui.ReactFragment;

/** The home screen: the React Native side's start component. */
public class HomeReactFragment extends ReactFragment {

    @Override
    protected String getComponentName() {
        return "Home";
    }
}
