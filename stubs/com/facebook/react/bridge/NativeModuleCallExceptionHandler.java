// Stand-in for React Native's NativeModuleCallExceptionHandler: told of exceptions thrown by native
// module calls from JavaScript (none run here).
package com.facebook.react.bridge;

public interface NativeModuleCallExceptionHandler {

    void handleException(Exception e);
}
