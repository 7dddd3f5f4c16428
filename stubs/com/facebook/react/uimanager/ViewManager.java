// Stand-in for React Native's ViewManager, the native side of a JavaScript view. No package
// here has one; it only types ReactPackage.createViewManagers.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
