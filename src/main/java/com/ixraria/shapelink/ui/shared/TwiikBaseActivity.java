package com.ixraria.shapelink.ui.shared;

import androidx.appcompat.app.AppCompatActivity;

import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.service.ShapeLinkManager;

/**
 * The base of the app's activities, as the React Native side sees them.
 */
public abstract class TwiikBaseActivity extends AppCompatActivity {

    public abstract ShapeLinkManager getShapeLinkManager();

    /** Opens the editor of the notation's type; step: a strength workout step by step. */
    public abstract void editNotation(Model notation, boolean step);
}
