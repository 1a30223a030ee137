package com.BRIRARO.jishismart.contract;

/**
 * 项目名:      TVController
 * <p/>
 * 包名:      com.BRIRARO.jishismart.contract
 */
public interface TVContract {
    interface View{
        /**
         *设置TV在线
         */
        void    setOnline();
        /**
         *设置TV离线
         */
        void    setOffline();

    }
    /**
     * Same method set as the projector and TV box presenters, but it is a distinct type.
     */
    interface Presenter{
        /**
         *  发送遥控器的指令
         * @param cmd
         */
        void    sendCMD(String cmd);
        /**
         *  发送空调指令
         * @param cmd
         */
        void    sendAirCMD(String cmd);
        /**
         *刷新遥控器在线状态
         */
        void refreshYKOnline();
        /**
         * 注册EventBus
         */
        void    registerEventBus();

        /**
         * Counterpart of registerEventBus.
         */
        void    unregisterEventBus();
    }
}
