/*
 * Holds the intent action strings, plus a few shared static values, used for broadcasts between
 * parts of the app. Most actions are MAIN_TAG joined to a suffix, but some are bare strings and
 * the P2P actions use a different prefix. Senders and receivers should refer to these constants
 * rather than retyping literals, because several values do not match their constant names. The
 * non-final statics act as process-wide mutable state that any class can read or overwrite.
 */
package com.BRIRARO.jishismart.util.Manager;

public class BroadcastManager {

    /**
     * Joined to action names with no separator, so ADD_ROOM_SUCCESS is
     * "com.BRIRARO.jishismartADD_ROOM_SUCCESS". Senders and receivers must use the exact same string.
     */
    private final static String MAIN_TAG = "com.BRIRARO.jishismart";

    public final static String ADD_ROOM_SUCCESS = MAIN_TAG + "ADD_ROOM_SUCCESS";
    public final static String REMOVE_ROOM_SUCCESS = MAIN_TAG + "REMOVE_ROOM_SUCCESS";
    public final static String EDIT_ROOM_NAME_SUCCESS = MAIN_TAG + "EDIT_ROOM_NAME_SUCCESS";
    public final static String UPLOAD_IMG_SUCCESS = MAIN_TAG + "UPLOAD_IMG_SUCCESS";
    public final static String ADD_DEV_COMPLETE = MAIN_TAG + "ADD_DEV_COMPLETE";
    public final static String CHANGE_ALIVE_MODE = MAIN_TAG + "CHANGE_ALIVE_MODE";
    public final static String NO_INTERNET = MAIN_TAG + "NO_INTERNET";
    /**
     * The value's suffix is UPDATE_DEV rather than the constant's name, so any receiver that uses
     * a literal must use that exact string.
     */
    public final static String UPFATE_DEV_STATUS = MAIN_TAG + "UPDATE_DEV";
    /**
     * These three P2P actions and PLAY_BACK do not carry MAIN_TAG, and because they are not final
     * they can be reassigned at runtime.
     */
    public static String P2P_ACCEPT = "com.yoosee.P2P_ACCEPT";
    public static String P2P_REJECT = "com.yoosee.P2P_REJECT";
    public static String P2P_READY = "com.yoosee.P2P_READY";
    public static String PLAY_BACK = "play_back";
    public static String CAMEARA_VB = MAIN_TAG + "CAMEAR_VB";
    public static String FinishMonitor = MAIN_TAG + "finish_monitor";
    public static String KillMonitor = MAIN_TAG + "kill_monitor";
    /**
     * These four are plain mutable statics shared across the process, with nothing here
     * synchronizing them; readers see the starting values -1, 0, -1 and false until some other
     * code assigns new ones.
     */
    public static int Reject_Reson = -1;
    public static int Monitor_Counter = 0;
    public static int SD_Status = -1;//SD卡状态值
    public static boolean monitorVisible = false;

    /**
     * Unprefixed, so its value is just the bare string DEV_STATUS.
     */
    public final static String DEV_STATUS = "DEV_STATUS";

    public final static String ADD_CAMERA_COMPLETE = MAIN_TAG + "ADD_CAMERA_COMPLETE";

    public final static String EDIT_NICK_COMPLETE = MAIN_TAG + "EDIT_NICK_COMPLETE";

    public final static String EDIT_HEAD_COMPLETE = MAIN_TAG + "EDIT_HEAD_COMPLETE";

    public final static String ADD_IR_COMPLETE = MAIN_TAG + "ADD_IR_COMPLETE";

    //获取
    public final static String GET_DEV_COMPLETE = MAIN_TAG + "GET_DEV_COMPLETE";

    public final static String GET_DEV_STATUS_COMPLETE = MAIN_TAG + "GET_DEV_STATUS_COMPLETE";
    public final static String GET_CAMERA_IMAGE_COMPLETE = MAIN_TAG + "GET_CAMERA_IMAGE_COMPLETE";
    public final static String GET_CAMERA_BUZZER_COMPLETE = MAIN_TAG + "GET_CAMERA_BUZZER_COMPLETE";
    public final static String GET_CAMERA_LAMP_COMPLETE = MAIN_TAG + "GET_CAMERA_LAMP_COMPLETE";
    public final static String GET_CAMERA_DEFENCE_COMPLETE = MAIN_TAG + "GET_CAMERA_DEFENCE_COMPLETE";
    public final static String GET_CAMERA_COMPLETE = MAIN_TAG + "GET_CAMERA_COMPLETE";
    /**
     * Has the same string value as GET_DEV_STATUS_COMPLETE, so a receiver registered for either
     * action also receives broadcasts sent with the other.
     */
    public final static String GET_CAMERA_STATUS_COMPLETE = MAIN_TAG + "GET_DEV_STATUS_COMPLETE";
    public final static String GET_TIMER_COMPLETE = MAIN_TAG + "GET_TIMER_COMPLETE";
    public final static String GET_LINKAGE_COMPLETE = MAIN_TAG + "GET_LINKAGE_COMPLETE";
    /**
     * The value's suffix is GET_YK_COMPLETE, which matches the YK naming of REFRESH_YK rather than
     * this constant's name.
     */
    public final static String GET_IR_COMPLETE = MAIN_TAG + "GET_YK_COMPLETE";
    public final static String GET_FAMILY_COMPLETE = MAIN_TAG + "GET_FAMILY_COMPLETE";
    public final static String GET_ROOM_PIC_COMPLETE = MAIN_TAG + "GET_ROOM_PIC_COMPLETE";
    public final static String GET_HEAD_COMPLETE = MAIN_TAG + "GET_HEAD_COMPLETE";
    public final static String GET_MOTION_COMPLETE = MAIN_TAG + "GET_MOTION_COMPLETE";
    public final static String SET_ALARM_ID_COMPLETE = MAIN_TAG + "SET_ALARM_ID_COMPLETE";
    public final static String GET_ALARM_ID_COMPLETE = MAIN_TAG + "GET_ALARM_ID_COMPLETE";
    /**
     * GET_MOTION_SENS and GET_MOTION are separate actions from their _COMPLETE counterparts, so a
     * receiver for one does not see the other.
     */
    public final static String GET_MOTION_SENS = MAIN_TAG + "GET_MOTION_SENS";
    public final static String GET_MOTION_SENS_COMPLETE = MAIN_TAG + "GET_MOTION_SENS_COMPLETE";
    public final static String SET_CAMERA_PASSWORD_COMPLETE = MAIN_TAG + "SET_CAMERA_PASSWORD_COMPLETE";
    public final static String ACK_SET_CAMERA_PASSWORD_COMPLETE = MAIN_TAG + "ACK_SET_CAMERA_PASSWORD_COMPLETE";
    public final static String SET_CAMERA_DEFENCE_COMPLETE = MAIN_TAG + "SET_CAMERA_DEFENCE_COMPLETE";
    public final static String GET_MOTION = MAIN_TAG + "GET_MOTION";

    public final static String REFRESH_FAMILY = MAIN_TAG + "REFRESH_FAMILY";

    public final static String REFRESH_GATEWAY = MAIN_TAG + "REFRESH_GATEWAY";

    public final static String REFRESH_YK = MAIN_TAG + "REFRESH_YK";

    public final static String REFRESH_YK_LEARN = MAIN_TAG + "REFRESH_YK_LEARN";

    public final static String REFRESH_CAMERA = MAIN_TAG + "REFRESH_CAMERA";

    public final static String REFRESH_ROOMS = MAIN_TAG + "REFRESH_ROOMS";

    public final static String REFRESH_ALERT = MAIN_TAG + "REFRESH_ALERT";

    public final static String REFRESH_SCENCE = MAIN_TAG + "REFRESH_SCENCE";

    public final static String REFRESH_MESSAGE = MAIN_TAG + "REFRESH_MESSAGE";

    /**
     * FROM_CAPTURE and FROM_GALLERY are unprefixed strings, so their values equal their names.
     */
    public final static String FROM_CAPTURE = "FROM_CAPTURE";

    public final static String FROM_GALLERY = "FROM_GALLERY";

}
