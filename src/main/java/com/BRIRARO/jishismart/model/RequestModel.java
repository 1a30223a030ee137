/*
 * Holds a request to join a family: who sent it, its description, its state and its direction. It
 * also carries flags for syncing rooms, cameras and infrared devices, plus a request time.
 */
package com.BRIRARO.jishismart.model;

import java.io.Serializable;

/**
 * 请求加入家庭的model
 */

public class RequestModel implements Serializable{
    /**
     * 正常状态
     */
    public static final int STATE_NORMAL = 0;
    /**
     * 申请状态
     */
    public static final int STATE_APPLY = 1;
    /**
     * 拒绝状态
     */
    public static final int STATE_DENY = 2;
    /**
     * 属于 发送
     */
    public static final int BELONG_SEND = 1;
    /**
     * 属于 接收
     */
    public static final int BELONG_RECEIVE = 2;
    /**
     * STATE_APPLY and BELONG_SEND are both 1, so a value only has meaning alongside the field it
     * is stored in.
     */
    public int id;
    public String account;
    public String desc;
    public String name;
    /**
     * 属于 STATE_NORMAL,STATE_APPLY,STATE_DENY
     */
    public int state;
    /**
     * 属于 BELONG_SEND,BELONG_RECEIVE
     */
    public int belong;
    /**
     * 是否需要同步房间
     */
    public int sync_room;
    /**
     * These avatar fields carry no documented value range.
     */
    public int send_avatar;
    public int receive_avatar;
    /**
     * 是否需要同步摄像头
     */
    public int sync_camera;
    /**
     * 是否同步红外设备
     */
    public int sync_ir;
    /**
     * 请求时间
     */
    public long time;
}
