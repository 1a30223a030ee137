/*
 * Pairs a view with only empty-state toggles and a presenter that loads devices, picks one by
 * string device_id and resets the list.
 */
package com.BRIRARO.jishismart.contract;

/**
 * 项目名:      定时任务的设备选择的契约类。
 * <p/>
 * SelectDevToTimerActivity          包名:      com.BRIRARO.jishismart.contract
 */
public  interface TimerDevContract {
    interface View{
        void hideEmpty();
        void showEmpty();
    }

    interface Presenter{
        void initDevices();
        void notifyEmpty();
        void selectDev(String device_id);
        void resetList();
    }
}
