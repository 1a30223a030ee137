/*
 * Joins a Wi-Fi network through the WifiConfiguration calls of WifiManager. connectWifi builds a
 * configuration for the chosen security type, then updates the saved entry with the same SSID or
 * adds a new one, and finally enables it exclusively and reconnects. findConfig and createConfig
 * both wrap the SSID in double quotes, the form in which WifiConfiguration holds plain-text names,
 * so a lookup matches what an earlier call saved.
 */
package com.BRIRARO.jishismart.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * 连接指定 WiFi（摄像头热点或家里的 WiFi）
 */
public class WifiUtils {

    /**
     * connectWifi 的 type：0 无密码，1 WEP，2 WPA
     */
    public static final int TYPE_NO_PASSWD = 0;
    public static final int TYPE_WEP = 1;
    public static final int TYPE_WPA = 2;

    private WifiManager wifiManager;

    public WifiUtils(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 加入网络并切换过去；返回系统是否接受了切换
     */
    public boolean connectWifi(String ssid, String password, int type) {
        if (!wifiManager.isWifiEnabled()) {
            // The result is ignored. Enabling happens asynchronously, so the calls below may run
            // while Wi-Fi is still starting.
            wifiManager.setWifiEnabled(true);
        }
        WifiConfiguration config = createConfig(ssid, password, type);
        int netId = -1;
        WifiConfiguration existing = findConfig(ssid);
        if (existing != null) {
            config.networkId = existing.networkId;
            // updateNetwork returns -1 when it fails, and the check below then falls back to
            // addNetwork with the same configuration.
            netId = wifiManager.updateNetwork(config);
        }
        if (netId == -1) {
            netId = wifiManager.addNetwork(config);
        }
        if (netId == -1) {
            return false;
        }
        // Passing true disables all other configured networks, so the device moves to this one.
        boolean enabled = wifiManager.enableNetwork(netId, true);
        // The results of saveConfiguration and reconnect are ignored, so the return value reflects
        // only enableNetwork.
        wifiManager.saveConfiguration();
        wifiManager.reconnect();
        return enabled;
    }

    public WifiInfo getCurrentWifiInfo() {
        return wifiManager.getConnectionInfo();
    }

    private WifiConfiguration findConfig(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null) {
            return null;
        }
        for (WifiConfiguration config : configs) {
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    private WifiConfiguration createConfig(String ssid, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (type == TYPE_WEP) {
            // A quoted WEP key is read as ASCII text.
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            // Both open and shared-key authentication are allowed, so either kind of WEP access
            // point accepts the configuration.
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (type == TYPE_WPA) {
            // The quotes mark the key as a passphrase rather than a 64-digit hex key.
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            // Any type other than 1 or 2 ends up here, so an unknown type value configures an open
            // network and ignores the password.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }
}
