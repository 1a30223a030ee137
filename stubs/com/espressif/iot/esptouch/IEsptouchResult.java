// Stand-in for com.espressif.iot.esptouch.IEsptouchResult: one device's answer to an ESP-TOUCH Wi-Fi set-up.
package com.espressif.iot.esptouch;

public interface IEsptouchResult {

    boolean isSuc();

    /** The device's MAC address, or null for a failed set-up. */
    String getBssid();
}
