// Stand-in for bugsnag-react-native's BugsnagReactNative: its package reports JavaScript errors, so
// with no JavaScript here it adds no native modules or views (the app's own errors go through
// bugsnag-android).
package com.bugsnag;

import com.facebook.react.ReactPackage;

public class BugsnagReactNative {

    public static ReactPackage getPackage() {
        return new ReactPackage() {
        };
    }
}
