// Stand-in for com.gun0912.tedpermission.TedPermission (the TedPermission library's request builder): only what the app calls.
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * with(context).setPermissionListener(..).setDeniedMessage(..).setPermissions(..).check(): when every
 * permission is already held the listener hears onPermissionGranted at once; otherwise
 * TedPermissionActivity asks the user for the missing ones and reports the outcome.
 */
public class TedPermission {

    private final Context context;
    private PermissionListener listener;
    private String deniedMessage;
    private String[] permissions = new String[0];

    private TedPermission(Context context) {
        this.context = context;
    }

    public static TedPermission with(Context context) {
        return new TedPermission(context);
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    /** Shown to the user when a permission is refused. */
    public TedPermission setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void check() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (listener != null) {
                listener.onPermissionGranted();
            }
            return;
        }
        TedPermissionActivity.pendingListener = listener;
        Intent intent = new Intent(context, TedPermissionActivity.class);
        intent.putExtra(TedPermissionActivity.EXTRA_PERMISSIONS, missing.toArray(new String[missing.size()]));
        intent.putExtra(TedPermissionActivity.EXTRA_DENIED_MESSAGE, deniedMessage);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
