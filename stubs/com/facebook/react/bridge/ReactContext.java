// Stand-in for React Native's ReactContext: the application context of a React instance. It knows
// the current activity (set by ReactInstanceManager) and hands out the event emitter, which
// logs each event, since no JavaScript runs here to receive it.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

public class ReactContext extends ContextWrapper {

    private static final String TAG = "ReactNativeJS";

    private final RCTDeviceEventEmitter mEventEmitter = (eventName, data) -> Log.i(TAG, "emit " + eventName + ": " + data);
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
    }

    public void onHostDestroy() {
        mCurrentActivity = null;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(mEventEmitter);
    }
}
