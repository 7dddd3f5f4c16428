// Stand-in for React Native's DeviceEventManagerModule: holds the interface through which native
// code sends events to the JavaScript side (ReactContext.getJSModule hands out a logging one).
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {

        void emit(String eventName, Object data);
    }
}
