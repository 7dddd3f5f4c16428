// Stand-in for React Native's MainReactPackage, the core modules and views of the JavaScript side;
// with no JavaScript running here it adds none.
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

public class MainReactPackage implements ReactPackage {
}
