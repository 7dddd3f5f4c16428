package com.ixraria.shapelink.ui.shared;

import androidx.appcompat.app.AppCompatActivity;

import com.ixraria.shapelink.logic.service.ShapeLinkManager;

/**
 * The base of the app's activities, as the React Native side sees them.
 */
public abstract class TwiikBaseActivity extends AppCompatActivity {

    public abstract ShapeLinkManager getShapeLinkManager();
}
