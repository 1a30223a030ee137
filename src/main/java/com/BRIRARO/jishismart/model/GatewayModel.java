/*
 * Holds one gateway's identity, network and version details, and the devices attached to it.
 */
package com.BRIRARO.jishismart.model;

import java.util.ArrayList;
import java.util.List;

public class GatewayModel {
    public int id;
    public int online;
    public String uuid;
    public String name;
    /**
     * Display defaults until real values are filled in: both macs read 无 and both versions read 0.
     */
    public String mac = "无";
    public int bindIp;
    public String routerMac = "无";
    public String hardwareVer = "0";
    public String softwareVer = "0";
    public List<DeviceModel> devices = new ArrayList<>();
    public boolean isUpdating;

    public GatewayModel(int id, String name, String uuid) {
        this.id = id;
        this.name = name;
        this.uuid = uuid;
    }
}
