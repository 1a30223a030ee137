/*
 * Runs the login screen's actions. It checks the entered username and password, then sends them to
 * NetManager in a background LoginTask, and on success passes the JSON reply to UserManager, opens
 * MainActivity and closes this screen. It also pre-fills the username from SPManager or from a
 * LAST_USERNAME intent extra, and opens the register and forgot-password screens. Every view call
 * goes through getView, which casts the base presenter's view to LoginActivity.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.Intent;
import android.os.AsyncTask;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.LoginContract;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.view.Activity.ForgetPassActivity;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;
import com.BRIRARO.jishismart.view.Activity.RegisterActivity;
import com.BRIRARO.jishismart.view.MainActivity;

import org.json.JSONObject;

public class LoginPresenter extends BasePresenter implements LoginContract.Presenter {
    @Override
    public LoginActivity getView() {
        return (LoginActivity)super.getView();
    }

    @Override
    public void login() {
        String username = getView().getUsername();
        String password = getView().getPassword();
        // The username is checked first, so when both fields are empty only the username error
        // shows; the task starts only when both fields are non-empty and the network check passes.
        if(!"".equals(username)){
            if(!"".equals(password)){
                if(NetManager.getNetManager().isNetworkAvailable(getView()))
                    new LoginTask(username,password).execute();
            }else
                getView().showPasswordError(getView().getString(R.string.password_empty));
        }else {
            getView().showUsernameError(getView().getString(R.string.username_empty));
        }
    }

    @Override
    public void register() {
        Intent intent = new Intent(getView(),RegisterActivity.class);
        getView().startActivity(intent);
    }

    @Override
    public void forgetPass() {
        Intent intent = new Intent(getView(), ForgetPassActivity.class);
        getView().startActivity(intent);
    }

    /**
     *检查登录
     * */
    @Override
    public void checkLogin() {
        // Fills the username field with the name held by SPManager; the password is not restored.
        String username = SPManager.getSPManager().getUsername(getView());
        getView().setUsername(username);
    }

    @Override
    public void showRegisterInfo() {
        // The extra is null when it is absent, and the field is then left alone; if this runs
        // after checkLogin, the passed name replaces the saved one.
        String registerUser = getView().getIntent().getStringExtra("LAST_USERNAME");
        if(registerUser != null)
            getView().setUsername(registerUser);
    }

    /**
     * 登陆用的异步任务
     * */
    private class LoginTask extends AsyncTask{
        private String username;
        private String password;

        public LoginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            // The loading indicator opens on the UI thread before the request, and onPostExecute
            // hides it again when a view is still attached.
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Runs off the UI thread; whatever NetManager.login returns goes unchanged to
            // onPostExecute.
            return NetManager.getNetManager().login(username,password);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The activity may be gone by the time the request returns, so all UI work is skipped
            // when no view is attached.
            if(getView()!=null){
                String result = o.toString();
                getView().hideLoading();
                // SERVER_EXCEPTION is the marker string NetManager returns in place of a response
                // body; any other result is parsed as JSON.
                if(result.equals("SERVER_EXCEPTION"))
                    getView().showToast(getView().getString(R.string.internet_exception));
                else{
                    try{
                        JSONObject loginJSON = new JSONObject(result);
                        if(loginJSON.getBoolean("success")){//登录成功
                            // The user data reaches UserManager before MainActivity starts, and
                            // finish takes the login screen off the back stack.
                            UserManager.getUserManager().resolveLoginResult(getView(),loginJSON);
                            getView().startActivity(new Intent(getView(),MainActivity.class));
                            getView().finish();
                        }else{//登录失败
                            getView().showLongToast(loginJSON.getString("info"));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        // Any parse failure, including a missing success or info key, falls back
                        // to the generic exception message.
                        getView().showToast(getView().getString(R.string.exception));
                    }
                }
            }
        }
    }
}
