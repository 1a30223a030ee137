package com.BRIRARO.jishismart.contract;

/**
 * 项目名:      MatchController
 * <p/>         红外条码的契约类
 * 包名:      com.BRIRARO.jishismart.contract
 */
public interface MatchContract {

    /**
     * Declares no methods, so nothing here is called back on the view.
     */
    interface View{

    }

    interface Presenter{
        /**
         * 获取Remote
         *  @param deviceName 当前的设备类型
         * @param count  要获取的Remote的总数量
         */
        void getRemoteControl(String deviceName,int count);

        /**
         * 初始化各种View
         */
        void init();

        /**
         * 执行红外的匹配
         */
        void operate();
    }
}
