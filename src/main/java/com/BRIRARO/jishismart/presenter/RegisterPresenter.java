/*
 * Runs phone registration in three server steps: request an SMS code, validate it, then register
 * the phone and password. sendValidationCode creates a session id from the phone plus a random
 * UUID, and ValidateTask reuses that session, so a code must be requested before submitting. A
 * successful SMS send starts a 60-second countdown on the handler that disables the resend
 * control. After validation the phone is remembered, so a failed register call can be retried
 * without another SMS check. On success the login screen opens with the phone prefilled.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.RegisterContract;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;
import com.BRIRARO.jishismart.view.Activity.RegisterActivity;

import java.util.UUID;

import org.json.JSONObject;

public class RegisterPresenter extends BasePresenter implements RegisterContract.Presenter {


    /**
     * Set anew on each sendValidationCode call and null before the first one; ValidateTask sends
     * whatever it holds at submit time.
     */
    private String session;
    /**
     * Phone that passed SMS validation; it is only ever set by ValidateTask.
     */
    private String validatedPhone;
    private final int TOTAL_TIME = 60;
    /**
     * Seconds left in the countdown; it is reset to TOTAL_TIME once it reaches zero.
     */
    private int currentTime = TOTAL_TIME;
    /**
     * Used only to post runnables, which run on the looper of the thread that created the
     * presenter.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public RegisterPresenter() {

    }

    public RegisterActivity getView() {
        return (RegisterActivity) super.getView();
    }

    @Override
    public void sendValidationCode() {
        // Only the length is checked: any 11-character input is accepted as a phone number.
        if (getView().getTel().length() == 11) {

            // For example, phone 13800000000 gives a session of "13800000000" followed by a UUID
            // string, which is unique per request.
            session = getView().getTel() + UUID.randomUUID().toString();

            new SendShortMessage(session, getView().getTel()).execute();
        } else {
            getView().setTelError(getView().getString(R.string.tel_number_incorrect));
        }


    }

    /**
     * Each tick decrements the counter, shows it and reposts itself one second later. Starting
     * from 60 the view shows 59 down to 0, and the next tick sees 0, re-enables validation and
     * resets to 60. The chain stops if the view is gone.
     */
    private void startTimeing() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    if (currentTime > 0) {
                        getView().disableValidation();
                        currentTime--;
                        getView().setValidateTime(currentTime);
                        mHandler.postDelayed(this, 1000);
                    } else {
                        getView().enableValidation();
                        currentTime = TOTAL_TIME;
                        getView().enableValidation();
                    }
                }
            }
        });
    }

    @Override
    public void submitValidationCode() {
        // If this phone already passed validation, for example when an earlier register call
        // failed, and the password checks pass, the SMS check is skipped and registration is
        // retried directly.
        if (validatedPhone != null && validatedPhone.equals(getView().getTel())
                && getView().getPassword().length() >= 6
                && getView().getConfirmPassword().equals(getView().getPassword())) {
            register();
        } else {
            // Checks run in order (phone length, password of at least 6 characters, confirmation,
            // non-empty code), and only the first failure is reported.
            if (getView().getTel().length() == 11) {
                if (getView().getPassword().length() >= 6) {
                    if (getView().getConfirmPassword().equals(getView().getPassword())) {
                        if (!"".equals(getView().getValidationCode())) {
                            // Validation uses the session from the last code request, so a code
                            // from an older request is checked against the newer session.
                            new ValidateTask(session, getView().getTel(), getView().getValidationCode()).execute();
                        } else {
                            getView().setValidationCodeError(getView().getString(R.string.validation_code_empty));
                        }

                    } else {
                        getView().setConfirmPassError(getView().getString(R.string.password_not_confirm));
                    }
                } else {
                    getView().setPasswordError(getView().getString(R.string.password_length_incorrect));
                }
            } else {
                getView().setTelError(getView().getString(R.string.tel_number_incorrect));
            }
        }
    }

    private void register() {
        // When the network is unavailable nothing happens and no message is shown.
        if (NetManager.getNetManager().isNetworkAvailable(getView())) {

            new RegisterTask(getView().getTel(), getView().getPassword()).execute();
        }
    }

    /**
     * Raw AsyncTask: doInBackground returns the NetManager string, which arrives in onPostExecute
     * as an Object.
     */
    private class RegisterTask extends AsyncTask {

        private String username;
        private String password;

        public RegisterTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected String doInBackground(Object[] objects) {

            return NetManager.getNetManager().register(username, password);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The view may have closed while the request ran; in that case the result is dropped.
            if (getView() != null) {
                String result = o.toString();
                getView().hideLoading();
                // The result is either the SERVER_EXCEPTION marker, the literal "success", or a
                // server message that is shown as-is.
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else if (result.equals("success")) {
                    getView().showLongToast(getView().getString(R.string.register_success));
                    Intent intent = new Intent(getView(), LoginActivity.class);
                    // Passes the registered phone so the login screen can prefill it.
                    intent.putExtra("LAST_USERNAME", username);
                    getView().startActivity(intent);
                    // Finishes registration so Back does not return to it after a successful
                    // sign-up.
                    getView().finish();
                } else {
                    getView().showToast(result);
                }
            }
        }
    }

    /**
     * 校验短信验证码
     */
    class ValidateTask extends AsyncTask {

        private String session;
        private String phone;
        private String code;

        public ValidateTask(String session, String phone, String code) {
            this.session = session;
            this.phone = phone;
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().validateShortMessage(session, phone, code);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(R.string.internet_exception);
                } else
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Result 1 means the code matched; the phone is remembered and
                        // registration starts immediately.
                        if (jsonObject.getInt("result") == 1) {
                            validatedPhone = phone;
                            register();
                        } else {
                            // Any other result shows the server's info text.
                            String info = jsonObject.getString("info");
                            getView().showLongToast(info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        getView().showToast(R.string.exception);
                    }
            }
        }
    }

    /**
     * 发送短信验证码
     */
    class SendShortMessage extends AsyncTask {

        private String session;
        private String phone;

        public SendShortMessage(String session, String phone) {
            this.session = session;
            this.phone = phone;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().sendShortMessageByReg(session, phone);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(R.string.internet_exception);
                } else
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // The countdown starts only on result 1, but the server's info text is
                        // shown in every case.
                        if (jsonObject.getInt("result") == 1) {
                            startTimeing();
                        }
                        String info = jsonObject.getString("info");
                        getView().showLongToast(info);
                    } catch (Exception e) {
                        e.printStackTrace();
                        getView().showToast(R.string.exception);
                    }
            }
        }
    }
}
