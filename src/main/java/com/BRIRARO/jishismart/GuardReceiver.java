/*
 * Starts JSService whenever a time-tick, screen-on or screen-off broadcast arrives and
 * ServiceMangerUtils reports no service named JSService running.
 */
package com.BRIRARO.jishismart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.BRIRARO.jishismart.service.JSService;
import com.BRIRARO.jishismart.util.ServiceMangerUtils;

public class GuardReceiver extends BroadcastReceiver {

    /**
     * Holds only the latest check; each broadcast overwrites it before reading.
     */
    private boolean isServiceRunning = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        // All three actions run the same check-and-start, so while time ticks are delivered the
        // service is re-checked every minute, plus at each screen change.
        if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
            isServiceRunning = ServiceMangerUtils.isServiceWorked(MyApp.getInstance().getApplicationContext(), "JSService");
            if (!isServiceRunning) {
                Intent i = new Intent(context, JSService.class);
                context.startService(i);
            }
        }

        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            isServiceRunning = ServiceMangerUtils.isServiceWorked(MyApp.getInstance().getApplicationContext(), "JSService");
            if (!isServiceRunning) {
                Intent i = new Intent(context, JSService.class);
                context.startService(i);
            }

        }

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            isServiceRunning = ServiceMangerUtils.isServiceWorked(MyApp.getInstance().getApplicationContext(), "JSService");
            if (!isServiceRunning) {
                Intent i = new Intent(context, JSService.class);
                context.startService(i);
            }

        }
    }
}
