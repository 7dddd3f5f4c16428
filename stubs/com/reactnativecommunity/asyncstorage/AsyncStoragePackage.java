// Stand-in for @react-native-community/async-storage's AsyncStoragePackage: it serves only the JavaScript side, so it adds no native modules or views.
package com.reactnativecommunity.asyncstorage;

import com.facebook.react.ReactPackage;

public class AsyncStoragePackage implements ReactPackage {
}
