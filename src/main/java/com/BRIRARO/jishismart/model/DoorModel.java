/*
 * A mutable holder for one record, built through the implicit no-argument constructor and filled
 * by setters; every field starts null.
 */
package com.BRIRARO.jishismart.model;

/**
 * 一条开门记录
 */
public class DoorModel {
    private String openId;
    private String famliyid;
    /**
     * time is kept as a String, so ordering or formatting records by time means parsing it first;
     * the class does neither.
     */
    private String time;
    private String lockName;
    private String name;
    /**
     * mode is a free String; no set of allowed values is checked here.
     */
    private String mode;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getFamliyid() {
        return famliyid;
    }

    public void setFamliyid(String famliyid) {
        this.famliyid = famliyid;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
