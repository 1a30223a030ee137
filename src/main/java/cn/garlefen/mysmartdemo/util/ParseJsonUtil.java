/*
 * Static helpers that turn doorbell server JSON responses into values and beans. Each one catches
 * JSONException. Status parsing then returns null, the error code returns an empty string, the
 * user parser returns null, and the list parsers return empty lists rather than null. Missing
 * fields fall back to the org.json opt defaults, an empty string or 0.
 */
package cn.garlefen.mysmartdemo.util;

import cn.garlefen.mysmartdemo.bean.DoorBellBean;
import cn.garlefen.mysmartdemo.bean.DoorBellUser;
import cn.garlefen.mysmartdemo.bean.MsgRecord;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 门铃服务器返回数据的解析。
 * 返回体：{"status":"success"|"failure","code":"001",...}
 */
public class ParseJsonUtil {

    /**
     * 返回status字段，解析失败返回null
     */
    public static String praseJson(String json) {
        try {
            // A body without a status key also yields null, the same as invalid JSON.
            return new JSONObject(json).optString("status", null);
        } catch (JSONException e) {
            Timber.e(e, "praseJson");
            return null;
        }
    }

    /**
     * 返回错误码code字段("001"账号已存在，"002"密码错误)，解析失败返回""
     */
    public static String getErrorCode(String json) {
        try {
            return new JSONObject(json).optString("code", "");
        } catch (JSONException e) {
            Timber.e(e, "getErrorCode");
            return "";
        }
    }

    /**
     * 登录返回：{"status":"success","id":1,"user_id":"..","device_count":1,
     * "devices":[{"device_name":"..","alias":"..","device_anychat_id":123}]}
     *
     * @param uid 登录账号
     * @param pwd 登录密码(AnyChat登录也用它)
     */
    public static DoorBellUser getDoorBellUser(String uid, String pwd, String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            DoorBellUser user = new DoorBellUser();
            user.setAccount(uid);
            user.setPwd(pwd);
            // optInt gives 0 when id is missing or not a number.
            user.setId(jsonObject.optInt("id"));
            user.setUser_id(jsonObject.optString("user_id"));
            List<DoorBellBean> devices = new ArrayList<>();
            JSONArray array = jsonObject.optJSONArray("devices");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // getJSONObject throws for an element that is not an object, which makes the
                    // whole user parse return null.
                    JSONObject device = array.getJSONObject(i);
                    DoorBellBean bean = new DoorBellBean();
                    bean.setDevice_name(device.optString("device_name"));
                    bean.setAlias(device.optString("alias"));
                    bean.setDevice_anychat_id(device.optInt("device_anychat_id"));
                    devices.add(bean);
                }
            }
            user.setUserDevices(devices);
            // The server's device_count is used when present; otherwise it is the size of the
            // parsed list, so two devices give 2.
            user.setDevice_count(jsonObject.optInt("device_count", devices.size()));
            return user;
        } catch (JSONException e) {
            Timber.e(e, "getDoorBellUser");
            return null;
        }
    }

    /**
     * 绑定同一门铃的用户：{"status":"success","data":[{"mobile":".."}]}，返回账号列表
     */
    public static List<String> getBindUserDeviceIds(String json) {
        List<String> ids = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(json).optJSONArray("data");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // An element that is not an object throws and stops the loop; ids gathered
                    // before it are still returned.
                    ids.add(array.getJSONObject(i).optString("mobile"));
                }
            }
        } catch (JSONException e) {
            Timber.e(e, "getBindUserDeviceIds");
        }
        return ids;
    }

    /**
     * 报警消息：{"status":"success","data":[{"id":1,"title":"..","contents":"..",...}]}
     */
    public static List<MsgRecord> getDoorbellRecords(String json) {
        try {
            JSONArray array = new JSONObject(json).optJSONArray("data");
            if (array != null) {
                // Gson maps each element to MsgRecord by field name, using the array's JSON text.
                List<MsgRecord> records = new Gson().fromJson(array.toString(), new TypeToken<List<MsgRecord>>() {
                }.getType());
                // fromJson can return null, and then the empty list below is returned.
                if (records != null) {
                    return records;
                }
            }
        } catch (JSONException e) {
            Timber.e(e, "getDoorbellRecords");
        }
        return new ArrayList<>();
    }
}
