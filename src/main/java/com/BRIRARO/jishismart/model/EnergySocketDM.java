/*
 * Device model for a socket that adds a button-disable flag, a power-on state, and voltage,
 * current and power readings kept as strings.
 */
package com.BRIRARO.jishismart.model;

public class EnergySocketDM extends DeviceModel {
    public int isEnableBtn;  /*是否禁用Power键*/
    public int statusAfterOn;  /*上电后状态*/
    public String voltage; /*电压*/
    public String current; /*电流*/
    public String power; /*功率*/

    /**
     * Leaves pass and room null and lightIndex at 0.
     */
    public EnergySocketDM(String type, String name, String mac, GatewayModel gateway) {
        this.type = type;
        this.name = name;
        this.mac = mac;
        this.gateway = gateway;
    }
}
