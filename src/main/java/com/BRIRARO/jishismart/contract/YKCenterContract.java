/*
 * Declares a presenter that takes a Wi-Fi name, a password and an EspWifiAdminSimple helper for
 * networking, and accepts an Android Handler.
 */
package com.BRIRARO.jishismart.contract;

import android.os.Handler;

import com.espressif.iot.esptouch.demo_activity.EspWifiAdminSimple;

/**
 * 项目名:      遥控中心的契约类
 * <p/>
 * 包名:      com.BRIRARO.jishismart.contract
 */
public  interface YKCenterContract {
    interface View{

    }
    interface Presenter{
        void networking(String wifiAdmin, String password, EspWifiAdminSimple espWifiAdminSimple);
        void setHandler(Handler handler);
    }
}
