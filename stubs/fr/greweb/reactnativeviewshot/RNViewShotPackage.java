// Stand-in for react-native-view-shot's RNViewShotPackage: it serves only the JavaScript side, so it adds no native modules or views.
package fr.greweb.reactnativeviewshot;

import com.facebook.react.ReactPackage;

public class RNViewShotPackage implements ReactPackage {
}
