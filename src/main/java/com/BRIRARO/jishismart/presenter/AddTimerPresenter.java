/*
 * Reads the launching intent to decide whether a timer targets a scene (the "name" extra) or a
 * single device ("mac", "lightIndex" and "value" extras), titles the view, and on addTimer sends
 * the timer requests through MqttManager before closing the screen. getIntent must run before
 * addTimer, because it fills sceneName, deviceModel and value, which addTimer branches on. Scene
 * timers are sent once for each BaseSceneModel entry of every scene whose name matches. Device
 * timers are sent only when the device's gateway is online.
 */
package com.BRIRARO.jishismart.presenter;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.AddTimerContract;
import com.BRIRARO.jishismart.model.BaseSceneModel;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.MqttOperation;
import com.BRIRARO.jishismart.model.SceneModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.view.Activity.AddTimerActivity;

import java.util.List;

/**
 * 添加定时任务
 */

public class AddTimerPresenter extends BasePresenter implements AddTimerContract.Presenter{
    /**
     * Set by getIntent; when it is non-null, addTimer takes the scene path and ignores the device
     * fields.
     */
    private String sceneName;
    /**
     * Null when no device matches the mac and lightIndex; addTimer then sends nothing and only
     * closes the screen.
     */
    private DeviceModel deviceModel;
    /**
     * Defaults to 1 when the extra is absent; 1 titles the timer as turning on, and any other
     * value as turning off.
     */
    private int value;




    @Override
    public AddTimerActivity getView() {
        return (AddTimerActivity) super.getView();
    }

    @Override
    public void getIntent() {
        sceneName = getView().getIntent().getStringExtra("name");
        if (sceneName != null) {
            SceneModel scene = FamilyManager.getFamilyManager().getCurrentFamily().getScene(sceneName);
            if (scene != null) {
                getView().setTimerTitle("定时:" + scene.name);
            }
        } else {
            String mac = getView().getIntent().getStringExtra("mac");
            // Defaults to index 0 when the intent carries no lightIndex.
            int lightIndex = getView().getIntent().getIntExtra("lightIndex", 0);
            value = getView().getIntent().getIntExtra("value", 1);
            deviceModel = FamilyManager.getFamilyManager().getCurrentFamily().getDevice(mac, lightIndex);
            if (deviceModel != null) {
                // For example, value 1 and device name "Lamp" give the title "定时开启Lamp".
                getView().setTimerTitle("定时" + (value == 1 ? "开启" : "关闭") + deviceModel.name);
            }
        }
    }


    @Override
    public void addTimer(String time, String date) {
        if (sceneName != null) {
            // Goes through every scene without stopping at the first match, so scenes sharing the
            // name all get timers.
            for (int i = 0; i < FamilyManager.getFamilyManager().getCurrentFamily().scenes.size(); i++) {
                SceneModel sceneModel = FamilyManager.getFamilyManager().getCurrentFamily().scenes.get(i);
                if (sceneName.equals(sceneModel.getName())) {
                    List<BaseSceneModel> lists = sceneModel.listBase;
                    for (BaseSceneModel baseSceneModel : lists) {
                        // One timer request goes out per base scene entry, keyed by that entry's
                        // uuid and id.
                        MqttManager.getMqttManager().addTimer(baseSceneModel.uuid, baseSceneModel.id, time, date);
                    }
                }
            }
        } else {
            if (deviceModel != null) {
                // An online value of 0 means the gateway is offline, so only a toast is shown and
                // no timer is sent.
                if (deviceModel.gateway.online != 0) {
                    MqttOperation sendOperation = MqttManager.getMqttManager().getMqttOperation(deviceModel);
                    // Replaces the operation's value with the on/off value taken from the intent,
                    // so the timer applies that state.
                    sendOperation.value = value;
                    MqttManager.getMqttManager().addTimer(deviceModel.gateway.uuid, deviceModel.mac, deviceModel.type, sendOperation, time, date);
                } else {
                    getView().showToast(R.string.gateway_offline);
                }

            }
        }
        // Runs on every path, including the offline gateway and a missing device.
        getView().finish();
    }
}
