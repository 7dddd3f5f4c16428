/*
 * Sets the static instance as soon as the Application is created, gives the Facebook SDK its app
 * id before initializing it, then starts Bugsnag error reporting.
 */
package com.ixraria.shapelink;

import android.app.Application;

import com.bugsnag.android.Bugsnag;
import com.facebook.FacebookSdk;

import me.twiik.twiikapp.R;

public class TwiikApplication extends Application {

    public static TwiikApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        FacebookSdk.sdkInitialize(this);
        Bugsnag.init(this, getString(R.string.bugsnag_api_key));
    }
}
