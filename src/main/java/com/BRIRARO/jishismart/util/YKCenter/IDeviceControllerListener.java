/*
 * Callback that hands the current screen the hub model whose online state changed.
 */
package com.BRIRARO.jishismart.util.YKCenter;

import com.BRIRARO.jishismart.model.YKCenterModel;

/**
 * 遥控中心上线/离线时通知当前界面
 */
public interface IDeviceControllerListener {
    void updateDeviceState(YKCenterModel ykCenterModel);
}
