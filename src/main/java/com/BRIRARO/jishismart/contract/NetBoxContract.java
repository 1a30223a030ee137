package com.BRIRARO.jishismart.contract;

/**
 * 项目名:      NetBoxController
 * <p/>
 * 包名:      com.BRIRARO.jishismart.contract
 */
public interface NetBoxContract {

    interface View{
        /**
         * public is redundant here, since interface members are always public.
         */
        public void     setOnline();
        public void     setOffline();
    }

    interface Presenter{
        /**
         * 根据TAG发送红外指令
         * @param tag
         */
        void sendCMD(String tag);

        /**
         * 发送空调的指令
         * @param tag  空调的请求SendTag
         */
        void sendAirCMD(String tag);

        /**
         * 刷新遥控器在线状态
         */
        void refreshYKOnline();
    }
}
