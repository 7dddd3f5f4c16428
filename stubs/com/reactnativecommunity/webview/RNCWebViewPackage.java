// Stand-in for react-native-webview's RNCWebViewPackage: it serves only the JavaScript side, so it adds no native modules or views.
package com.reactnativecommunity.webview;

import com.facebook.react.ReactPackage;

public class RNCWebViewPackage implements ReactPackage {
}
