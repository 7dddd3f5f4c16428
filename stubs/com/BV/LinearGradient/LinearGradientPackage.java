// Stand-in for react-native-linear-gradient's LinearGradientPackage: it serves only the JavaScript side, so it adds no native modules or views.
package com.BV.LinearGradient;

import com.facebook.react.ReactPackage;

public class LinearGradientPackage implements ReactPackage {
}
