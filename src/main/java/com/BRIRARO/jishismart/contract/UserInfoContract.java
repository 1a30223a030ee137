package com.BRIRARO.jishismart.contract;

/**
 * 项目名:      用户中心的契约类
 * <p/>
 * 包名:      com.BRIRARO.jishismart.contract
 * <p/>
 * 路径:      ~.contract.UserInfoContract
 */
public interface UserInfoContract {

    /**
     * Named view in lower case, so implementers must write UserInfoContract.view, not
     * UserInfoContract.View.
     */
    interface view{

        /**
         *  设置用户头像
         * @param headByte
         */
        void setUserHead(byte[] headByte);
    }

    interface Presenter{
        /**
         * 修改头像
         */
        void modifyImg();

        /**
         * 修改昵称
         */
        void modifyNickNmae();

        /**
         * 修改性别
         */
        void modifySex();

        /**
         * 修改邮箱
         */
        void modifyEmail();
    }
}
