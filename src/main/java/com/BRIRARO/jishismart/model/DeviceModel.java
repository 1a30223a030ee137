/*
 * Describes one device: its mac, name, password, type, address, light index, state, and the
 * gateway and room it belongs to; subclasses add fields for particular kinds.
 */
package com.BRIRARO.jishismart.model;

public class DeviceModel {
    public String mac;
    public String name;
    public String pass;
    public String type;
    public int addr;
    /**
     * FamilyModel.getDevice matches on mac and this index together, so devices that share a mac
     * are told apart by it.
     */
    public int lightIndex;
    public int online;
    public int value;
    public GatewayModel gateway;
    public RoomModel room; // 所在房间
    private int devPosition; /*设备在列表中的位置*/

    /**
     * The no-argument form lets subclasses set the fields themselves after construction.
     */
    public DeviceModel() {

    }

    /**
     * Leaves room null and lightIndex at 0.
     */
    public DeviceModel(String type, String name, String mac, GatewayModel gateway, String pass) {
        this.type = type;
        this.name = name;
        this.mac = mac;
        this.gateway = gateway;
        this.pass = pass;
    }


    public DeviceModel(String mac, String name, String type, int lightIndex, GatewayModel gateway, RoomModel room, String pass) {
        this.mac = mac;
        this.name = name;
        this.type = type;
        this.lightIndex = lightIndex;
        this.gateway = gateway;
        this.room = room;
        this.pass = pass;
    }

    public int getDevPosition() {
        return devPosition;
    }

    public void setDevPosition(int devPosition) {
        this.devPosition = devPosition;
    }
}
