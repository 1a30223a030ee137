/*
 * Holds app-wide constants (default operation time, room cap, refresh timeout, folder and file
 * path parts) and one mutable static gateway id that any class can read or set.
 */
package com.BRIRARO.jishismart.util.Manager;

public class SettingsManager {

    public static String gatewayUuid;          // 全局share

    public final static int OPERATE_TIME_DEFAULT = 300;

    // 管理员密码
    public static final String ADMIN_PASSWORD = "<ADMIN_PASSWORD>";
    public static final int MAX_ROOM_COUNT = 18;

    public static final int REFRESH_TIMEOUT = 8000;

    // 路径
    public static final String mainDir = "/JSHouse";
    public static final String alarmImage = "/AlarmImage";
    public static final String downloadDir = "/Download";
    public static final String Cache = "/cache.txt";
}
