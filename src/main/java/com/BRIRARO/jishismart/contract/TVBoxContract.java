package com.BRIRARO.jishismart.contract;

/**
 * 项目名:      TVBoxContract
 * <p/>
 * 包名:      com.BRIRARO.jishismart.contract
 */
public interface TVBoxContract {
    /**
     * Same online and offline pair as ProjectorContract and TVContract.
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
     * Same method set as the projector and TV presenters, but it is a distinct type.
     */
    interface Presenter{

        /**
         * 发送红外数据
         * @param cmd
         */
        void    sendCMD(String cmd);

        /**
         * 发送空调指令
         * @param cmd
         */
        void    sendAirCMD(String cmd);

        /**
         * 刷新在线数据
         */
        void    refreshYKOnline();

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
