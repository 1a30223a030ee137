/*
 * Pairs an operation outcome code with a fixed Chinese message for display. The constructor stores
 * the code and picks the matching message through a switch, and the two getters read back what it
 * chose. Nothing changes the object after construction.
 */
package com.BRIRARO.jishismart.util;

public class OperateResult {
    /*操作情况，0、网络类型的异常，1、正常得到和预期一致，2、已经是开着的，3、已经是关着的，4、门锁只能打开不能关闭*/
    //5、设备已经离线，6、设备对应的网关离线
    //7、安全起见，这类设备不能关闭
    //8、设备的遥控中心离线
    //9、已经关闭了声音
    //10、已经打开了声音
    //11、网关版本过低
    //12、不能开关随意贴
    public static final int SUCCESS = 1;
    /**
     * EXCEPTION is the only negative code; codes 0 to 12 are the ones listed in the comment above.
     */
    public static final int EXCEPTION = -1;
    public static final int MQTT_EXCEPTION = 0;
    public static final int ALREADY_OPEN = 2;
    public static final int ALREADY_CLOSE = 3;
    public static final int CANT_CLOSE_DOOR_LOCK = 4;
    public static final int OFFLINE = 5;
    public static final int GATEWAY_OFFLINE = 6;
    public static final int CANT_CLOSE_FOR_SECURITY = 7;
    public static final int YK_OFFLINE = 8;
    public static final int ALREADY_CLOSE_VOICE = 9;
    public static final int ALREADY_OPEN_VOICE = 10;
    public static final int GW_VERSION_LOW = 11;
    public static final int CANT_OPERATE_KEY_4 = 12;

    /**
     * These message texts are per-object final fields but hold the same text in every instance;
     * only the constructor reads them.
     */
    private final String EXCEPTION_DESC = "操作发生异常";
    private final String MQTT_EXCEPTION_DESC = "网络连接发生异常";
    private final String SUCCESS_DESC = "操作成功";
    private final String ALREADY_OPEN_DESC = "已经是开着的了";
    private final String ALREADY_CLOSE_DESC = "已经是关着的了";
    private final String CANT_CLOSE_DOOR_LOCK_DESC = "门锁只能打开不能关闭";
    private final String OFFLINE_DESC = "设备已经离线";
    private final String GATEWAY_OFFLINE_DESC = "设备的网关离线";
    private final String CANT_CLOSE_FOR_SECURITY_DESC = "安全起见，这类设备不能关闭";
    private final String YK_OFFLINE_DESC = "设备的遥控中心离线";
    private final String ALREADY_CLOSE_VOICE_DESC = "已经关闭声音了";
    private final String ALREADY_OPEN_VOICE_DESC = "已经打开声音了";
    private final String GW_VERSION_LOW_DESC = "网关版本过低";
    private final String CANT_OPERATE_KEY_4_DESC = "不能开关随意贴";
    private int code;
    /**
     * Stays null when the constructor gets a code that has no case, such as 13 or -2.
     */
    private String description;

    public OperateResult(int code) {
        this.code = code;
        switch (code) {
            case SUCCESS:
                this.description = SUCCESS_DESC;
                break;
            case EXCEPTION:
                this.description = EXCEPTION_DESC;
                break;
            case MQTT_EXCEPTION:
                this.description = MQTT_EXCEPTION_DESC;
                break;
            case ALREADY_OPEN:
                this.description  = ALREADY_OPEN_DESC;
                break;
            case ALREADY_CLOSE:
                this.description = ALREADY_CLOSE_DESC;
                break;
            case CANT_CLOSE_DOOR_LOCK:
                this.description = CANT_CLOSE_DOOR_LOCK_DESC;
                break;
            case OFFLINE:
                this.description = OFFLINE_DESC;
                break;
            case GATEWAY_OFFLINE:
                this.description = GATEWAY_OFFLINE_DESC;
                break;
            case CANT_CLOSE_FOR_SECURITY:
                this.description = CANT_CLOSE_FOR_SECURITY_DESC;
                break;
            case YK_OFFLINE:
                this.description = YK_OFFLINE_DESC;
                break;
            // Cases 10 and 9 appear in reverse order here; a switch matches by value, so their
            // order does not change the result.
            case ALREADY_OPEN_VOICE:
                this.description = ALREADY_OPEN_VOICE_DESC;
                break;
            case ALREADY_CLOSE_VOICE:
                this.description = ALREADY_CLOSE_VOICE_DESC;
                break;
            case GW_VERSION_LOW:
                this.description = GW_VERSION_LOW_DESC;
                break;
            case CANT_OPERATE_KEY_4:
                this.description = CANT_OPERATE_KEY_4_DESC;
                break;
            // Unknown codes set nothing, so getCode still returns the given code while
            // getDescription returns null.
            default:
                break;
        }
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
