/*
 * Groups the scenes, gateways, devices and freeYK entries of one family; the four public lists
 * start empty, so callers add to them without null checks.
 */
package com.BRIRARO.jishismart.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 桌面小部件用的家庭：只有场景、网关和设备。
 */
public class WidgetFamilyModel {
    /**
     * familyId and familyName have no setters, so they are fixed at construction.
     */
    private int familyId;
    private String familyName;
    public List<SceneModel> scenes = new ArrayList<>();
    public List<GatewayModel> gateways = new ArrayList<>();
    public List<DeviceModel> allDevices = new ArrayList<>();
    public List<YKModel> freeYK = new ArrayList<>();

    public WidgetFamilyModel(int familyId, String familyName) {
        this.familyId = familyId;
        this.familyName = familyName;
    }

    public int getFamilyId() {
        return familyId;
    }

    public String getFamilyName() {
        return familyName;
    }
}
