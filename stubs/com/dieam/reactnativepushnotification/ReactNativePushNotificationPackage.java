// Stand-in for react-native-push-notification's ReactNativePushNotificationPackage: it serves only the JavaScript side, so it adds no native modules or views.
package com.dieam.reactnativepushnotification;

import com.facebook.react.ReactPackage;

public class ReactNativePushNotificationPackage implements ReactPackage {
}
