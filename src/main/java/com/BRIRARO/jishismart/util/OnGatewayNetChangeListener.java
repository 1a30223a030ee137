/*
 * Callback for gateway state: online and offline changes, MAC addresses, software and hardware
 * versions, bound IP, and refresh completion.
 */
package com.BRIRARO.jishismart.util;

public interface OnGatewayNetChangeListener {
    void onGatewayOnline();

    void onGatewayOffline();

    void setGatewayMac(String mac);

    void setGatewayRouterMac(String mac);

    void setGatewaySoftwareVer(String ver);

    void setGatewayHardwareVer(String ver);

    void setBindIp(int ipOfGateway);

    void refreshGatewayDone();
}
