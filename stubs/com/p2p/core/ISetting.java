// Stand-in for the camera P2P SDK's settings listener (com.p2p.core): answers to status and settings requests.
package com.p2p.core;

/**
 * Handed to {@link P2PHandler#p2pInit}. Every request that names a camera first gets
 * {@link #vAck} with its command; only when that result is {@link #ACK_OK} does the camera's
 * answer (a vRet method) follow. All calls come on the main thread.
 */
public interface ISetting {

    /** Ack results. */
    int ACK_OK = 9997;
    int ACK_NET_ERROR = 9998;
    int ACK_PWD_ERROR = 9999;

    /** Commands named in {@link #vAck}. */
    int CMD_SET_DEVICE_PASSWORD = 1;
    int CMD_GET_DEFENCE = 2;
    int CMD_SET_DEFENCE = 3;
    int CMD_GET_NPC_SETTINGS = 4;
    int CMD_GET_BIND_ALARM_ID = 5;
    int CMD_SET_BIND_ALARM_ID = 6;
    int CMD_SET_BUZZER = 7;
    int CMD_SET_MOTION = 8;
    int CMD_SET_MOTION_SENS = 9;
    int CMD_GET_ALARM_IMAGE = 10;
    int CMD_SET_IMAGE_REVERSE = 11;
    int CMD_CHECK_DEVICE_UPDATE = 12;
    int CMD_DO_DEVICE_UPDATE = 13;
    int CMD_CANCEL_DEVICE_UPDATE = 14;
    int CMD_GET_DEVICE_TIME = 15;
    int CMD_SET_DEVICE_TIME = 16;
    int CMD_GET_LAMP = 17;
    int CMD_SET_LAMP = 18;
    int CMD_GET_RECORD_FILES = 19;
    int CMD_GET_SD_CARD = 20;
    int CMD_SET_REMOTE_RECORD = 21;
    int CMD_SD_FORMAT = 22;

    void vAck(int command, String deviceId, int result);

    /**
     * One camera of a getFriendStatus request: 1 online, 0 offline or unknown.
     */
    void vRetFriendStatus(String deviceId, int status);

    /**
     * The whole getFriendStatus request, after its vRetFriendStatus calls; the arrays are parallel.
     */
    void vRetFriendStatusDone(String[] deviceIds, int[] status);

    /** 0 = the new password is set. */
    void vRetSetDevicePassword(String deviceId, int result);

    /** state 0 disarmed, 1 armed. */
    void vRetGetDefence(String deviceId, int state);

    /** 0 = done. */
    void vRetSetDefence(String deviceId, int result);

    /** Part of the settings answer: 0 off, 1 on, 0xff the camera has no motion detection. */
    void vRetGetMotion(String deviceId, int state);

    /** Part of the settings answer: 1 (most sensitive) to 5. */
    void vRetGetMotionSens(String deviceId, int value);

    /** Part of the settings answer, and again after setBuzzer: 0 off, 1 to 3 minutes. */
    void vRetGetBuzzer(String deviceId, int state);

    /** Part of the settings answer: 0 not recording, 1 recording to the SD card. */
    void vRetGetRemoteRecord(String deviceId, int state);

    /** 0 = done. */
    void vRetSetMotion(String deviceId, int result);

    /** 0 = done. */
    void vRetSetMotionSens(String deviceId, int result);

    /** 0 = done. */
    void vRetSetRemoteRecord(String deviceId, int result);

    /** result 1 = read; userIds are the accounts the camera sends alarms to, at most maxCount. */
    void vRetGetBindAlarmId(String deviceId, int result, String[] userIds, int maxCount);

    /** 0 = the alarm ids were stored (setBindAlarmId or DeleteDeviceAlarmId). */
    void vRetSetBindAlarmId(String deviceId, int result);

    /** -1 the camera has no lamp, 0 off, 1 on; also the answer to vsetLampStatus. */
    void vRetGetLampStatus(String deviceId, int state);

    /** The camera's clock as "yyyy-MM-dd HH:mm". */
    void vRetGetDeviceTime(String deviceId, String time);

    /** 0 = set, 1 = the time text could not be read. */
    void vRetSetDeviceTime(String deviceId, int result);

    /** 1 an update exists, 54 already the latest, 58 an update is running. */
    void vRetCheckDeviceUpdate(String deviceId, int result, String curVersion, String upgVersion);

    /** 1 with the percentage in value while downloading, 65 when done, 54 nothing to update. */
    void vRetDoDeviceUpdate(String deviceId, int result, int value);

    /** 0 cancelled, -1 no update was running. */
    void vRetCancelDeviceUpdate(String deviceId, int result);

    /** state 1 with the sizes in MB when a card is in, 0 when none. */
    void vRetGetSdCard(String deviceId, int state, int total, int remain);

    /** 80 formatted, 82 no card. */
    void vRetSdFormat(String deviceId, int result);

    /** option 0 with the file names (newest first), 82 when there is no SD card. */
    void vRetGetRecordFiles(String deviceId, byte option, String[] names);

    /** 0 = the picture was written to fileName. */
    void vRetGetAllarmImage(String deviceId, String fileName, int result);
}
