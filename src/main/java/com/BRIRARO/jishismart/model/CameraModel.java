/*
 * Plain holder for a camera's ID, login, online state, alarm IDs, lamp state and room, plus a
 * thumbnail-saving flag.
 */
package com.BRIRARO.jishismart.model;

public class CameraModel {
    public int cameraId;
    public String name;
    public String password;
    public int online;
    public String[] alarmIds;
    public int maxAlarmIdCount;
    /**
     * Starts at -1 until a caller sets it.
     */
    public int lampStatus = -1; // 大灯状态
    public RoomModel room; // 所在房间
    public int value;
    /**
     * Boxed Boolean, so the setter can store null and the getter will then return null.
     */
    private Boolean isReserveImg = true; /*开启关闭缩略图保存数据，默认值为true*/

    public CameraModel(int cameraId, String name, String password) {
        this.cameraId = cameraId;
        this.name = name;
        this.password = password;
    }

    public Boolean getReserveImg() {
        return isReserveImg;
    }

    public void setReserveImg(Boolean reserveImg) {
        isReserveImg = reserveImg;
    }
}
