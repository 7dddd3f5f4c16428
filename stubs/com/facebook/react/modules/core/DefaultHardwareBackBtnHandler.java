// Stand-in for React Native's DefaultHardwareBackBtnHandler: what the back button does when the
// JavaScript side does not handle it.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {

    void invokeDefaultOnBackPressed();
}
