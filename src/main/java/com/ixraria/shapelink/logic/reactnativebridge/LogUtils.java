/*
 * Forwards analytics events and errors from JavaScript to the app's Log helper, converting event
 * properties into a Bundle first.
 */
package com.ixraria.shapelink.logic.reactnativebridge;

import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.ixraria.shapelink.ui.util.Log;

import java.util.HashMap;
import java.util.Objects;

public class LogUtils extends ReactContextBaseJavaModule {

    public LogUtils(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "LogUtils";
    }

    @ReactMethod
    public void trackEvent(String key, ReadableMap properties) {
        Bundle bundle = new Bundle();
        // Each property value is stored as its string form. A null value stays null, and nested
        // maps or arrays become their toString text, so the Bundle holds only strings.
        HashMap<String, Object> propertiesMap = properties.toHashMap();
        for(String propertyKey : propertiesMap.keySet()) {
            bundle.putString(propertyKey, Objects.toString(propertiesMap.get(propertyKey), null));
        }
        Log.trackEvent(key, bundle);
    }

    @ReactMethod
    public void trackError(String key, String message, String reason) {
        Log.trackError(key, message, reason);
    }
}
