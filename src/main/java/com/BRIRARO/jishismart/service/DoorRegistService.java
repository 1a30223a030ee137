/*
 * Registers the stored username with the doorbell backend and, depending on the JSON reply, saves
 * the credentials and may log in. onHandleIntent starts RegisterTask, whose onPostExecute writes
 * account and pwd into SharePreUtil and, for a failure carrying code "001", also calls login. A
 * successful login with at least one device stores the user in mDoorBellUser, starts and binds
 * KeepBackLocalService so the connection callback can hand that user over, and 2000 ms later asks
 * DoorBellControlCenter for that user's friend data.
 */
package com.BRIRARO.jishismart.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.garlefen.mysmartdemo.bean.DoorBellUser;
import cn.garlefen.mysmartdemo.control.DoorBellControlCenter;
import cn.garlefen.mysmartdemo.http.action.DoorBellAction;
import cn.garlefen.mysmartdemo.http.interfaces.HttpCallBackListener;
import cn.garlefen.mysmartdemo.service.KeepBackLocalService;
import cn.garlefen.mysmartdemo.util.SharePreUtil;

import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DoorRegistService extends IntentService {
    /**
     * Set by login's success callback before the bind and read by onServiceConnected, so the
     * assignment has to come first.
     */
    private DoorBellUser mDoorBellUser;

    private KeepBackLocalService.MyBinder mBinder;

    /**
     * Passes mDoorBellUser to the bound service through its binder and unbinds at once; the
     * service keeps running because login also starts it with startService. The unbind uses the
     * application context because the bind was made on it.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBinder = (KeepBackLocalService.MyBinder) iBinder;
            mBinder.updateDoorbellUser(mDoorBellUser);
            getApplicationContext().unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    public DoorRegistService() {
        super("DoorRegistService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Runs on the IntentService worker thread; the account is the username SPManager has
        // saved.
        String account = SPManager.getSPManager().getUsername(this);
        String pwd = "DOORBELL_PASSWORD_PLACEHOLDER";
        new RegisterTask(account, pwd).execute();
    }



    private class RegisterTask extends AsyncTask {
        private String username;
        private String password;

        public RegisterTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Object[] objects) {
            return NetManager.getNetManager().RegistDoorBell(username, password);
        }

        /**
         * Expects a JSON object with a status field; a reply that is not valid JSON or lacks
         * status lands in the JSONException branch, and nothing is stored.
         */
        @Override
        protected void onPostExecute(Object o) {
            String result=o.toString();
            try {
                JSONObject jsonObject = new JSONObject(result);
                Log.d("intoMaindoor", "RegisterTask:  "+result);
                String statu = jsonObject.getString("status");
                if ("success".equals(statu)) {
                    SharePreUtil sharePreUtil = SharePreUtil.getInstance(getApplicationContext());
                    sharePreUtil.setString("account", username);
                    sharePreUtil.setString("pwd",password);
                }else if ("failure".equals(statu)){
                    String error_code=jsonObject.getString("code");
                    // Only this failure code leads to storing the credentials and logging in; any
                    // other failure code is ignored.
                    if("001".equals(error_code))
                    {
                        SharePreUtil sharePreUtil = SharePreUtil.getInstance(getApplicationContext());
                        sharePreUtil.setString("account", username);
                        sharePreUtil.setString("pwd",password);
                        login(username,password);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void login(String username,String password) {
        // Skips the login when either value is the empty string.
        if (!"".equals(username)&&!"".equals(password)) {
            DoorBellAction.getInstance(getApplicationContext()).loginDoorBell(username, password, new HttpCallBackListener<DoorBellUser>() {
                @Override
                public void onSuccess(DoorBellUser doorBellUser) {
                    // An account with no devices is left alone: nothing is stored, no service is
                    // started and no friend data is fetched.
                    if (doorBellUser.getDevice_count() > 0) {
                        mDoorBellUser = doorBellUser;
                        Intent intent = new Intent(DoorRegistService.this, KeepBackLocalService.class);
                        startService(intent);
                        getApplicationContext().bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
                        // The delayed task reads mDoorBellUser when it runs, not when it is
                        // posted.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DoorBellControlCenter.getInstance(DoorRegistService.this)
                                        .getFriendDatas(mDoorBellUser);
                            }
                        }, 2000);
                    }
                }

                @Override
                public void onFailure(String errorCode) {

                }
            });
        }
    }
}
