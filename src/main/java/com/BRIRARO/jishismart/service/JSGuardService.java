/*
 * Watchdog that starts JSService whenever ServiceMangerUtils finds no service named "JSService"
 * running. It checks on creation, on each start command and on destruction, so destroying this
 * service also tries to relaunch its partner, which relaunches this one in the same way.
 */
package com.BRIRARO.jishismart.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.BRIRARO.jishismart.util.ServiceMangerUtils;

public class JSGuardService extends Service {
    public static final String TAG = "JSService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startJSService();

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startJSService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        startJSService();
    }


    private void startJSService() {
        boolean isServiceRunning = ServiceMangerUtils.isServiceWorked(JSGuardService.this, "JSService");
        if (!isServiceRunning) {
            Intent i = new Intent(JSGuardService.this, JSService.class);
            startService(i);
        }
    }
}
