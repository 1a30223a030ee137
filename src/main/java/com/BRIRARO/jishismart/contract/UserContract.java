/*
 * Pairs a profile view showing a nickname and a raw-byte head image with a presenter that opens
 * account screens, logs out and builds a card.
 */
package com.BRIRARO.jishismart.contract;

/**
 * 项目名:      UserFragment 的契约类
 * <p/>
 * UserFragment          包名:      com.BRIRARO.jishismart.contract
 */
public  interface UserContract {

    interface View{
        void setNick(String nickName);
        void setUserHead(byte[] head);
    }
    interface Presenter{
        void toUserinfoActivity();
        void toForgetPassActivity();
        void toEditPassActivity();
        void logout();
        /**
         * Unlike the view's setUserHead, this takes no bytes.
         */
        void setUserHead();


        /**
         *注册EventBus
         */
        void registerEventBus();
        void unregisterEventBus();
        /**
         * 生成二维码名片
         */
        void createMyCard();
    }
}
