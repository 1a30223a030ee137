/*
 * Covers a password-reset form. The view hands over the username, the validation code and two
 * password fields, sets or clears an error on each, and moves to the next step. The presenter
 * sends a validation code and submits the reset.
 */
package com.BRIRARO.jishismart.contract;

public interface ForgetPassContract {

    interface View {
        String getUsername();

        String getValidationCode();

        String getNewPassword();

        String getConfirmNewPassword();

        void setTelError(String error);

        void clearTelError();

        void setValidationError(String error);

        void clearValidationCodeError();

        void setNewPassError(String error);

        void clearNewPassErorr();

        void setConfirmPassError(String error);

        void clearConfirmPassError();

        void nextStep();
    }

    interface Presenter {
        void sendValidationCode();

        void forgetPass();
    }
}
