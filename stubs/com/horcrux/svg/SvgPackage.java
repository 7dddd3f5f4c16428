// Stand-in for react-native-svg's SvgPackage: it serves only the JavaScript side, so it adds no native modules or views.
package com.horcrux.svg;

import com.facebook.react.ReactPackage;

public class SvgPackage implements ReactPackage {
}
