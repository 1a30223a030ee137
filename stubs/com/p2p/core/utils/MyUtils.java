// Stand-in for com.p2p.core.utils.MyUtils of the camera P2P SDK: the hotspot set-up packet and the camera's hotspot address.
package com.p2p.core.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MyUtils {

    /**
     * The packet that gives camera deviceId the home Wi-Fi (ssid, password, security type) and its
     * new device password: each text field as modified UTF-8 with a length, the type as an int.
     */
    public static byte[] getApSendWifi(String deviceId, String ssid, String password, int wifiType, String devicePassword) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(deviceId);
            out.writeUTF(ssid);
            out.writeUTF(password);
            out.writeInt(wifiType);
            out.writeUTF(devicePassword);
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads a packet made by getApSendWifi: deviceId, ssid, password, type (as text) and device
     * password; null when it is not one.
     */
    static String[] readApSendWifi(byte[] data) {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
        try {
            return new String[]{in.readUTF(), in.readUTF(), in.readUTF(), String.valueOf(in.readInt()), in.readUTF()};
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The camera's address while the phone is on its hotspot: the network's gateway.
     */
    public static String getAPDeviceIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo info = wifiManager == null ? null : wifiManager.getDhcpInfo();
        int gateway = info == null ? 0 : info.gateway;
        return (gateway & 0xff) + "." + ((gateway >> 8) & 0xff) + "." + ((gateway >> 16) & 0xff) + "." + ((gateway >> 24) & 0xff);
    }
}
