// Stand-in for com.gun0912.tedpermission.PermissionListener (the TedPermission library's result callback).
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
