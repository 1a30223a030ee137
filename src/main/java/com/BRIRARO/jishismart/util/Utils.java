/*
 * Two small helpers: a static string-resource lookup through the application instance, and a
 * zero-padded camera date-time formatter.
 */
package com.BRIRARO.jishismart.util;

import com.BRIRARO.jishismart.MyApp;

import java.util.Locale;

public class Utils {

    /**
     * 用应用的 Context 取字符串资源
     */
    public static String getStringForId(int id) {
        return MyApp.getInstance().getResources().getString(id);
    }

    /**
     * 摄像头时间格式 "yy-MM-dd HH:mm"，例如 (18, 3, 5, 9, 7) 得到 "18-03-05 09:07"
     */
    public String convertDeviceTime(int year, int month, int day, int hour, int minute) {
        // Locale.US keeps ASCII digits whatever the device language. %02d only pads and never
        // cuts, so a year of 2018 gives "2018-03-05 09:07".
        return String.format(Locale.US, "%02d-%02d-%02d %02d:%02d", year, month, day, hour, minute);
    }
}
