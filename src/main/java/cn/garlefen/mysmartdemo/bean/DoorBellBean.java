/*
 * Data for one bound doorbell. It is Serializable so it can travel as an intent extra, as
 * VideoSessionActivity receives it under "doorBell". Its isOnLine field is refreshed from AnyChat
 * friend status by DoorBellControlCenter.getFriendDatas.
 */
package cn.garlefen.mysmartdemo.bean;

import java.io.Serializable;

/**
 * 用户绑定的一个门铃设备
 */
public class DoorBellBean implements Serializable {
    /**
     * 设备编号(IMEI)
     */
    private String device_name;
    /**
     * 用户给设备起的名字
     */
    private String alias;
    /**
     * 设备在AnyChat中的用户id
     */
    private int device_anychat_id;
    /**
     * 1在线，0离线
     */
    private int isOnLine;

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * This id is the target for video calls and commands in DoorBellControlCenter and the user
     * whose video VideoSessionActivity shows.
     */
    public int getDevice_anychat_id() {
        return device_anychat_id;
    }

    public void setDevice_anychat_id(int device_anychat_id) {
        this.device_anychat_id = device_anychat_id;
    }

    public int getIsOnLine() {
        return isOnLine;
    }

    public void setIsOnLine(int isOnLine) {
        this.isOnLine = isOnLine;
    }

    @Override
    public String toString() {
        return "DoorBellBean{device_name='" + device_name + "', alias='" + alias
                + "', device_anychat_id=" + device_anychat_id + ", isOnLine=" + isOnLine + "}";
    }
}
