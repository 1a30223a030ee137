/*
 * A mutable holder of six String fields, filled through setters after the implicit constructor;
 * nothing is validated, and every field is null until set.
 */
package com.BRIRARO.jishismart.model;

/**
 * 网关扫描到的一个 WiFi
 */
public class GatewayWifiModel {
    private String address;
    private String channel;
    private String encryption;
    private String mode;
    /**
     * quality and channel are Strings, not numbers, so comparing or sorting networks by them needs
     * parsing; compared as text, "9" would sort after "10".
     */
    private String quality;
    private String ssid;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
