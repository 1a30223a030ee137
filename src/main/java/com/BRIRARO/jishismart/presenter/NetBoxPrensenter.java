/*
 * Sends remote commands for the NetBox screen's device only while YKManager reports that device
 * online. refreshYKOnline registers an MQTT device-state listener that re-checks status on every
 * update and also checks once immediately. getStatu stores the result in online and switches the
 * view between online and offline. The send methods read only that flag, so they show a toast
 * until a check finds the device.
 */
package com.BRIRARO.jishismart.presenter;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.contract.NetBoxContract;
import com.BRIRARO.jishismart.model.YKCenterModel;
import com.BRIRARO.jishismart.model.manager.YKManager;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.YKCenter.IDeviceControllerListener;
import com.BRIRARO.jishismart.util.YKOperator;
import com.BRIRARO.jishismart.view.Activity.NetBoxActivity;

public class NetBoxPrensenter extends BasePresenter implements NetBoxContract.Presenter {

    /**
     * Stays false until getStatu first finds the device; it is written only by getStatu.
     */
    private boolean online;

    @Override
    public NetBoxActivity getView() {
        return (NetBoxActivity) super.getView();
    }


    @Override
    public void sendCMD(String CMD) {
        if (online) {
            YKOperator.getYkOperator().OperateYK(getView().id, getView().code, CMD);
        } else {
            getView().showToast("遥控中心离线");
        }
    }

    @Override
    public void sendAirCMD(String CMD) {
        if (online) {
            YKOperator.getYkOperator().OperateAir(getView().id, getView().code, CMD, true);
        } else {
            getView().showToast("遥控中心离线");
        }
    }

    @Override
    public void refreshYKOnline() {
        // The model passed with each update is ignored; status is re-read from YKManager using the
        // view's id.
        MqttManager.getMqttManager().setOnDeviceControllerListener(new IDeviceControllerListener() {
            @Override
            public void updateDeviceState(YKCenterModel ykCenterModel) {
                getStatu();
            }
        });
        getStatu();
    }

    public void getStatu() {
        if (getView() != null) {
            if (YKManager.getykManager().getDeviceOnline(getView().id) != null) {
                online = true;
                getView().setOnline();
            } else {
                online = false;
                getView().setOffline();
            }

        }
    }

}
