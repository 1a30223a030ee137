/*
 * Holds one alert record and, when built, links it to its device by searching FamilyManager's
 * family list for a gateway whose uuid matches and a device on that gateway whose mac matches.
 */
package com.BRIRARO.jishismart.model;

import com.BRIRARO.jishismart.model.manager.FamilyManager;

/**
 * 告警信息
 */
public class AlertModel {
    public int id;
    public String uuid;
    public String mac;
    public long time;
    public DeviceModel deviceModel;
    public String deviceType;

    public AlertModel(int id, String uuid, String mac, long time, String deviceType) {
        this.id = id;
        this.time = time;
        this.uuid = uuid;
        this.mac = mac;
        // There is no break, so if several devices match, the last one found is kept; if none
        // match, deviceModel stays null. FamilyManager's list must already be filled, and the
        // gateway uuids and device macs must not be null.
        for (FamilyModel familyModel : FamilyManager.getFamilyManager().familyList) {
            for (GatewayModel gatewayModel : familyModel.gateways) {
                if (gatewayModel.uuid.equals(uuid)) {
                    for (DeviceModel deviceModel : gatewayModel.devices) {
                        if (deviceModel.mac.equals(mac)) {
                            this.deviceModel = deviceModel;
                        }
                    }
                }
            }
        }
        this.deviceType = deviceType;
    }
}
