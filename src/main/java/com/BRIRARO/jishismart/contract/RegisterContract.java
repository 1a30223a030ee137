package com.BRIRARO.jishismart.contract;

/**
 * 项目名:      注册页面的契约类
 * <p>
 * 类名:      RegisterContract
 * <p/>
 * 包名:      com.BRIRARO.jishismart.contract
 * <p/>
 * 路径:      ~.contract.RegisterContract
 * <p/>
 * 描述:     契约类
 */
public interface RegisterContract {

    /**
     * View 层接口
     */
    interface View {
        /**
         * 获取手机号
         *
         * @return tel
         */
        String getTel();

        /**
         * 获取密码
         *
         * @return pass
         */

        String getPassword();

        /**
         * 获取确认密码
         *
         * @return pass
         */
        String getConfirmPassword();

        /**
         * 获取验证码
         *
         * @return 验证码
         */
        String getValidationCode();


        /**
         * 设置手机号错误提示
         */

        void setTelError(String telError);

        /**
         * 设置密码错误提示
         *
         * @param password 错误提示
         */
        void setPasswordError(String password);

        /**
         * 设置确认密码错误提示
         *
         * @param password
         */
        void setConfirmPassError(String password);


        /**
         * 设置验证码错误提示
         *
         * @param valiidationCode
         */
        void setValidationCodeError(String valiidationCode);


        /**
         * 设置验证码等待时间
         */
        void setValidateTime(int time);

        /**
         * 禁用验证码
         */
        void disableValidation();

        /**
         * 启用验证码
         */
        void enableValidation();


    }

    /**
     * Presenter 层接口
     */
    interface Presenter {

        /**
         * 提交验证码
         */
        void submitValidationCode();

        /**
         * 发送验证码
         */
        void sendValidationCode();

    }
}
