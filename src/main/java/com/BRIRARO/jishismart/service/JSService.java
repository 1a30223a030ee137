/*
 * Pairs with JSGuardService so that each starts the other when a ServiceMangerUtils check by name
 * finds it not running, on create, start and destroy. Each start command also starts MyJobService
 * if that check finds it absent.
 */
package com.BRIRARO.jishismart.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.BRIRARO.jishismart.util.ServiceMangerUtils;

public class JSService extends Service {
    public static final String TAG = "JSService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startGuardService();
        startServiceJob();
        // START_REDELIVER_INTENT asks the system to recreate the service after it is killed and
        // pass the last intent back to onStartCommand, which repeats both checks.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startGuardService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        startGuardService();
    }

    private void startGuardService() {
        boolean isServiceRunning = ServiceMangerUtils.isServiceWorked(JSService.this, "JSGuardService");
        if (!isServiceRunning) {
            Intent i = new Intent(JSService.this, JSGuardService.class);
            startService(i);
        }

    }

    private void startServiceJob() {
        boolean isServiceRunning = ServiceMangerUtils.isServiceWorked(JSService.this, "MyJobService");
        if (!isServiceRunning) {
            Intent i = new Intent(JSService.this, MyJobService.class);
            startService(i);
        }
    }
}
