/*
 * Hands React Native the app's native modules: each call to createNativeModules builds new
 * ApiUtils, LogUtils, NavigationUtils and SafeAreaUtils instances bound to the given context. No
 * view managers are supplied.
 */
package com.ixraria.shapelink.logic.reactnativebridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TwiikReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new ApiUtils(reactContext));
        modules.add(new LogUtils(reactContext));
        modules.add(new NavigationUtils(reactContext));
        modules.add(new SafeAreaUtils(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An immutable empty list, since this package registers modules only.
        return Collections.emptyList();
    }
}
