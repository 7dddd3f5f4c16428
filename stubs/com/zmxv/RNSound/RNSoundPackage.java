// Stand-in for react-native-sound's RNSoundPackage: it serves only the JavaScript side, so it adds no native modules or views.
package com.zmxv.RNSound;

import com.facebook.react.ReactPackage;

public class RNSoundPackage implements ReactPackage {
}
