// Stand-in for react-native-fast-image's FastImageViewPackage: it serves only the JavaScript side, so it adds no native modules or views.
package com.dylanvann.fastimage;

import com.facebook.react.ReactPackage;

public class FastImageViewPackage implements ReactPackage {
}
