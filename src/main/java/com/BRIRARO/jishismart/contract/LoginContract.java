/*
 * Covers a login form. The view gives the username and password, can prefill the username, and
 * shows or hides an error for each field. The presenter checks and performs login and handles the
 * register and forgot-password actions.
 */
package com.BRIRARO.jishismart.contract;

public interface LoginContract {

    interface View {
        void setUsername(String username);

        String getUsername();

        String getPassword();

        void showUsernameError(String error);

        void showPasswordError(String error);

        void hideUsernameError();

        void hidePasswordError();
    }

    interface Presenter {
        void showRegisterInfo();

        void checkLogin();

        void login();

        void forgetPass();

        void register();
    }
}
