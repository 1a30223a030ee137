package com.BRIRARO.jishismart.util.YKCenter.http;

/**
 * Holds the id (uuid) of the current IR hub; every request to the IR code library is made for
 * this device.
 */
public class YkanSDKManager {

    private static volatile YkanSDKManager ykanSDKManager = null;

    private String deviceId;

    private YkanSDKManager() {
    }

    public static YkanSDKManager getInstance() {
        if (ykanSDKManager == null) {
            synchronized (YkanSDKManager.class) {
                if (ykanSDKManager == null) {
                    ykanSDKManager = new YkanSDKManager();
                }
            }
        }
        return ykanSDKManager;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
