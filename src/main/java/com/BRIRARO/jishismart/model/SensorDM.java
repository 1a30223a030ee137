/*
 * Device model subclass that adds an alert value and a last alert time; its constructor sets the
 * inherited type, name, mac and gateway.
 */
package com.BRIRARO.jishismart.model;

public class SensorDM extends DeviceModel {
    public int alert;
    public long lastAlertTime;

    public SensorDM(String type, String name, String mac,GatewayModel gatewayModel){
        this.type = type;
        this.name = name;
        this.mac = mac;
        gateway = gatewayModel;
    }

    public SensorDM() {
    }
}
