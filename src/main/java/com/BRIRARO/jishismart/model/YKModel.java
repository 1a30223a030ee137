/*
 * Describes an infrared appliance: its id, type code, name, code string, version and online flag.
 * The room back-pointer is set and cleared by RoomModel's addYK and clear.
 */
package com.BRIRARO.jishismart.model;

public class YKModel {
    /**
     * Type codes are not contiguous: 4, 9 and 11 have no constant. TID_NEXT_TYPE is -1 and CUSTOM
     * is 0.
     */
    public static final int TID_NEXT_TYPE = -1;
    public static final int CUSTOM = 0;
    public static final int TID_TV_BOX = 1;
    public static final int TID_TV = 2;
    public static final int TID_DVD = 3;
    public static final int TID_PROJECTOR = 5;
    public static final int TID_FAN = 6;
    public static final int TID_AIR = 7;
    public static final int TID_LIGHT = 8;
    public static final int TID_NET_BOX = 10;
    public static final int TID_SWEEPER = 12;
    public static final int TID_SPEAKER = 13;
    public static final int TID_CAMERA = 14;
    public static final int TID_AIR_PURIFIER = 15;
    public RoomModel room;
    public boolean online;
    public int id,type;
    public String name,code,version;

    /**
     * Read and written only through getYKPosition and setYKPosition.
     */
    private int YKposition;

    public int getYKPosition() {
        return YKposition;
    }

    public void setYKPosition(int YKposition) {
        this.YKposition = YKposition;
    }


    public YKModel(){}

    public YKModel(int id, String name, String code, int type, String version){
        this.id = id;
        this.name = name;
        this.code = code;
        this.type = type;
        this.version = version;
    }
}
