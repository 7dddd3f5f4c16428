// Stand-in for React Native's Callback: a JavaScript function handed to a native module.
// The caller in place of the JavaScript side implements it.
package com.facebook.react.bridge;

public interface Callback {

    void invoke(Object... args);
}
