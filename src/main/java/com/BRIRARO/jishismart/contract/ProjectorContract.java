package com.BRIRARO.jishismart.contract;

/**
 * 项目名:      ProjectorController
 * <p/>
 * 包名:      com.BRIRARO.jishismart.contract
 */
public interface ProjectorContract {
    /**
     * Same online and offline pair as the other remote-control views.
     */
    interface View{
        /**
         *     设置在线
         */
        void     setOnline();
        /**
         *     设置离线状态
         */
        void     setOffline();
    }

    /**
     * Same methods as the TV and TV box presenters. The interfaces are unrelated types, though, so
     * one cannot stand in for another.
     */
    interface Presenter{
        /**
         * 发送红外指令
         * @param cmd
         */
        void    sendCMD(String cmd);

        /**
         *刷新在线状态
         */
        void refreshYKOnline();

        /**
         *发送空调指令
         * @param cmd
         */
        void sendAirCMD(String cmd);

        /**
         * 注册EventBus
         */
        void registerEventBus();
        /**
         * Counterpart of registerEventBus.
         */
        void unregisterEventBus();
    }
}
