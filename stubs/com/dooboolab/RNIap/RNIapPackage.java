// Stand-in for react-native-iap's RNIapPackage: it serves only the JavaScript side, so it adds no native modules or views.
package com.dooboolab.RNIap;

import com.facebook.react.ReactPackage;

public class RNIapPackage implements ReactPackage {
}
