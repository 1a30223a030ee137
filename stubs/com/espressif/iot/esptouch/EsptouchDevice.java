// Stand-in for the devices that wait for an ESP-TOUCH Wi-Fi set-up (com.espressif.iot.esptouch): each device's state, kept in memory.
package com.espressif.iot.esptouch;

import java.util.ArrayList;
import java.util.List;

/**
 * A device in set-up mode near the phone. Tests and runs add devices with {@link #add}; one that
 * hears a run stores the router's SSID, BSSID and password, joins it and answers with its MAC.
 */
public class EsptouchDevice {

    private static final List<EsptouchDevice> devices = new ArrayList<>();

    public final String mac;
    public boolean listening = true;
    public String apSsid;
    public String apBssid;
    public String apPassword;

    public EsptouchDevice(String mac) {
        this.mac = mac;
    }

    public static EsptouchDevice add(String mac) {
        EsptouchDevice device = new EsptouchDevice(mac);
        synchronized (devices) {
            devices.add(device);
        }
        return device;
    }

    public static void clear() {
        synchronized (devices) {
            devices.clear();
        }
    }

    /**
     * The first listening device takes the Wi-Fi and stops listening; null when none listens.
     */
    static EsptouchDevice hear(String ssid, String bssid, String password) {
        synchronized (devices) {
            for (EsptouchDevice device : devices) {
                if (device.listening) {
                    device.listening = false;
                    device.apSsid = ssid;
                    device.apBssid = bssid;
                    device.apPassword = password;
                    return device;
                }
            }
        }
        return null;
    }
}
