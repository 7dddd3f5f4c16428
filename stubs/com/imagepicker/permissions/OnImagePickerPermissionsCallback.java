// Stand-in for react-native-image-picker's OnImagePickerPermissionsCallback: the activity that
// hands permission results on to the image picker's listener.
package com.imagepicker.permissions;

import com.facebook.react.modules.core.PermissionListener;

public interface OnImagePickerPermissionsCallback {

    void setPermissionListener(PermissionListener listener);
}
