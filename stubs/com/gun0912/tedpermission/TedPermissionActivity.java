// Stand-in for the TedPermission library's own (invisible) request screen, com.gun0912.tedpermission.TedPermissionActivity.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Asks the system for the permissions TedPermission.check() found missing. All granted: the listener
 * hears onPermissionGranted. Some refused: the denied message (when one was set) is shown, then the
 * listener hears onPermissionDenied with the refused ones.
 */
public class TedPermissionActivity extends Activity {

    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_DENIED_MESSAGE = "denied_message";
    private static final int REQUEST_CODE = 10;

    /** The listener of the check that started this screen. */
    static PermissionListener pendingListener;

    private PermissionListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = pendingListener;
        pendingListener = null;
        if (savedInstanceState == null) {
            requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        final ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            if (listener != null) {
                listener.onPermissionGranted();
            }
            finish();
            return;
        }
        String message = getIntent().getStringExtra(EXTRA_DENIED_MESSAGE);
        if (message == null || message.isEmpty()) {
            reportDenied(denied);
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportDenied(denied);
                    }
                })
                .show();
    }

    private void reportDenied(ArrayList<String> denied) {
        if (listener != null) {
            listener.onPermissionDenied(denied);
        }
        finish();
    }
}
