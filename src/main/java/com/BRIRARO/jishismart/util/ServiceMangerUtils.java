/*
 * Checks whether a service is running by scanning ActivityManager's running-service list for a
 * class whose name matches the given simple name.
 */
package com.BRIRARO.jishismart.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceMangerUtils {

    /**
     * 判断服务是否在运行；serviceName 是服务的类名（不含包名），例如 "JSService"
     */
    public static boolean isServiceWorked(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every entry. On newer Android versions the list holds only
        // the caller's own services.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            String className = info.service.getClassName();
            // A bare name matches a class in any package ending in "." plus that name. So
            // "JSService" matches "a.b.JSService" but not "a.b.MyJSService", and an exact full
            // class name matches too.
            if (className.equals(serviceName) || className.endsWith("." + serviceName)) {
                return true;
            }
        }
        return false;
    }
}
