package com.BRIRARO.jishismart.contract;

import com.BRIRARO.jishismart.adapter.ListAdapter;

/**
 * 项目名:      SecurityController
 * <p/>
 * 包名:      com.BRIRARO.jishismart.contract
 */
public  interface SecurityContract {
    interface View{
        /**
         * ListAdapter here is com.BRIRARO.jishismart.adapter.ListAdapter, not the Android widget type.
         * Importing both under the same simple name would clash.
         */
        void setAdapter(ListAdapter adapter);
        void showEmpty();
        void hideEmpty();

        void setSecurityPercent(int i, int j);
    }

    interface Presenter{
        /**
         *  打开所有的安防
         */
        void openAllSecurity();
        /**
         *  关闭所有的安防
         */
        void closeAllSecurity();
        /**
         *  注册广播
         */
        void registerBroadcast();
        /**
         * Counterpart of registerBroadcast.
         */
        void unregisterBroadcast();
        /**
         *  初始化列表
         */
        void initListView();
        /**
         *  初始化OnGetDevicestatus的监听
         */
        void initOnGetDevStatusListener();
        /**
         *开关震动器
         */
        void vibratePositive();
        /**
         * Paired with vibratePositive.
         */
        void vibrateNegative();
        void clearListener();
    }
}
