/*
 * React Native module that exports top and bottom safe-area insets to JavaScript as constants,
 * both fixed at zero, so JS layout gets no inset from this module on any device.
 */
package com.ixraria.shapelink.logic.reactnativebridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

public class SafeAreaUtils extends ReactContextBaseJavaModule {

    public SafeAreaUtils(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name.
        return "SafeAreaUtils";
    }


    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();

        // Assume no safe area insets
        constants.put("insetsTop", 0);
        constants.put("insetsBottom", 0);
        return constants;
    }
}
