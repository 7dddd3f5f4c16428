// Stand-in for react-native-i18n's RNI18nPackage: it serves only the JavaScript side, so it adds no native modules or views.
package com.AlexanderZaytsev.RNI18n;

import com.facebook.react.ReactPackage;

public class RNI18nPackage implements ReactPackage {
}
