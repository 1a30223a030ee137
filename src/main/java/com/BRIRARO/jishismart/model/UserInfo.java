/*
 * Holds a room id and a room image string with getters and setters; the no-arg constructor leaves
 * room_id at zero and room_img null.
 */
package com.BRIRARO.jishismart.model;

public class UserInfo {

    private long room_id;
    private String room_img;

    public UserInfo(long room_id, String room_img) {
        this.room_id = room_id;
        this.room_img = room_img;
    }

    public UserInfo() {
    }

    public long getRoom_id() {
        return room_id;
    }

    public void setRoom_id(long room_id) {
        this.room_id = room_id;
    }

    public String getRoom_img() {
        return room_img;
    }

    public void setRoom_img(String room_img) {
        this.room_img = room_img;
    }

}
