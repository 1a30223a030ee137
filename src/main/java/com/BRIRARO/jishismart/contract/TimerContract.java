/*
 * Pairs a timer list view that only toggles its empty state with a presenter that loads timers,
 * adds device or scene timers and registers with EventBus.
 */
package com.BRIRARO.jishismart.contract;

/**
 * 项目名:      定时任务的契约类
 * <p/>
 * SetTimingActivity          包名:      com.BRIRARO.jishismart.contract
 */
public  interface TimerContract {
    interface View{
        void    hideEmpty();
        void    showEmpty();

    }
    interface Presenter{
        void    initTimer();

        void    addDeviceTimer();

        void    addSceneTimer();

        void    notifyEmpty();
        void registerEventBus();
        void unregisterEventBus();
    }
}
