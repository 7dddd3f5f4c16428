// Stand-in for react-native-image-picker's ImagePickerPackage: it serves only the JavaScript side, so it adds no native modules or views.
package com.imagepicker;

import com.facebook.react.ReactPackage;

public class ImagePickerPackage implements ReactPackage {
}
