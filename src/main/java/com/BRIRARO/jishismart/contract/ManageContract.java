package com.BRIRARO.jishismart.contract;

/**
 * 项目名:      消息管理契约类
 * <p/>
 * 包名:      com.BRIRARO.jishismart.contract
 */
public interface ManageContract {
    /**
     * Declares no methods, so an implementing view only needs to name this type.
     */
    interface View{

    }
    interface Presenter{
        /**
         * Raw Class, so any class literal is accepted.
         */
        void toActivity(Class clazz);
    }
}
