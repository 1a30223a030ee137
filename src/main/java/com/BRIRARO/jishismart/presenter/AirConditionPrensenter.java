/*
 * Presenter for the air conditioner remote screen; every command sent through YKOperator is gated
 * on a cached online flag for the remote center identified by the view's id. refreshYKOnline
 * registers a listener with MqttManager, so each device-state update rechecks the status through
 * getStatu. getStatu looks the center up in YKManager and switches the view between online and
 * offline. Until one of these runs, online is false and every command only shows the offline
 * toast.
 */
package com.BRIRARO.jishismart.presenter;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.contract.AirConditionContract;
import com.BRIRARO.jishismart.model.YKCenterModel;
import com.BRIRARO.jishismart.model.manager.YKManager;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.YKCenter.IDeviceControllerListener;
import com.BRIRARO.jishismart.util.YKOperator;
import com.BRIRARO.jishismart.view.Activity.AirConditionActivity;

/**
 * 空调控制界面
 */

public class AirConditionPrensenter extends BasePresenter implements AirConditionContract.Presenter {
    /**
     * Starts false and changes only in getStatu.
     */
    private boolean online;//遥控中心是否在线

    @Override
    public AirConditionActivity getView() {
        return (AirConditionActivity) super.getView();
    }


    /**
     * 发送指令
     *
     * @param CMD
     */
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
            // Same gate as sendCMD, but goes through OperateAir with true as the final argument.
            YKOperator.getYkOperator().OperateAir(getView().id, getView().code, CMD,true);
        } else {
            getView().showToast("遥控中心离线");
        }

    }

    @Override
    public int sendOpenCMD(String CMD) {
        if (online) {
            boolean isSUCCESS = YKOperator.getYkOperator().OperateAir(getView().id, getView().code, CMD,true);
            return isSUCCESS ? 1 : 2;
        } else {
            getView().showToast("遥控中心离线");
            return 3;
        }
    }

    /**
     * 刷新遥控中心在离线状态
     */
    @Override
    public void refreshYKOnline() {
        // The listener ignores the reported model and rechecks the view's own id.
        MqttManager.getMqttManager().setOnDeviceControllerListener(new IDeviceControllerListener() {
            @Override
            public void updateDeviceState(YKCenterModel yk) {
                getStatu();
            }
        });
        getStatu();
    }

    public void getStatu() {
        // Leaves online unchanged when no view is attached.
        if (getView() == null) {
            return;
        }
        // A non-null result counts as online.
        YKCenterModel ykCenterModel = YKManager.getykManager().getDeviceOnline(getView().id);
        if (ykCenterModel != null) {
            online = true;
            getView().setOnline();
        } else {
            online = false;
            getView().setOffline();
        }
    }

}
