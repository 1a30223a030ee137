/*
 * Each SDK callback becomes one of two kinds of message: post wraps key and value pairs in an
 * EventMessage on the default EventBus, and broadcast sends an Intent with one int extra through
 * the application object; callbacks with several or non-int values build their Intent inline.
 * checkStatus is the only instance state and picks which status message is posted, and it is read
 * when replies arrive. Several callbacks parse deviceId with Integer.parseInt, which throws
 * NumberFormatException for a non-numeric id.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.Intent;

import com.BRIRARO.jishismart.MyApp;
import com.BRIRARO.jishismart.model.CameraModel;
import com.BRIRARO.jishismart.model.manager.CameraManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.BroadcastManager;
import com.p2p.core.ISetting;

import org.greenrobot.eventbus.EventBus;

/**
 * Settings callbacks of the camera SDK, handed to P2PHandler.p2pInit. Answers the presenters wait
 * for become EventBus messages; those of the camera settings, record and playback screens become
 * broadcasts named "com.BRIRARO.jishismart." + the answer.
 */
public class SettingListener implements ISetting {

    /**
     * Prefix of every broadcast action here except GET_CAMERA_IMAGE_COMPLETE, which is sent under
     * BroadcastManager's own constant.
     */
    private static final String ACTION = "com.BRIRARO.jishismart.";

    /**
     * true: online status replies are posted as one GET_DEV_STATUS_COMPLETE per request (the
     * family's cameras). false: as DEV_STATUS, once per camera and once for the request, which is
     * how a single-camera check (monitor, add camera) is answered.
     */
    private boolean checkStatus = true;

    /**
     * The flag is read when each reply arrives, not when the request is sent, so set it before the
     * request goes out and leave it until its replies are in; changing it earlier reroutes replies
     * still pending.
     */
    public void setCheckStatus(boolean checkStatus) {
        this.checkStatus = checkStatus;
    }

    /**
     * keyValues alternates keys and values, and each key must be a String or the cast throws;
     * post(X, "status", 1, "cameraIds", ids) puts status=1 and cameraIds=ids. An odd count makes
     * keyValues[i + 1] run past the end, and with no pairs only the action is posted.
     */
    private void post(String action, Object... keyValues) {
        EventMessage eventMessage = new EventMessage(action);
        for (int i = 0; i < keyValues.length; i += 2) {
            eventMessage.put((String) keyValues[i], keyValues[i + 1]);
        }
        EventBus.getDefault().post(eventMessage);
    }

    /**
     * Sends the action ACTION + name with a single int extra, through the application object's
     * context.
     */
    private void broadcast(String name, String key, int value) {
        Intent intent = new Intent(ACTION + name);
        intent.putExtra(key, value);
        MyApp.app.sendBroadcast(intent);
    }

    /**
     * Only the password acknowledgement is posted to EventBus; nine other commands become
     * broadcasts whose names start with ACK_, and any other command is dropped. deviceId is not
     * forwarded.
     */
    @Override
    public void vAck(int command, String deviceId, int result) {
        switch (command) {
            case CMD_SET_DEVICE_PASSWORD:
                post(BroadcastManager.ACK_SET_CAMERA_PASSWORD_COMPLETE, "result", result);
                break;
            case CMD_GET_DEVICE_TIME:
                broadcast("ACK_RET_GET_TIME", "result", result);
                break;
            case CMD_SET_DEVICE_TIME:
                broadcast("ACK_RET_SET_TIME", "result", result);
                break;
            case CMD_CHECK_DEVICE_UPDATE:
                broadcast("ACK_RET_CHECK_DEVICE_UPDATE", "result", result);
                break;
            case CMD_DO_DEVICE_UPDATE:
                broadcast("ACK_RET_DO_DEVICE_UPDATE", "result", result);
                break;
            case CMD_CANCEL_DEVICE_UPDATE:
                broadcast("ACK_RET_CANCEL_DEVICE_UPDATE", "result", result);
                break;
            // The SD capacity and format acks are named ACK_GET_..., not ACK_RET_..., so receivers
            // must register for exactly these names.
            case CMD_GET_SD_CARD:
                broadcast("ACK_GET_SD_CARD_CAPACITY", "result", result);
                break;
            case CMD_SET_REMOTE_RECORD:
                broadcast("ACK_RET_SET_REMOTE_RECORD", "result", result);
                break;
            case CMD_SD_FORMAT:
                broadcast("ACK_GET_SD_CARD_FORMAT", "result", result);
                break;
            case CMD_GET_RECORD_FILES:
                broadcast("ACK_RET_GET_PLAYBACK_FILES", "result", result);
                break;
            default:
                break;
        }
    }

    @Override
    public void vRetFriendStatus(String deviceId, int status) {
        // Posts only in single-camera mode; in family mode each per-camera reply is ignored and
        // the done callback carries them all. cameraIds is still an array, here of one element, so
        // both messages are read the same way.
        if (!checkStatus) {
            post(BroadcastManager.DEV_STATUS, "status", status, "cameraIds", new String[]{deviceId});
        }
    }

    @Override
    public void vRetFriendStatusDone(String[] deviceIds, int[] status) {
        // Family mode forwards both arrays unchanged and whole.
        if (checkStatus) {
            post(BroadcastManager.GET_DEV_STATUS_COMPLETE, "status", status, "cameraIds", deviceIds);
        } else if (status.length > 0) {
            post(BroadcastManager.DEV_STATUS, "status", status[0], "cameraIds", deviceIds);
        }
    }

    @Override
    public void vRetSetDevicePassword(String deviceId, int result) {
        post(BroadcastManager.SET_CAMERA_PASSWORD_COMPLETE, "result", result);
    }

    /**
     * The camera's model takes the state before the security list is told to redraw.
     */
    @Override
    public void vRetGetDefence(String deviceId, int state) {
        CameraModel cameraModel = CameraManager.getCameraManager().getCamera(Integer.parseInt(deviceId));
        // An unknown camera is skipped, but the redraw message below is still posted.
        if (cameraModel != null) {
            cameraModel.value = state;
        }
        post(BroadcastManager.GET_CAMERA_DEFENCE_COMPLETE);
    }

    @Override
    public void vRetSetDefence(String deviceId, int result) {
        // deviceId goes out as the String it arrived as, while other callbacks here parse it to
        // int, so receivers read cameraId as a String.
        post(BroadcastManager.SET_CAMERA_DEFENCE_COMPLETE, "cameraId", deviceId);
    }

    @Override
    public void vRetGetMotion(String deviceId, int state) {
        post(BroadcastManager.GET_MOTION_COMPLETE, "status", state);
    }

    @Override
    public void vRetGetMotionSens(String deviceId, int value) {
        post(BroadcastManager.GET_MOTION_SENS_COMPLETE, "value", value);
    }

    @Override
    public void vRetGetBuzzer(String deviceId, int state) {
        post(BroadcastManager.GET_CAMERA_BUZZER_COMPLETE, "status", state);
    }

    @Override
    public void vRetGetRemoteRecord(String deviceId, int state) {
        broadcast("RET_GET_REMOTE_RECORD", "state", state);
    }

    /**
     * A changed motion setting makes the open dialog read the settings again.
     */
    @Override
    public void vRetSetMotion(String deviceId, int result) {
        post(BroadcastManager.GET_MOTION);
    }

    @Override
    public void vRetSetMotionSens(String deviceId, int result) {
        // As with vRetSetMotion, the result is not forwarded; the sensitivity is read again
        // whether or not the set succeeded.
        post(BroadcastManager.GET_MOTION_SENS);
    }

    @Override
    public void vRetSetRemoteRecord(String deviceId, int result) {
        // The set result goes out under the key state, the same key RET_GET_REMOTE_RECORD uses for
        // the current state.
        broadcast("RET_SET_REMOTE_RECORD", "state", result);
    }

    @Override
    public void vRetGetBindAlarmId(String deviceId, int result, String[] userIds, int maxCount) {
        post(BroadcastManager.GET_ALARM_ID_COMPLETE, "id", Integer.parseInt(deviceId), "result", result,
                "userIds", userIds, "maxCount", maxCount);
    }

    @Override
    public void vRetSetBindAlarmId(String deviceId, int result) {
        post(BroadcastManager.SET_ALARM_ID_COMPLETE, "result", result);
    }

    @Override
    public void vRetGetLampStatus(String deviceId, int state) {
        // Under this message, result holds the lamp state, not a success code.
        post(BroadcastManager.GET_CAMERA_LAMP_COMPLETE, "deviceId", Integer.parseInt(deviceId), "result", state);
    }

    @Override
    public void vRetGetDeviceTime(String deviceId, String time) {
        // The time is a String, so the Intent is built here; broadcast only carries one int.
        Intent intent = new Intent(ACTION + "RET_GET_TIME");
        intent.putExtra("time", time);
        MyApp.app.sendBroadcast(intent);
    }

    @Override
    public void vRetSetDeviceTime(String deviceId, int result) {
        broadcast("RET_SET_TIME", "result", result);
    }

    @Override
    public void vRetCheckDeviceUpdate(String deviceId, int result, String curVersion, String upgVersion) {
        Intent intent = new Intent(ACTION + "RET_CHECK_DEVICE_UPDATE");
        intent.putExtra("result", result);
        intent.putExtra("cur_version", curVersion);
        intent.putExtra("upg_version", upgVersion);
        MyApp.app.sendBroadcast(intent);
    }

    @Override
    public void vRetDoDeviceUpdate(String deviceId, int result, int value) {
        Intent intent = new Intent(ACTION + "RET_DO_DEVICE_UPDATE");
        intent.putExtra("result", result);
        intent.putExtra("value", value);
        MyApp.app.sendBroadcast(intent);
    }

    @Override
    public void vRetCancelDeviceUpdate(String deviceId, int result) {
        broadcast("RET_CANCEL_DEVICE_UPDATE", "result", result);
    }

    @Override
    public void vRetGetSdCard(String deviceId, int state, int total, int remain) {
        // The state is also kept in BroadcastManager.SD_Status, so code reading it later sees the
        // latest reply even when no receiver is registered.
        BroadcastManager.SD_Status = state;
        Intent intent = new Intent(ACTION + "RET_GET_SD_CARD_CAPACITY");
        intent.putExtra("state", state);
        intent.putExtra("total_capacity", total);
        intent.putExtra("remain_capacity", remain);
        MyApp.app.sendBroadcast(intent);
    }

    @Override
    public void vRetSdFormat(String deviceId, int result) {
        broadcast("RET_GET_SD_CARD_FORMAT", "result", result);
    }

    @Override
    public void vRetGetRecordFiles(String deviceId, byte option, String[] names) {
        Intent intent = new Intent(ACTION + "RET_GET_PLAYBACK_FILES");
        // option is a byte, so it travels as a byte extra and must be read back with getByteExtra.
        intent.putExtra("option1", option);
        intent.putExtra("recordList", names);
        MyApp.app.sendBroadcast(intent);
    }

    /**
     * Sent ordered: an open image screen takes it first and stops it; otherwise the main screen
     * opens one.
     */
    @Override
    public void vRetGetAllarmImage(String deviceId, String fileName, int result) {
        // Only result 0 is announced; any other result sends nothing, so no screen opens for it.
        if (result == 0) {
            Intent intent = new Intent(BroadcastManager.GET_CAMERA_IMAGE_COMPLETE);
            intent.putExtra("fileName", fileName);
            intent.putExtra("id", Integer.parseInt(deviceId));
            // A null permission means receivers of the action need no permission to take part in
            // the ordered delivery.
            MyApp.app.sendOrderedBroadcast(intent, null);
        }
    }
}
