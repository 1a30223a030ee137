/*
 * Device model for a four-key unit. It has four device slots and four scene slots numbered 0 to 3,
 * all null until assigned.
 */
package com.BRIRARO.jishismart.model;

public class Key4Model extends DeviceModel {
    public DeviceModel deviceModel0;
    public DeviceModel deviceModel1;
    public DeviceModel deviceModel2;
    public DeviceModel deviceModel3;

    public BaseSceneModel sceneModel0;
    public BaseSceneModel sceneModel1;
    public BaseSceneModel sceneModel2;
    public BaseSceneModel sceneModel3;

    /**
     * Separate from the inherited addr and lightIndex fields, and 0 until set.
     */
    public int key4Id;

    public Key4Model(String type, String name, String mac, GatewayModel gateway) {
        this.type = type;
        this.name = name;
        this.mac = mac;
        this.gateway = gateway;
    }
}
