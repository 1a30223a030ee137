/*
 * Broadcast receiver that only writes a debug log line for each broadcast it receives and reads
 * nothing from the intent.
 */
package com.BRIRARO.jishismart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ShortcutReceiver extends BroadcastReceiver {

    public ShortcutReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("shortcut", "onReceive: ");
    }
}
