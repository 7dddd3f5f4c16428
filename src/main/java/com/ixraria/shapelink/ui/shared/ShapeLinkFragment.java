package com.ixraria.shapelink.ui.shared;

import androidx.fragment.app.Fragment;

import com.ixraria.shapelink.logic.service.ShapeLinkManager;

/** A fragment that loads through its activity's ShapeLinkManager. */
public class ShapeLinkFragment extends Fragment {

    public ShapeLinkManager getShapeLinkManager() {
        return ((TwiikBaseActivity) getActivity()).getShapeLinkManager();
    }
}
