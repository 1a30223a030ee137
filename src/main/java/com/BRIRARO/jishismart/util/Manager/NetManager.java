/*
 * A single shared client for the app's HTTP calls. Each public method packs its arguments into a
 * string map through fields, and then cloud, post or gateway sends that map through
 * JSProjectAPI.post and hands back the reply text. Cloud and door-bell calls fold every failure
 * into SERVER_EXCEPTION, while gateway calls report status codes, "-1" or "404". Callers must
 * therefore check the returned string before parsing it as a server reply. The Retrofit instance
 * is built once, in the private constructor, with a scalars converter so that bodies stay raw
 * strings.
 */
package com.BRIRARO.jishismart.util.Manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.BRIRARO.jishismart.util.JSProjectAPI;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * 云端接口。每个请求都是同步的表单 POST，只能在子线程里调用；返回服务器的原始应答文本，
 * 网络异常（或非 2xx 应答）时返回 "SERVER_EXCEPTION"。
 * <p>
 * Addresses (Java system properties, so runs and tests can point them at this machine):
 * cloud API base "jishismart.api", door-bell server "jishismart.bell", the gateway's local web
 * admin "jishismart.gwlan".
 * <p>
 * Every cloud request is POST {api}api/{method name} with one form field per argument, named as
 * the parameter; a JSONObject argument goes as the field "data" holding its JSON text; ints and
 * booleans as their decimal / "true"/"false" text; null as "". The two overloads of editInfo and of
 * addGateway share a path (the fields sent tell them apart). Exceptions:
 * <ul>
 * <li>RegistDoorBell: POST {bell}/app/signup (the base without a trailing slash, as HttpAction joins it), fields mobile, password, name="", city="", device="".</li>
 * <li>gatewayLoginForCookie: POST {gwlan}getCookie, field data (JSON {username, password});
 * gatewayLogin: POST {gwlan}login, fields data, cookie; gatewayGetWifi: POST {gwlan}getWifi, field
 * data (JSON {cookie}); gatewayConnetWifi: POST {gwlan}connectWifi, fields data (JSON {proto, wlan}),
 * cookie. These return "404" when the gateway can't be reached (or its HTTP status when not 2xx)
 * and "-1" on a timeout, as their callers expect.</li>
 * </ul>
 */
public class NetManager {

    /**
     * post returns this for transport errors and also for non-2xx or bodiless replies, so a caller
     * cannot tell those cases apart from the string alone.
     */
    public static final String SERVER_EXCEPTION = "SERVER_EXCEPTION";

    /**
     * 登录后服务器返回的 session_id，退出登录时清空
     */
    public static String USER_SESSION = "";

    /**
     * volatile lets the double-checked creation in getNetManager publish a fully constructed
     * instance to other threads.
     */
    private static volatile NetManager netManager = null;

    /**
     * This Retrofit proxy carries every request. post receives the full URL each time, so the
     * builder's base URL only serves Retrofit's own setup.
     */
    private JSProjectAPI api;

    private NetManager() {
        // apiBase is read once here, so changing the jishismart.api property later does not affect
        // the builder, although cloud reads the property again for every URL. Retrofit rejects a
        // base URL whose path does not end in '/'.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(apiBase())
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        api = retrofit.create(JSProjectAPI.class);
    }

    /**
     * The instance is created lazily on first use. The unlocked outer check keeps later calls free
     * of locking, and the second check under the class lock stops two threads from both
     * constructing it.
     */
    public static NetManager getNetManager() {
        if (netManager == null) {
            synchronized (NetManager.class) {
                if (netManager == null) {
                    netManager = new NetManager();
                }
            }
        }
        return netManager;
    }

    /**
     * Each base is read from the system properties on every call and falls back to a built-in
     * address when the property is unset.
     */
    private static String apiBase() {
        return System.getProperty("jishismart.api", "http://smarthome.example/");
    }

    /**
     * This base has no trailing slash, so RegistDoorBell adds "/app/signup" itself.
     */
    private static String bellBase() {
        return System.getProperty("jishismart.bell", "http://mysmart.example");
    }

    /**
     * This base ends with '/', so gateway appends a bare path such as "login".
     */
    private static String gatewayBase() {
        return System.getProperty("jishismart.gwlan", "http://gateway.lan/");
    }

    /**
     * Reports only whether the active network is connected, not whether the servers can be
     * reached. It also returns false when the connectivity service is unavailable.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * keyValues: name, value, name, value, ...
     */
    private static Map<String, String> fields(Object... keyValues) {
        Map<String, String> map = new HashMap<>();
        // Arguments are read two at a time. A trailing key with no value is dropped, and a
        // repeated key keeps its last value. For example, fields("uid", 5, "sex", null) gives
        // {uid="5", sex=""}.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            // Keys are cast to String, so a non-String key throws ClassCastException. Values go
            // through toString, which turns a JSONObject into its JSON text and a boolean into
            // "true" or "false".
            map.put((String) keyValues[i], value == null ? "" : value.toString());
        }
        return map;
    }

    private Response<String> execute(String url, Map<String, String> map) throws IOException {
        // The call runs synchronously on the caller's thread. On Android's main thread, network
        // access throws NetworkOnMainThreadException.
        return api.post(url, map).execute();
    }

    private String post(String url, Map<String, String> map) {
        try {
            Response<String> response = execute(url, map);
            // A 2xx reply with a null body is also treated as a failure.
            if (response.isSuccessful() && response.body() != null) {
                return response.body();
            }
            return SERVER_EXCEPTION;
        } catch (IOException e) {
            e.printStackTrace();
            return SERVER_EXCEPTION;
        }
    }

    /**
     * 云端接口：{api}api/{method}
     */
    private String cloud(String method, Object... keyValues) {
        // For example, method "login" with a base ending in '/' gives {api}api/login. A missing
        // slash in the property would join the two without one.
        return post(apiBase() + "api/" + method, fields(keyValues));
    }

    /**
     * 网关本地管理页面：不可达返回 "404"，超时返回 "-1"
     */
    private String gateway(String path, Object... keyValues) {
        try {
            Response<String> response = execute(gatewayBase() + path, fields(keyValues));
            // The status is checked before the body, so a 500 from the gateway comes back as
            // "500". A 2xx reply with no body gives "" and not an error.
            if (!response.isSuccessful()) {
                return String.valueOf(response.code());
            }
            return response.body() == null ? "" : response.body();
        } catch (SocketTimeoutException e) {
            return "-1";
        } catch (IOException e) {
            e.printStackTrace();
            // Any other I/O failure, such as refused connections or an unknown host, is reported
            // as "404".
            return "404";
        }
    }

    /* ---------------- 用户 ---------------- */

    public String login(String username, String password) {
        // The reply text is returned unparsed. The caller decides success from its content, or
        // from SERVER_EXCEPTION.
        return cloud("login", "username", username, "password", password);
    }

    public String autoLogin(String username, String cookie) {
        // Sends a cookie under the field "cookie" in place of a password.
        return cloud("autoLogin", "username", username, "cookie", cookie);
    }

    public String register(String username, String password) {
        return cloud("register", "username", username, "password", password);
    }

    /**
     * The three SMS senders differ only in path. Each sends the same two fields, session and
     * phone.
     */
    public String sendShortMessageByReg(String session, String phone) {
        return cloud("sendShortMessageByReg", "session", session, "phone", phone);
    }

    public String sendShortMessageByForget(String session, String phone) {
        return cloud("sendShortMessageByForget", "session", session, "phone", phone);
    }

    public String sendShortMessageByDoorLock(String session, String phone) {
        return cloud("sendShortMessageByDoorLock", "session", session, "phone", phone);
    }

    public String validateShortMessage(String session, String phone, String code) {
        // The code is sent alongside the session and phone used when it was requested.
        return cloud("validateShortMessage", "session", session, "phone", phone, "code", code);
    }

    public String resetPass(String phone, String pass) {
        return cloud("resetPass", "phone", phone, "pass", pass);
    }

    public String editPassword(String username, String oldpass, String newpass) {
        return cloud("editPassword", "username", username, "oldpass", oldpass, "newpass", newpass);
    }

    /**
     * The three-argument overload leaves out the email field entirely rather than sending it
     * empty, so the server receives only uid, sex and name.
     */
    public String editInfo(int uid, String sex, String name) {
        return cloud("editInfo", "uid", uid, "sex", sex, "name", name);
    }

    public String editInfo(int uid, String email, String sex, String name) {
        return cloud("editInfo", "uid", uid, "email", email, "sex", sex, "name", name);
    }

    public String editHead(int uid, String head_pic) {
        return cloud("editHead", "uid", uid, "head_pic", head_pic);
    }

    /* ---------------- 家庭 ---------------- */

    public String getFamily(int uid) {
        return cloud("getFamily", "uid", uid);
    }

    public String getFamilyMember(int familyId) {
        return cloud("getFamilyMember", "familyId", familyId);
    }

    public String editFamilyName(int familyId, String name) {
        return cloud("editFamilyName", "familyId", familyId, "name", name);
    }

    public String removeChildren(int familyId, int childrenId) {
        // Both ids are sent as decimal text, e.g. 12 becomes "12".
        return cloud("removeChildren", "familyId", familyId, "childrenId", childrenId);
    }

    public String exit(int uid, int familyId) {
        return cloud("exit", "uid", uid, "familyId", familyId);
    }

    public String transferFamily(int familyId, String phone, String newPhone) {
        // The two phone fields are sent as given, with no format check.
        return cloud("transferFamily", "familyId", familyId, "phone", phone, "newPhone", newPhone);
    }

    public String invite(int familyId, String username) {
        return cloud("invite", "familyId", familyId, "username", username);
    }

    /* ---------------- 消息 ---------------- */

    public String getInvite(int uid) {
        return cloud("getInvite", "uid", uid);
    }

    public String setInviteStatus(int id, int status) {
        return cloud("setInviteStatus", "id", id, "status", status);
    }

    public String deleteInvite(int id) {
        return cloud("deleteInvite", "id", id);
    }

    public String getRemoveMessage(int uid) {
        return cloud("getRemoveMessage", "uid", uid);
    }

    public String deleteRemoveMessage(int id) {
        return cloud("deleteRemoveMessage", "id", id);
    }

    public String getUnreadMessageCount(int uid) {
        return cloud("getUnreadMessageCount", "uid", uid);
    }

    public String getUnreadAlertCount(int familyId) {
        return cloud("getUnreadAlertCount", "familyId", familyId);
    }

    /* ---------------- 房间 ---------------- */

    public String getRoom(int familyId) {
        return cloud("getRoom", "familyId", familyId);
    }

    public String addRoom(int familyId, String roomName, int img) {
        // img is an int here, while editRoomPic sends img as a String. Both reach the server as
        // text.
        return cloud("addRoom", "familyId", familyId, "roomName", roomName, "img", img);
    }

    public String editRoomName(int roomId, String roomName) {
        return cloud("editRoomName", "roomId", roomId, "roomName", roomName);
    }

    public String deleteRoom(int familyId, int roomId) {
        return cloud("deleteRoom", "familyId", familyId, "roomId", roomId);
    }

    public String editRoomPic(int roomId, String img) {
        return cloud("editRoomPic", "roomId", roomId, "img", img);
    }

    public String restRoomPic(int roomId) {
        return cloud("restRoomPic", "roomId", roomId);
    }

    public String saveRoomDev(JSONObject data) {
        // The whole object becomes the single field "data" through toString, so keys not set by
        // the caller never reach the server.
        return cloud("saveRoomDev", "data", data);
    }

    public String removeRoomDev(JSONObject data) {
        return cloud("removeRoomDev", "data", data);
    }

    public String removeRoomIr(JSONObject data) {
        return cloud("removeRoomIr", "data", data);
    }

    public String removeRoomCamera(int roomId, int cameraId) {
        return cloud("removeRoomCamera", "roomId", roomId, "cameraId", cameraId);
    }

    public String editDevicePosition(JSONObject data) {
        return cloud("editDevicePosition", "data", data);
    }

    /* ---------------- 网关 ---------------- */

    public String getGateway(int familyId) {
        return cloud("getGateway", "familyId", familyId);
    }

    /**
     * 添加网关并新建家庭
     */
    public String addGateway(int uid, String uuid, String gatewayName, String familyName, String mac) {
        // This overload sends uid and familyName but no familyId.
        return cloud("addGateway", "uid", uid, "uuid", uuid, "gatewayName", gatewayName, "familyName", familyName, "mac", mac);
    }

    /**
     * 添加网关到已有家庭
     */
    public String addGateway(String uuid, String gatewayName, int familyId, String mac) {
        // This overload sends familyId but neither uid nor familyName.
        return cloud("addGateway", "uuid", uuid, "gatewayName", gatewayName, "familyId", familyId, "mac", mac);
    }

    public String checkGateway(String uuid) {
        return cloud("checkGateway", "uuid", uuid);
    }

    public String removeGateway(int familyId, String uuid) {
        return cloud("removeGateway", "familyId", familyId, "uuid", uuid);
    }

    public String editGatewayName(int gatewayId, String gatewayName) {
        return cloud("editGatewayName", "gatewayId", gatewayId, "gatewayName", gatewayName);
    }

    public String getGatewaySoftware(int type) {
        return cloud("getGatewaySoftware", "type", type);
    }

    public String checkUpdate(int type) {
        return cloud("checkUpdate", "type", type);
    }

    public String getMqttServer() {
        // There are no fields, so the form is posted with an empty map.
        return cloud("getMqttServer");
    }

    /* ---------------- 设备 ---------------- */

    public String checkDevice(String mac) {
        return cloud("checkDevice", "mac", mac);
    }

    public String modifyDeviceName(String mac, String name) {
        return cloud("modifyDeviceName", "mac", mac, "name", name);
    }

    public String editDoorPass(String mac, String pass) {
        return cloud("editDoorPass", "mac", mac, "pass", pass);
    }

    public String checkDoorPass(String mac, String pass) {
        return cloud("checkDoorPass", "mac", mac, "pass", pass);
    }

    public String getDoor(String gateUid, int index, int count) {
        // index and count are passed through unchanged as decimal text.
        return cloud("getDoor", "gateUid", gateUid, "index", index, "count", count);
    }

    public String deleteOpeninfo(int id) {
        return cloud("deleteOpeninfo", "id", id);
    }

    public String deleteAllOpeninfo(int id, boolean isAll, int familyId) {
        // isAll is sent as "true" or "false", alongside id and familyId in every case.
        return cloud("deleteAllOpeninfo", "id", id, "isAll", isAll, "familyId", familyId);
    }

    public String getAlert(int familyId, int index, int count) {
        return cloud("getAlert", "familyId", familyId, "index", index, "count", count);
    }

    public String clearAlert(int familyId) {
        return cloud("clearAlert", "familyId", familyId);
    }

    public String deleteAlert(int alertId) {
        return cloud("deleteAlert", "alertId", alertId);
    }

    /* ---------------- 摄像头 ---------------- */

    public String getCamera(int familyId) {
        return cloud("getCamera", "familyId", familyId);
    }

    public String addCamera(int familyId, String cameraName, int cameraId, String cameraPass, int roomId) {
        // cameraId is an int, while cameraPass and cameraName are strings, all sent as text.
        return cloud("addCamera", "familyId", familyId, "cameraName", cameraName, "cameraId", cameraId, "cameraPass", cameraPass, "roomId", roomId);
    }

    public String editCameraName(int cid, String name) {
        return cloud("editCameraName", "cid", cid, "name", name);
    }

    public String editCameraPass(int cid, String name, String pass) {
        return cloud("editCameraPass", "cid", cid, "name", name, "pass", pass);
    }

    public String deleteCamera(int familyId, int cid) {
        return cloud("deleteCamera", "familyId", familyId, "cid", cid);
    }

    public String saveCameraInfo(int uid, String camera_userid, String camera_verify1, String camera_verify2, String session1, String session2) {
        // The field names keep the underscores of the parameters, e.g. "camera_verify1".
        return cloud("saveCameraInfo", "uid", uid, "camera_userid", camera_userid, "camera_verify1", camera_verify1,
                "camera_verify2", camera_verify2, "session1", session1, "session2", session2);
    }

    /* ---------------- 遥控 / 红外 ---------------- */

    public String getYKIR(int familyId) {
        return cloud("getYKIR", "familyId", familyId);
    }

    public String addYKIR(String family_id, String name, String mac) {
        // Unlike the other family calls, this one takes the family id as a String and names the
        // field "family_id".
        return cloud("addYKIR", "family_id", family_id, "name", name, "mac", mac);
    }

    public String editYKIRName(int id, String name) {
        return cloud("editYKIRName", "id", id, "name", name);
    }

    public String deleteYKIR(int familyId, int id) {
        return cloud("deleteYKIR", "familyId", familyId, "id", id);
    }

    public String addYK(String uuid, String code, String name, String type, String version, int roomId) {
        // roomId is the only int field. The other five are strings and are sent as given.
        return cloud("addYK", "uuid", uuid, "code", code, "name", name, "type", type, "version", version, "roomId", roomId);
    }

    /**
     * id is a String here, while editIrName and the custom-IR calls take an int id.
     */
    public String editYKCode(String id, String code) {
        return cloud("editYKCode", "id", id, "code", code);
    }

    public String editIrName(int id, String name) {
        return cloud("editIrName", "id", id, "name", name);
    }

    public String deleteIr(int id, String uuid) {
        return cloud("deleteIr", "id", id, "uuid", uuid);
    }

    public String getCustomIr(int ir_id) {
        // The field here is "ir_id", while editCustomIr and deleteCustomIr send "id".
        return cloud("getCustomIr", "ir_id", ir_id);
    }

    public String addCustomIr(int ir_id, String name, String code) {
        return cloud("addCustomIr", "ir_id", ir_id, "name", name, "code", code);
    }

    public String editCustomIr(int id, String name, String code) {
        return cloud("editCustomIr", "id", id, "name", name, "code", code);
    }

    public String deleteCustomIr(int id) {
        return cloud("deleteCustomIr", "id", id);
    }

    /* ---------------- 健康 / OTT ---------------- */

    public String getFamilyRoles(int familyId) {
        return cloud("getFamilyRoles", "familyId", familyId);
    }

    public String getHealth(int roleId, int type) {
        return cloud("getHealth", "roleId", roleId, "type", type);
    }

    public String getBindOTT(int uid) {
        return cloud("getBindOTT", "uid", uid);
    }

    public String addOTTName(String mac, String name, int uid) {
        // uid goes last in the form, but field order does not matter because the fields are sent
        // as a map.
        return cloud("addOTTName", "mac", mac, "name", name, "uid", uid);
    }

    public String editOTT(int uid, String mac) {
        return cloud("editOTT", "uid", uid, "mac", mac);
    }

    /* ---------------- 门铃服务器 ---------------- */

    public String RegistDoorBell(String phone, String password) {
        // This uses post, not cloud, so it keeps the SERVER_EXCEPTION behaviour but goes to a
        // different host. name, city and device are always sent empty.
        return post(bellBase() + "/app/signup", fields("mobile", phone, "password", password,
                "name", "", "city", "", "device", ""));
    }

    /* ---------------- 网关本地管理（连接网关热点时） ---------------- */

    public String gatewayLoginForCookie(JSONObject data) {
        // Through gateway, the result is "-1", "404", a status code, or the reply body.
        return gateway("getCookie", "data", data);
    }

    public String gatewayLogin(JSONObject data, String cookie) {
        // The cookie travels as its own form field beside "data", not as an HTTP cookie header.
        return gateway("login", "data", data, "cookie", cookie);
    }

    public String gatewayGetWifi(JSONObject data) {
        return gateway("getWifi", "data", data);
    }

    public String gatewayConnetWifi(JSONObject data, String cookie) {
        return gateway("connectWifi", "data", data, "cookie", cookie);
    }
}
