// Stand-in for react-native-keep-awake's KCKeepAwakePackage: it serves only the JavaScript side, so it adds no native modules or views.
package com.corbt.keepawake;

import com.facebook.react.ReactPackage;

public class KCKeepAwakePackage implements ReactPackage {
}
