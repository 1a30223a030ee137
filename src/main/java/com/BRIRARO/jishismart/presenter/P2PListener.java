package com.BRIRARO.jishismart.presenter;

import com.BRIRARO.jishismart.model.manager.CameraManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.BroadcastManager;
import com.p2p.core.IP2P;

import org.greenrobot.eventbus.EventBus;

/**
 * Call callbacks of the camera SDK, handed to P2PHandler.p2pInit. They become the EventBus messages
 * the monitor and playback screens listen for.
 */
public class P2PListener implements IP2P {

    @Override
    public void vAccept() {
        EventBus.getDefault().post(new EventMessage(BroadcastManager.P2P_ACCEPT));
    }

    @Override
    public void vReady() {
        EventBus.getDefault().post(new EventMessage(BroadcastManager.P2P_READY));
    }

    /**
     * Receivers read the reason from BroadcastManager.Reject_Reson, so it is set before posting.
     */
    @Override
    public void vReject(int reason) {
        BroadcastManager.Reject_Reson = reason;
        EventBus.getDefault().post(new EventMessage(BroadcastManager.P2P_REJECT));
    }

    /**
     * The monitor screen shows this count on its next refresh.
     */
    @Override
    public void vMonitorCount(int count) {
        BroadcastManager.Monitor_Counter = count;
    }

    @Override
    public void vPlayBackPos(int length, int currentPos) {
        EventMessage eventMessage = new EventMessage(BroadcastManager.PLAY_BACK);
        eventMessage.put("length", length);
        eventMessage.put("currentPos", currentPos);
        EventBus.getDefault().post(eventMessage);
    }

    /**
     * An alarm picture of one of the family's cameras is fetched into the alarm image folder,
     * named after the camera and the alarm time; SettingListener then announces it.
     */
    @Override
    public void vAllarming(String deviceId, int type, String image, long time) {
        int cameraId = Integer.parseInt(deviceId);
        if (image != null && CameraManager.getCameraManager().getCamera(cameraId) != null) {
            CameraManager.getCameraManager().getAlarmImage(cameraId, image, deviceId + "_" + time);
        }
    }
}
