/*
 * A mutable holder filled through setters; the int codes are stored as given, nothing rejects
 * values outside the documented ranges, and an unset level reads 0.
 */
package com.BRIRARO.jishismart.model;

/**
 * 手机扫描到的一个 WiFi。ssid_type: 0 无密码, 1 WEP, 2 WPA；level: 信号强度 1~3
 */
public class WifiModel {
    private String wifiName;
    private int ssid_type;
    private int level;

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public int getSsid_type() {
        return ssid_type;
    }

    public void setSsid_type(int ssid_type) {
        this.ssid_type = ssid_type;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
