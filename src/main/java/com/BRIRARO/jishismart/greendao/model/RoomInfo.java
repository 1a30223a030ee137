/*
 * Holds one room record as nine nullable fields with plain getters and setters and no checks, used
 * by RoomInfoDao as the in-memory form of a ROOM_INFO row. Every field is an object type, so null
 * stands for a NULL column.
 */
package com.BRIRARO.jishismart.greendao.model;

public class RoomInfo {
    /**
     * Null until set by the caller or by RoomInfoDao after an insert; the DAO treats a null id as
     * having no key.
     */
    private Long id;
    private String family_id;
    private String room_id;
    private String room_name;
    private String is_main;
    private String room_img;
    private String mac;
    private String ir_id;
    private String camera_id;

    /**
     * Argument order is the table's column order, which RoomInfoDao.readEntity relies on when it
     * passes cursor values by position.
     */
    public RoomInfo(Long id, String family_id, String room_id, String room_name, String is_main, String room_img, String mac, String ir_id, String camera_id) {
        this.id = id;
        this.family_id = family_id;
        this.room_id = room_id;
        this.room_name = room_name;
        this.is_main = is_main;
        this.room_img = room_img;
        this.mac = mac;
        this.ir_id = ir_id;
        this.camera_id = camera_id;
    }

    /**
     * Leaves every field null, so the object has no key until setId or an insert.
     */
    public RoomInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFamily_id() {
        return family_id;
    }

    public void setFamily_id(String family_id) {
        this.family_id = family_id;
    }

    public String getRoom_id() {
        return room_id;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    public String getRoom_name() {
        return room_name;
    }

    public void setRoom_name(String room_name) {
        this.room_name = room_name;
    }

    public String getIs_main() {
        return is_main;
    }

    public void setIs_main(String is_main) {
        this.is_main = is_main;
    }

    public String getRoom_img() {
        return room_img;
    }

    public void setRoom_img(String room_img) {
        this.room_img = room_img;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIr_id() {
        return ir_id;
    }

    public void setIr_id(String ir_id) {
        this.ir_id = ir_id;
    }

    public String getCamera_id() {
        return camera_id;
    }

    public void setCamera_id(String camera_id) {
        this.camera_id = camera_id;
    }
}
