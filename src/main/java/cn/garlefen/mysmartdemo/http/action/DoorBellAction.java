/*
 * Lazily created singleton facade for the doorbell server calls. Each public method forwards its
 * arguments and listener unchanged to the package-private HttpAction singleton. Results therefore
 * arrive asynchronously through HttpCallBackListener, never as return values.
 */
package cn.garlefen.mysmartdemo.http.action;

import android.content.Context;

import cn.garlefen.mysmartdemo.bean.DoorBellUser;
import cn.garlefen.mysmartdemo.bean.MsgRecord;
import cn.garlefen.mysmartdemo.http.interfaces.HttpCallBackListener;

import java.util.List;

public class DoorBellAction {

    private HttpAction mHttpAction;
    /**
     * Holds the application context so the singleton does not keep an Activity alive; it is
     * replaced on every getInstance call.
     */
    private static Context sContext;
    private static DoorBellAction sDoorBellAction;

    /**
     * The context is stored before the null check because the private constructor reads sContext.
     * The outer check skips locking once the instance exists. The inner check stops two threads
     * that both saw null from creating two instances.
     */
    public static DoorBellAction getInstance(Context context) {
        sContext = context.getApplicationContext();
        if (sDoorBellAction == null) {
            synchronized (DoorBellAction.class) {
                if (sDoorBellAction == null) {
                    sDoorBellAction = new DoorBellAction();
                }
            }
        }
        return sDoorBellAction;
    }

    /**
     * Only reachable through getInstance, which has already set sContext; the HttpAction obtained
     * here is kept for the facade's lifetime.
     */
    private DoorBellAction() {
        mHttpAction = HttpAction.getInstance(sContext);
    }

    /**
     * Forwards to HttpAction.loginDoorBell; the listener receives a DoorBellUser on success, or an
     * error code string on failure.
     */
    public void loginDoorBell(String uid, String pwd, HttpCallBackListener<DoorBellUser> listener) {
        mHttpAction.loginDoorBell(uid, pwd, listener);
    }


    public void registDoorBell(String uid, String pwd, HttpCallBackListener<Boolean> listener) {
        mHttpAction.registDoorBell(uid, pwd, listener);
    }


    public void bindDoorBell(String deviceId, String deviceName, HttpCallBackListener<Boolean> listener) {
        mHttpAction.bindDoorBell(deviceId, deviceName, listener);
    }

    public void unBindDoorBell(String deviceId, HttpCallBackListener<Boolean> listener) {
        mHttpAction.unBindDoorBell(deviceId, listener);
    }

    public void getDoorBellParams(String deviceId, String userId, HttpCallBackListener<String> listener) {
        mHttpAction.getDoorBellParams(deviceId, userId, listener);
    }

    public void setDoorBellParams(String type, String deviceId, String value, HttpCallBackListener<Boolean> listener) {
        mHttpAction.setDoorBellParams(type, deviceId, value, listener);
    }

    /**
     * The imei identifies the device; the listener receives the list HttpAction parses from the
     * user-list response.
     */
    public void getBindDoorBellUsers(String imei, HttpCallBackListener<List<String>> listener) {
        mHttpAction.getBindDoorBellUsers(imei, listener);
    }

    public void exitLoginDoorBell(HttpCallBackListener<Boolean> listener) {
        mHttpAction.exitLoginDoorBell(listener);
    }

    public void getDoorbellMsgRecords(String account, HttpCallBackListener<List<MsgRecord>> listener) {
        mHttpAction.getDoorbellMsgRecords(account, listener);
    }

    /**
     * The json string is forwarded as is and sent to the server as the single "data" field.
     */
    public void deleteDoorbellMsgRecords(String json, HttpCallBackListener<Boolean> listener) {
        mHttpAction.deleteDoorbellMsgRecords(json, listener);
    }

    public void editPwd(String account, String oldPwd, String newPwd, HttpCallBackListener<Boolean> listener) {
        mHttpAction.editPwd(account, oldPwd, newPwd, listener);
    }
}
