/*
 * Holds a user's account id, name, email, session and camera credentials, IP, QR id and profile
 * fields. The three-argument constructor sets only uid, username and qrId, and ott starts as an
 * empty list.
 */
package com.BRIRARO.jishismart.model;

import java.util.ArrayList;
import java.util.List;

public class UserModel {
    public int uid;
    public String username;
    public String email;
    public String session1;
    public String session2;
    public String ip;
    public String camera_verify1;
    public String camera_verify2;
    public String camera_userid;
    public List<OTTModel> ott = new ArrayList<>();
    public String qrId;

    /**
     *名字
     */
    public String name;
    /**
     * 性别
     */
    public String sex;
    /**
     * 头像Id
     */
    public String head;

    public UserModel(int uid, String username, String qrId) {
        this.uid = uid;
        this.username = username;
        this.qrId = qrId;
    }

    public UserModel() {
    }
}
