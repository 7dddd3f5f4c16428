// Stand-in for React Native's Promise: how a native module answers an asynchronous JavaScript call.
// The caller in place of the JavaScript side implements it.
package com.facebook.react.bridge;

public interface Promise {

    /**
     * Only resolve; React Native's Promise also has reject methods.
     */
    void resolve(Object value);
}
