/*
 * Builds form parameters for each doorbell server endpoint and sends them through HttpUtil as POST
 * or GET requests. The base URL comes from the "jishismart.bell" system property, with a built-in
 * default host. Most handlers pass the response body to ParseJsonUtil.praseJson and treat only the
 * exact status "success" as success. A rejection reports either ParseJsonUtil.getErrorCode(result)
 * or an empty string, depending on the method. A transport failure always calls onFailure("").
 * Every callback is skipped when the listener is null.
 */
package cn.garlefen.mysmartdemo.http.action;

import android.content.Context;

import cn.garlefen.mysmartdemo.bean.DoorBellUser;
import cn.garlefen.mysmartdemo.bean.MsgRecord;
import cn.garlefen.mysmartdemo.http.HttpUtil;
import cn.garlefen.mysmartdemo.http.interfaces.HttpCallBackListener;
import cn.garlefen.mysmartdemo.util.ParseJsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

class HttpAction {

    private static HttpAction sHttpAction;
    /**
     * Application context taken from the latest getInstance call; every request uses it to get the
     * HttpUtil instance.
     */
    private static Context sContext;

    private HttpAction() {
    }

    /**
     * The instance is created once under DoorBellAction.class, the same monitor that
     * DoorBellAction.getInstance locks. The context is refreshed on every call, even after
     * creation.
     */
    public static HttpAction getInstance(Context context) {
        sContext = context.getApplicationContext();
        if (sHttpAction == null) {
            synchronized (DoorBellAction.class) {
                if (sHttpAction == null) {
                    sHttpAction = new HttpAction();
                }
            }
        }
        return sHttpAction;
    }

    /**
     * uid 是手机号
     */
    void registDoorBell(String uid, String pwd, final HttpCallBackListener<Boolean> listener) {

        // Registration sends uid as "mobile" and always sends empty strings for name, city and
        // device.
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", uid);
        params.put("password", pwd);
        params.put("name", "");
        params.put("city", "");
        params.put("device", "");
        // With the property unset, the request goes to the default host followed by "/app/signup";
        // every method below builds its URL the same way.
        HttpUtil.getInstance(sContext).sendPostRequest(System.getProperty("jishismart.bell", "http://mysmart.example") + "/app/signup", params, new HttpUtil.OnRequestListener() {
            @Override
            public void success(String result) {
                // A missing or different status, for example "fail", takes the else branch, which
                // reports the server's error code.
                String status = ParseJsonUtil.praseJson(result);
                if ("success".equals(status)) {
                    if (listener != null) {
                        listener.onSuccess(true);
                    }
                } else {
                    if (listener != null) {
                        listener.onFailure(ParseJsonUtil.getErrorCode(result));
                    }
                }
            }

            @Override
            public void failure() {
                if (listener != null) {
                    // An empty code marks a request that produced no usable response, as opposed
                    // to a code parsed from a server reply.
                    listener.onFailure("");
                }
            }
        });
    }

    /**
     * 登录
     */
    void loginDoorBell(final String uid, final String pwd, final HttpCallBackListener<DoorBellUser> listener) {

        Map<String, Object> params = new HashMap<>();
        params.put("mobile", uid);
        params.put("password", pwd);
        HttpUtil.getInstance(sContext).sendPostRequest(System.getProperty("jishismart.bell", "http://mysmart.example") + "/app/login", params, new HttpUtil.OnRequestListener() {
            @Override
            public void success(String result) {
                // With no listener, the response is not even parsed, so nothing is built or
                // reported.
                if (listener != null) {
                    String status = ParseJsonUtil.praseJson(result);
                    if ("success".equals(status)) {
                        // getDoorBellUser receives the uid and pwd used for this request together
                        // with the response body.
                        DoorBellUser user = ParseJsonUtil.getDoorBellUser(uid, pwd, result);
                        listener.onSuccess(user);
                    } else {
                        String errorCode = ParseJsonUtil.getErrorCode(result);
                        listener.onFailure(errorCode);
                    }
                }
            }

            @Override
            public void failure() {
                // Transport failures are logged before being reported as an empty error code.
                Timber.e("-----failure:");
                if (listener != null) {
                    listener.onFailure("");
                }
            }
        });
    }

    /**
     * 绑定
     */
    void bindDoorBell(String deviceId, String deviceName, final HttpCallBackListener<Boolean> listener) {
        // The binding request posts the device id and its display name as "alias" to
        // /app/catdevices.
        Map<String, Object> params = new HashMap<>();
        params.put("device", deviceId);
        params.put("alias", deviceName);
        HttpUtil.getInstance(sContext).sendPostRequest(System.getProperty("jishismart.bell", "http://mysmart.example") + "/app/catdevices", params, new HttpUtil.OnRequestListener() {
            @Override
            public void success(String result) {
                Timber.i("result:" + result);
                String status = ParseJsonUtil.praseJson(result);
                if ("success".equals(status)) {
                    if (listener != null) {
                        listener.onSuccess(true);
                    }
                } else {
                    // Unlike register and login, a rejected bind reports an empty code, so callers
                    // cannot tell a server refusal from a network failure.
                    if (listener != null) {
                        listener.onFailure("");
                    }
                }
            }

            @Override
            public void failure() {
                if (listener != null) {
                    listener.onFailure("");
                }
            }
        });
    }

    /**
     * 解绑
     */
    void unBindDoorBell(final String deviceId, final HttpCallBackListener<Boolean> listener) {

        Map<String, Object> params = new HashMap<>();
        params.put("device", deviceId);
        // Unbinding reuses the binding fields, with "alias" left empty.
        params.put("alias", "");
        HttpUtil.getInstance(sContext).sendPostRequest(System.getProperty("jishismart.bell", "http://mysmart.example") + "/app/catremove", params, new HttpUtil.OnRequestListener() {
            @Override
            public void success(String result) {
                Timber.i("--------" + result);
                String status = ParseJsonUtil.praseJson(result);
                if ("success".equals(status)) {
                    if (listener != null) {
                        listener.onSuccess(true);
                    }
                } else {
                    // A rejected unbind reports an empty code, the same as a transport failure.
                    if (listener != null) {
                        listener.onFailure("");
                    }
                }
            }

            @Override
            public void failure() {
                if (listener != null) {
                    listener.onFailure("");
                }
            }
        });
    }

    /**
     * 获取门铃当前参数
     */
    void getDoorBellParams(String deviceId, String userId, final HttpCallBackListener<String> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("imei", deviceId);
        params.put("user_id", userId);
        // GET request carrying imei and user_id to /app/device_setting.
        HttpUtil.getInstance(sContext).sendGetRequest(System.getProperty("jishismart.bell", "http://mysmart.example") + "/app/device_setting", params, new HttpUtil.OnRequestListener() {
            @Override
            public void success(String result) {
                Timber.e("---------result" + result);
                // The raw body is passed on without a status check, so the caller must parse it,
                // and an error reply also arrives through onSuccess.
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }

            @Override
            public void failure() {
                if (listener != null) {
                    listener.onFailure("");
                }
            }
        });
    }

    /**
     * 设置门铃参数
     */
    void setDoorBellParams(String type, String deviceId, String value, final HttpCallBackListener<Boolean> listener) {
        // type selects which setting the server changes, and value is its new value for the device
        // given as "imei".
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("imei", deviceId);
        params.put("value", value);
        HttpUtil.getInstance(sContext).sendPostRequest(System.getProperty("jishismart.bell", "http://mysmart.example") + "/app/setting", params, new HttpUtil.OnRequestListener() {
            @Override
            public void success(String result) {
                String status = ParseJsonUtil.praseJson(result);
                if ("success".equals(status)) {
                    if (listener != null) {
                        listener.onSuccess(true);
                    }
                } else {
                    // A rejected setting reports an empty code rather than a parsed one.
                    if (listener != null) {
                        listener.onFailure("");
                    }
                }
            }

            @Override
            public void failure() {
                if (listener != null) {
                    listener.onFailure("");
                }
            }
        });
    }

    /**
     * 获取某个门铃设备绑定的所有用户
     */
    void getBindDoorBellUsers(String imei, final HttpCallBackListener<List<String>> listener) {

        Map<String, Object> params = new HashMap<>();
        params.put("imei", imei);
        // GET request to /app/userlist with only the imei.
        HttpUtil.getInstance(sContext).sendGetRequest(System.getProperty("jishismart.bell", "http://mysmart.example") + "/app/userlist", params, new HttpUtil.OnRequestListener() {
            @Override
            public void success(String result) {
                Timber.e("-----result:" + result);
                if (listener != null) {
                    // No status check is made here; whatever getBindUserDeviceIds extracts from
                    // the body is delivered as success.
                    listener.onSuccess(ParseJsonUtil.getBindUserDeviceIds(result));
                }
            }

            @Override
            public void failure() {
                if (listener != null) {
                    listener.onFailure("");
                }
            }
        });
    }

    /**
     * 退出登录
     */
    void exitLoginDoorBell(final HttpCallBackListener<Boolean> listener) {
        // Logout sends a null parameter map, so no form fields are built.
        HttpUtil.getInstance(sContext).sendPostRequest(System.getProperty("jishismart.bell", "http://mysmart.example") + "/app/logout", null, new HttpUtil.OnRequestListener() {
            @Override
            public void success(String result) {
                if (listener != null) {
                    // Parsing happens only when a listener exists; a non-success status is
                    // reported with the server's error code.
                    String status = ParseJsonUtil.praseJson(result);
                    if ("success".equals(status)) {
                        listener.onSuccess(true);
                    } else {
                        listener.onFailure(ParseJsonUtil.getErrorCode(result));
                    }
                }
            }

            @Override
            public void failure() {
                if (listener != null) {
                    listener.onFailure("");
                }
            }
        });
    }

    /**
     * 修改密码
     */
    void editPwd(String account, String oldPwd, String newPwd, final HttpCallBackListener<Boolean> listener) {

        // Password change posts the account together with the old and new passwords to
        // /app/password.
        Map<String, Object> params = new HashMap<>();
        params.put("moblie", account);
        params.put("old_password", oldPwd);
        params.put("new_password", newPwd);
        HttpUtil.getInstance(sContext).sendPostRequest(System.getProperty("jishismart.bell", "http://mysmart.example") + "/app/password", params, new HttpUtil.OnRequestListener() {
            @Override
            public void success(String result) {
                if (listener != null) {
                    // Only the exact status "success" confirms the change; any other status
                    // reports getErrorCode's result.
                    String status = ParseJsonUtil.praseJson(result);
                    if ("success".equals(status)) {
                        listener.onSuccess(true);
                    } else {
                        listener.onFailure(ParseJsonUtil.getErrorCode(result));
                    }
                }
            }

            @Override
            public void failure() {
                if (listener != null) {
                    listener.onFailure("");
                }
            }
        });
    }

    /**
     * 获取门铃报警信息
     */
    void getDoorbellMsgRecords(String account, final HttpCallBackListener<List<MsgRecord>> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("account", account);
        // Message records come from the /Account/GetNotice path, not the /app paths used above,
        // and are requested by account.
        HttpUtil.getInstance(sContext).sendPostRequest(System.getProperty("jishismart.bell", "http://mysmart.example") + "/Account/GetNotice", params, new HttpUtil.OnRequestListener() {
            @Override
            public void success(String result) {
                Timber.e("-------------getDoorbellMsgRecords:" + result);
                if (listener != null) {
                    String status = ParseJsonUtil.praseJson(result);
                    if ("success".equals(status)) {
                        // The record list is parsed only after the status check passes, so a
                        // failed reply never reaches getDoorbellRecords.
                        listener.onSuccess(ParseJsonUtil.getDoorbellRecords(result));
                    } else {
                        listener.onFailure(ParseJsonUtil.getErrorCode(result));
                    }
                }
            }

            @Override
            public void failure() {
                if (listener != null) {
                    listener.onFailure("");
                }
            }
        });
    }

    /**
     * 删除消息
     */
    void deleteDoorbellMsgRecords(String json, final HttpCallBackListener<Boolean> listener) {
        Map<String, Object> params = new HashMap<>();
        // The caller's JSON string is sent unchanged as the single "data" field; its contents are
        // not built or checked here.
        params.put("data", json);
        HttpUtil.getInstance(sContext).sendPostRequest(System.getProperty("jishismart.bell", "http://mysmart.example") + "/Account/DelNotice", params, new HttpUtil.OnRequestListener() {
            @Override
            public void success(String result) {
                if (listener != null) {
                    String status = ParseJsonUtil.praseJson(result);
                    if ("success".equals(status)) {
                        listener.onSuccess(true);
                    } else {
                        // A rejected deletion reports the server's error code, while a transport
                        // failure reports an empty string.
                        listener.onFailure(ParseJsonUtil.getErrorCode(result));
                    }
                }
            }

            @Override
            public void failure() {
                if (listener != null) {
                    listener.onFailure("");
                }
            }
        });
    }
}
