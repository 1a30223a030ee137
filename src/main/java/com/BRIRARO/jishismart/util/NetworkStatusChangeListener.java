/*
 * Broadcast receiver that checks connectivity on each broadcast. When a network is available it
 * sets the app's reconnect flag and asks MqttManager to reconnect; otherwise it clears the flag.
 */
package com.BRIRARO.jishismart.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.BRIRARO.jishismart.MyApp;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;

public class NetworkStatusChangeListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetManager.getNetManager().isNetworkAvailable(context)) {
            MyApp.app.setShouldReconnect(true);
            MqttManager.getMqttManager().reConnect();
        } else {
            MyApp.app.setShouldReconnect(false);
        }
    }
}
