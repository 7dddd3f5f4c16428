// Stand-in for React Native's ReadableMap: a JavaScript object handed to a native module.
// The caller in place of the JavaScript side implements it.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {

    /**
     * Only toHashMap; React Native's ReadableMap also has typed getters.
     */
    HashMap<String, Object> toHashMap();
}
