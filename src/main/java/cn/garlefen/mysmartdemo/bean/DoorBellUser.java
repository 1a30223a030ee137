/*
 * User record returned by the doorbell server login, carrying the account and the list of bound
 * doorbells whose online flags DoorBellControlCenter.getFriendDatas updates in place.
 */
package cn.garlefen.mysmartdemo.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 门铃服务器登录返回的用户及其绑定的设备
 */
public class DoorBellUser implements Serializable {
    private int id;
    private String user_id;
    /**
     * 登录账号(手机号)
     */
    private String account;
    /**
     * 登录密码，也用于AnyChat登录
     */
    private String pwd;
    private int device_count;
    /**
     * Starts as an empty list, but setUserDevices may replace it with null, which is why
     * getFriendDatas checks for null before looping.
     */
    private List<DoorBellBean> userDevices = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public int getDevice_count() {
        return device_count;
    }

    public void setDevice_count(int device_count) {
        this.device_count = device_count;
    }

    public List<DoorBellBean> getUserDevices() {
        return userDevices;
    }

    public void setUserDevices(List<DoorBellBean> userDevices) {
        this.userDevices = userDevices;
    }

    @Override
    public String toString() {
        // pwd is left out of this text, so logging the user does not print the password.
        return "DoorBellUser{id=" + id + ", user_id='" + user_id + "', account='" + account
                + "', device_count=" + device_count + ", userDevices=" + userDevices + "}";
    }
}
