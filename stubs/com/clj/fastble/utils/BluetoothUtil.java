// Stand-in for com.clj.fastble.utils.BluetoothUtil (FastBle's Bluetooth on/off helpers): only what the app calls.
package com.clj.fastble.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

public class BluetoothUtil {

    /** Asks the system to switch Bluetooth on; its answer comes back to the activity under requestCode. */
    public static void enableBluetooth(Activity activity, int requestCode) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void disableBluetooth(Activity activity) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.disable();
        }
    }
}
