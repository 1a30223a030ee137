package com.BRIRARO.jishismart;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.BRIRARO.jishismart.util.Manager.ActivityManager;
import com.BRIRARO.jishismart.util.Manager.GreenDaoManager;
import com.gartalin.mesh.IotApplication;

/**
 * The application: keeps the process-wide instance, whether any activity is on screen (and the
 * resumed one as ActivityManager's current activity, the host of its dialogs), and
 * whether the MQTT connection should be re-established (cleared while there is no network or
 * while the phone is joined to a camera hotspot).
 */
public class MyApp extends IotApplication {

    public static MyApp app;

    /**
     * Lowest gateway firmware the server still supports; filled from getGatewaySoftware. "0" until then: no
     * minimum known yet, so no gateway needs an update.
     */
    public static String min_gateway_version = "0";

    private int startedActivities = 0;
    private boolean shouldReconnect = true;

    @Override
    public void onCreate() {
        app = this;
        super.onCreate();
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ActivityManager.getActivityManager().setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (ActivityManager.getActivityManager().getCurrentActivity() == activity) {
                    ActivityManager.getActivityManager().setCurrentActivity(null);
                }
            }
        });
        // Opens the local database with the application context.
        GreenDaoManager.getInstance();
    }

    public static MyApp getInstance() {
        return app;
    }

    /**
     * True while at least one activity of the app is started (visible).
     */
    public boolean isForeground() {
        return startedActivities > 0;
    }

    public boolean shouldReconnect() {
        return shouldReconnect;
    }

    public void setShouldReconnect(boolean shouldReconnect) {
        this.shouldReconnect = shouldReconnect;
    }
}
