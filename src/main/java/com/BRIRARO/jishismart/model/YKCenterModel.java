/*
 * A mutable hub record: scalar fields go through setters, while remotes are appended one at a time
 * to a list that starts empty, never null.
 */
package com.BRIRARO.jishismart.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个红外遥控中心，包含它下面的遥控器（YKModel）。
 */
public class YKCenterModel {
    private String id;
    private String uuid;
    private String mac;
    private String name;
    private boolean online;
    private List<YKModel> ykModelList = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter this hub's remotes.
     */
    public List<YKModel> getYkModelList() {
        return ykModelList;
    }

    /**
     * Appends without a duplicate check; adding the same remote twice lists it twice.
     */
    public void addYKModek(YKModel ykModel) {
        ykModelList.add(ykModel);
    }
}
