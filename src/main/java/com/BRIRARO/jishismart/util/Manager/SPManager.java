/*
 * Stores login, preference and device-layout data in two SharedPreferences files through one
 * shared instance. A common file from getSRTable holds the last username and cookie, every
 * username passed to saveUser, first-run and language flags, per-family version counters, the
 * per-family remote MAC lists and camera image names. A per-user file from getUserTable holds
 * vibrate and alive modes, the chosen family, sensor alerts, room ids and positions, and the
 * sqlite flags. The per-user file is picked on each call from the current user's uid, so
 * UserManager must have the user set before those calls or the values land in the uid-0 file.
 * Every write commits at once, and the family id is also kept in memory, so loadFamilyId must run
 * before getFamilyId is read.
 */
package com.BRIRARO.jishismart.util.Manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.BRIRARO.jishismart.model.UserModel;
import com.BRIRARO.jishismart.model.manager.UserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 包括一个统一的SharedPreference文件
 * 和一个用户专属的SharedPreference文件（包括各种用户配置信息，以用户id为名）
 */
public class SPManager {

    /**
     * Volatile so that the double-checked lock in getSPManager hands other threads a fully built
     * instance; once the field is non-null, later calls skip the lock.
     */
    private static volatile SPManager spManager = null;
    public static SPManager getSPManager() {
        if (spManager == null) {
            synchronized (SPManager.class) {
                if (spManager == null) {
                    spManager = new SPManager();
                }
            }
        }
        return spManager;
    }

    private SPManager() {
    }

    /**
     * Name of the file shared by all users of the app.
     */
    private final String SR_TABLE = "PHICOMM_SMART_HOUSE";

    public static final String SR_LAST_USERNAME = "LAST_USERNAME";
    private final String SR_LAST_COOKIE = "LAST_COOKIE";
    private final String SR_LOGINED_USERNAME = "LOGINED_USERNAME";

    /**
     * Prefix of the per-user file name; getUserTable appends the uid, so uid 42 gives USERINFO42.
     */
    private final String SR_USER_TABLE = "USERINFO";

    private final String VIBRATE_MODE_NAME = "VIBRATE_MODE";
    private final boolean VIBRATE_MODE_DEFAULT = true;

    private final String ALIVE_MODE_NAME = "ALIVE_MODE";
    private final boolean ALIVE_MODE_DEFAULT = false;

    private final String FAMILY_ID_NAME = "FAMILY_ID";

    /**
     * In-memory copy of the chosen family. It is 0 until loadFamilyId or changeFamily sets it, and
     * -1 after loading when nothing was stored.
     */
    private int FAMILY_ID;

    /**
     * Prefixes for the per-family version keys; the family id is appended, so family 7 uses
     * ROOM_VER7.
     */
    private final String TAG_GATEWAY_DEVICE_VER = "GATEWAY_DEVICE_VER";
    private final String TAG_CAMERA_VER = "CAMERA_VER";
    private final String TAG_IR_VER = "IR_VER";
    private final String TAG_ROOM_VER = "ROOM_VER";
    /**
     * These three tags are doubled when used as keys, giving UIDUID, UIPUIP and REALIVEREALIVE.
     */
    private final String TAG_UID = "UID";
    private final String TAG_IP = "UIP";
    private final String TAG_ALIVE = "REALIVE";

    private final String LANGUAGE = "LANGUAGE";

    /**
     * 保存用户名及Cookie，在每次登录成功后调用
     * @param context
     * @param username
     * @param cookie
     */
    public void saveUser(Context context, String username, String cookie) {

        // The last login and the set of known usernames go into one editor, so a single commit
        // stores them together.
        SharedPreferences sharedPreferences = getSRTable(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SR_LAST_USERNAME, username);
        editor.putString(SR_LAST_COOKIE, cookie);
        Set<String> usernames = new HashSet<>();
        // 复制一份，返回的集合不可直接修改
        usernames = new HashSet<>(sharedPreferences.getStringSet(SR_LOGINED_USERNAME, usernames));
        // A name already in the set is not added again, so logging in twice as the same user
        // leaves the set size unchanged.
        usernames.add(username);
        editor.putStringSet(SR_LOGINED_USERNAME, usernames);
        editor.commit();

    }

    public String getUsername(Context context) {

        // Empty string when no login has been saved yet.
        return getSRTable(context).getString(SR_LAST_USERNAME, "");

    }

    public String getCookie(Context context) {

        return getSRTable(context).getString(SR_LAST_COOKIE, "");

    }

    public String[] getUsernames(Context context) {

        SharedPreferences sharedPreferences = getSRTable(context);
        Set<String> usernames = new HashSet<>();
        // The returned set is only turned into an array and never changed, so no copy is needed.
        // Its order follows the hash set, not login order, and the array is empty before the first
        // saveUser.
        usernames = sharedPreferences.getStringSet(SR_LOGINED_USERNAME, usernames);
        return usernames.toArray(new String[usernames.size()]);

    }

    private SharedPreferences getSRTable(Context context) {

        return context.getSharedPreferences(SR_TABLE, Context.MODE_PRIVATE);

    }

    /**
     * 根据当前登录的用户，获取SharedPreference文件
     * @param context
     * @return
     */
    private SharedPreferences getUserTable(Context context) {

        UserModel userModel = UserManager.getUserManager().getCurrentUser();
        // With no current user the uid falls back to 0, so all such calls share the file
        // USERINFO0. Nothing is cached, so switching users switches the file on the next call.
        return context.getSharedPreferences(SR_USER_TABLE + String.valueOf(userModel != null ? userModel.uid : 0),
                Context.MODE_PRIVATE);

    }

    public boolean getVibrateMode(Context context) {
        // Vibration is on until the user turns it off.
        return getUserTable(context).getBoolean(VIBRATE_MODE_NAME, VIBRATE_MODE_DEFAULT);
    }

    public void changeVibrateMode(Context context, boolean status) {
        SharedPreferences sharedPreferences = getUserTable(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(VIBRATE_MODE_NAME, status);
        editor.commit();
    }

    public boolean getAliveMode(Context context) {
        // Alive mode is off until the user turns it on.
        return getUserTable(context).getBoolean(ALIVE_MODE_NAME, ALIVE_MODE_DEFAULT);
    }

    public void changeAliveMode(Context context, boolean status) {
        SharedPreferences sharedPreferences = getUserTable(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ALIVE_MODE_NAME, status);
        editor.commit();
    }

    // 加载上次选择的FamilyId
    public void loadFamilyId(Context context) {
        // Must run after the current user is set, since it reads that user's file; -1 means no
        // family has been chosen yet.
        FAMILY_ID = getUserTable(context).getInt(FAMILY_ID_NAME, -1);
    }

    public int getFamilyId() {
        // Returns only the cached value without reading storage, so it reflects the last
        // loadFamilyId or changeFamily call.
        return FAMILY_ID;
    }

    public void changeFamily(Context context, int familyId) {
        SharedPreferences sharedPreferences = getUserTable(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The cache and the file are updated together, so getFamilyId matches what a later
        // loadFamilyId would read.
        FAMILY_ID = familyId;
        editor.putInt(FAMILY_ID_NAME, FAMILY_ID);
        editor.commit();
    }

    /**
     * 设置传感器报警开关
     * @param context
     * @param devMac
     * @param alert 报警开关
     */
    public void setSensorDeviceAlert(Context context, String devMac, boolean alert) {
        SharedPreferences sharedPreferences = getUserTable(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The key is the MAC with alert appended, for example AA01alert, in the current user's
        // file.
        editor.putBoolean(devMac + "alert", alert);
        editor.commit();
    }

    /**
     * 获取传感器设备状态
     * @param context
     * @param mac
     * @return
     */
    public boolean getSensorDeviceAlert(Context context, String mac) {
        SharedPreferences sharedPreferences = getUserTable(context);
        // A sensor that was never set reads as alert off.
        return sharedPreferences.getBoolean(mac + "alert", false);
    }


    /**
     * 获取指定设备，指定开关状态的roomid
     * @param context
     * @param mac
     * @param lightIndex
     * @return
     */
    public int getDeviceRoomId(Context context, String mac, int lightIndex){
        SharedPreferences sharedPreferences = getUserTable(context);
        // The key joins the prefix, the MAC, the switch index and a suffix, so MAC AA01 with index
        // 2 gives DevAA012roomId; -1 means no room is recorded.
        return sharedPreferences.getInt("Dev" + mac + lightIndex + "roomId", -1);
    }

    /**
     * 设置指定设备，指定开关的roomid
     * @param context
     * @param mac
     * @param lightIndex
     * @param roomId
     */
    public void setDeviceRoomId(Context context, String mac, int lightIndex, int roomId) {
        SharedPreferences sharedPreferences = getUserTable(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Builds the key exactly as getDeviceRoomId does; any change here must be matched there,
        // or reads will miss the stored value.
        editor.putInt("Dev" + mac + lightIndex + "roomId", roomId);
        editor.commit();
    }


    /**
     * 获取指定设备指定开关在指定id的position
     * @param context
     * @param mac
     * @param lightIndex
     * @param roomId
     * @return
     */
    public int getDeviceRoomPosition(Context context, String mac, int lightIndex, int roomId) {
        SharedPreferences sharedPreferences = getUserTable(context);
        // Positions are stored per room, so a switch moved to another room keeps its old position
        // under the old room id; room 5 gives DevAA012roomId5position.
        return sharedPreferences.getInt("Dev" + mac + lightIndex + "roomId" + roomId + "position", -1);
    }

    /**
     * 记录指定设备指定开关在指定id的position
     * @param context
     * @param mac
     * @param lightIndex
     * @param roomId
     * @param position
     */
    public void setDeviceRoomPosition(Context context, String mac, int lightIndex, int roomId, int position) {
        SharedPreferences sharedPreferences = getUserTable(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Dev" + mac + lightIndex + "roomId" + roomId + "position", position);
        editor.commit();
    }


    /**
     * 获取指定遥控器的roomid
     * @param context
     * @param id
     * @return
     */
    public int getYKRoomId(Context context, int id){
        SharedPreferences sharedPreferences = getUserTable(context);
        // For id 3 the key is YK3roomId; -1 when no room is stored.
        return sharedPreferences.getInt("YK" + id + "roomId", -1);
    }

    /**
     * 设置指定遥控器的roomid
     * @param context
     * @param id
     * @param roomId
     */
    public void setYKRoomId(Context context, int id, int roomId) {
        SharedPreferences sharedPreferences = getUserTable(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("YK" + id + "roomId", roomId);
        editor.commit();
    }

    /**
     * 获取指定遥控器的在指定id的position
     * @param context
     * @param id
     * @param roomId
     * @return
     */
    public int getYKRoomPosition(Context context, int id, int roomId) {
        SharedPreferences sharedPreferences = getUserTable(context);
        // Uses the same layout as the device position keys, so id 3 in room 5 uses
        // YK3roomId5position; -1 when absent.
        return sharedPreferences.getInt("YK" + id + "roomId" + roomId + "position", -1);
    }

    /**
     * 记录指定遥控器的在指定id的position
     * @param context
     * @param id
     * @param roomId
     * @param position
     */
    public void setYKRoomPosition(Context context, int id, int roomId, int position) {
        SharedPreferences sharedPreferences = getUserTable(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("YK" + id + "roomId" + roomId + "position", position);
        editor.commit();
    }

    /**
     * 获取指定摄像头的roomid
     * @param context
     * @param cameraId
     * @return
     */
    public int getCameraRoomId(Context context, int cameraId){
        SharedPreferences sharedPreferences = getUserTable(context);
        // For camera 4 the key is Cam4roomId; -1 when none is stored.
        return sharedPreferences.getInt("Cam" + cameraId + "roomId", -1);
    }

    /**
     * 设置指定摄像头的roomid
     * @param context
     * @param cameraId
     * @param roomIndex
     */
    public void setCameraRoomId(Context context, int cameraId, int roomIndex) {
        SharedPreferences sharedPreferences = getUserTable(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The roomIndex argument is stored under the same roomId key that getCameraRoomId reads.
        editor.putInt("Cam" + cameraId + "roomId", roomIndex);
        editor.commit();
    }


    // 标识遥控器、红外设备房间信息在sqlite中是否旧版
    public boolean getYKIRIsClearSqlite(Context context) {
        // These sqlite flags default to false and live in the per-user file, so each user is
        // flagged separately.
        return getUserTable(context).getBoolean("SQLITE_YKIR_CLEAR", false);
    }

    public void setYKIRIsClearSqlite(Context context, boolean isClear) {
        SharedPreferences sharedPreferences = getUserTable(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("SQLITE_YKIR_CLEAR", isClear);
        editor.commit();
    }

    // 标识房间列表在sqlite中是否旧版
    public boolean getRoomIsClearSqlite(Context context) {
        return getUserTable(context).getBoolean("SQLITE_ROOM_CLEAR", false);
    }

    public void setRoomIsClearSqlite(Context context, boolean isClear) {
        SharedPreferences sharedPreferences = getUserTable(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("SQLITE_ROOM_CLEAR", isClear);
        editor.commit();
    }

    // 标识网关合集信息在sqlite中是否旧版
    public boolean getGWIsClearSqlite(Context context) {
        return getUserTable(context).getBoolean("SQLITE_GW_CLEAR", false);
    }

    public void setGWIsClearSqlite(Context context, boolean isClear) {
        SharedPreferences sharedPreferences = getUserTable(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("SQLITE_GW_CLEAR", isClear);
        editor.commit();
    }

    // 标识摄像头信息在sqlite中是否旧版
    public boolean getCameraIsClearSqlite(Context context) {
        return getUserTable(context).getBoolean("SQLITE_CAMERA_CLEAR", false);
    }

    public void setCameraIsClearSqlite(Context context, boolean isClear) {
        SharedPreferences sharedPreferences = getUserTable(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("SQLITE_CAMERA_CLEAR", isClear);
        editor.commit();
    }

    // 标识是否首次运行
    public void setIsFirst(Context context, boolean isFirst) {
        // The first-run flag is app-wide in the shared file, not per user.
        SharedPreferences sharedPreferences = getSRTable(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isFirst", isFirst);
        editor.commit();
    }

    public boolean getIsFirst(Context context) {
        // True until setIsFirst stores something else.
        return getSRTable(context).getBoolean("isFirst", true);
    }

    // 设置家庭网关设备版本
    public void setFamilyGatewayDeviceVer(Context context, int familyId, int gatewayDeviceVer) {
        SharedPreferences.Editor editor = getSRTable(context).edit();
        // Version counters sit in the shared file, keyed only by family id, so every user of a
        // family on this install shares them.
        editor.putInt(TAG_GATEWAY_DEVICE_VER + familyId, gatewayDeviceVer);
        editor.commit();
    }

    // 获取家庭网关设备版本
    public int getFamilyGatewayDeviceVer(Context context, int familyId) {
        SharedPreferences sharedPreferences = getSRTable(context);
        // 0 for a family that has no counter yet.
        return sharedPreferences.getInt(TAG_GATEWAY_DEVICE_VER + familyId, 0);
    }

    // 设置家庭摄像头版本
    public void setFamilyCameraVer(Context context, int familyId, int cameraVer) {
        SharedPreferences.Editor editor = getSRTable(context).edit();
        editor.putInt(TAG_CAMERA_VER + familyId, cameraVer);
        editor.commit();
    }

    // 获取家庭摄像头版本
    public int getFamilyCameraVer(Context context, int familyId) {
        SharedPreferences sharedPreferences = getSRTable(context);
        return sharedPreferences.getInt(TAG_CAMERA_VER + familyId, 0);
    }

    // 设置家庭红外设备版本
    public void setFamilyIrVer(Context context, int familyId, int irVer) {
        SharedPreferences.Editor editor = getSRTable(context).edit();
        editor.putInt(TAG_IR_VER + familyId, irVer);
        editor.commit();
    }

    // 获取家庭红外设备版本
    public int getFamilyIrVer(Context context, int familyId) {
        SharedPreferences sharedPreferences = getSRTable(context);
        return sharedPreferences.getInt(TAG_IR_VER + familyId, 0);
    }
    // 设置家庭房间版本
    public void setFamilyRoomVer(Context context, int familyId, int roomVer) {
        SharedPreferences.Editor editor = getSRTable(context).edit();
        editor.putInt(TAG_ROOM_VER + familyId, roomVer);
        editor.commit();
    }

    //设置UID
    public void setUserID(Context context, int uid) {
        SharedPreferences.Editor editor = getSRTable(context).edit();
        // getUID returns 0 while this key is unset.
        editor.putInt(TAG_UID + TAG_UID, uid);
        editor.commit();
    }
    public int getUID(Context context) {
        return getSRTable(context).getInt(TAG_UID + TAG_UID, 0);
    }

    //设置UIP
    public void setUserIP(Context context, String IP) {
        SharedPreferences.Editor editor = getSRTable(context).edit();
        editor.putString(TAG_IP + TAG_IP, IP);
        editor.commit();
    }
    public String getIP(Context context) {
        return getSRTable(context).getString(TAG_IP + TAG_IP, "");
    }
    //设置RealIve
    public void setRealive(Context context) {
        SharedPreferences.Editor editor = getSRTable(context).edit();
        // Stores the current wall-clock time in milliseconds; getRealive returns 0 until this has
        // run once.
        editor.putLong(TAG_ALIVE + TAG_ALIVE, System.currentTimeMillis());
        editor.commit();
    }
    public Long getRealive(Context context) {
        return getSRTable(context).getLong(TAG_ALIVE + TAG_ALIVE, 0);
    }

    // 获取家庭房间版本
    public int getFamilyRoomVer(Context context, int familyId) {
        SharedPreferences sharedPreferences = getSRTable(context);
        return sharedPreferences.getInt(TAG_ROOM_VER + familyId, 0);
    }

    /**
     * 增加相应的版本
     * @param context
     * @param familyid
     * @param type 1是房间 2是网关合集 3是遥控器 4是摄像机
     */
    public void updateVer(Context context, int familyid, int type) {
        // Type 1 bumps only the room counter. Types 2, 3 and 4 bump the gateway, IR or camera
        // counter and then the room counter too, and any other value changes nothing. For example,
        // family 7 with room version 3 and type 2 ends with room version 4 and a gateway version
        // one higher.
        switch (type) {
            case 1: {
                // getSPManager() returns this same instance, and each step reads the stored value,
                // adds one and commits before the next step runs.
                getSPManager().setFamilyRoomVer(context, familyid, getFamilyRoomVer(context, familyid) + 1);
                break;
            }
            case 2: {
                getSPManager().setFamilyGatewayDeviceVer(context, familyid, getFamilyGatewayDeviceVer(context, familyid) + 1);
                getSPManager().setFamilyRoomVer(context, familyid, getFamilyRoomVer(context, familyid) + 1);
                break;
            }
            case 3: {
                getSPManager().setFamilyIrVer(context, familyid, getFamilyIrVer(context, familyid) + 1);
                getSPManager().setFamilyRoomVer(context, familyid, getFamilyRoomVer(context, familyid) + 1);
                break;
            }
            case 4: {
                getSPManager().setFamilyCameraVer(context, familyid, getFamilyCameraVer(context, familyid) + 1);
                getSPManager().setFamilyRoomVer(context, familyid, getFamilyRoomVer(context, familyid) + 1);
                break;
            }
        }
    }


    public List<String> getYKRomete(Context context, int familyId)
    {
        List<String> mac_list = new ArrayList<>();
        SharedPreferences sharedPreferences = getSRTable(context);
        // A family's list is one JSON string of the form {romete_mac:[...]} stored under YK_ROMETE
        // plus the family id, for example YK_ROMETE7.
        String jsString = sharedPreferences.getString("YK_ROMETE" + familyId,"");
        try {
            // When nothing is stored, the empty string fails to parse; the JSONException is caught
            // and an empty list is returned, so callers never get null.
            JSONArray jar = new JSONObject(jsString).getJSONArray("romete_mac");
            for(int i = 0; i < jar.length();i ++)
            {
                mac_list.add((String)jar.get(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mac_list;
    }

    public void setYKRomete(Context context, int familyId, String mac)
    {
        JSONObject jsobj = new JSONObject();
        JSONArray ja = new JSONArray();
        // Rewrites the whole list: existing MACs keep their order and a new one is added at the
        // end.
        List<String> yks = getYKRomete(context,familyId);
        // A MAC that is already present leaves the list unchanged, so this method adds no
        // duplicates.
        if(!yks.contains(mac))
            yks.add(mac);
        for(String s : yks)
        {
            ja.put(s);
        }
        try {
            jsobj.put("romete_mac",ja);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = getSRTable(context).edit();
        // Replaces the previous JSON string for this family with the rebuilt one.
        editor.putString("YK_ROMETE" + familyId,jsobj.toString());
        editor.commit();
    }

    public void removeYKRomete(Context context, int familyId, String mac)
    {
        JSONObject jsobj = new JSONObject();
        JSONArray ja = new JSONArray();
        List<String> yks = getYKRomete(context,familyId);
        // The list is written back even when the MAC was absent, which also turns a family with
        // nothing stored into an empty array.
        if(yks.contains(mac))
            yks.remove(mac);
        for(String s : yks)
        {
            ja.put(s);
        }
        try {
            jsobj.put("romete_mac",ja);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = getSRTable(context).edit();
        editor.putString("YK_ROMETE" + familyId,jsobj.toString());
        editor.commit();
    }

    /**
     * 保存用户选择的语言
     * @param context
     * @param language
     */
    public void saveLanguage(Context context, String language) {
        SharedPreferences.Editor editor = getSRTable(context).edit();
        editor.putString(LANGUAGE, language);
        editor.commit();
    }

    /**
     * 获取用户选择的语言
     * @param context
     * @return
     */
    public String getLanguage(Context context){
        SharedPreferences sp = getSRTable(context);
        // Falls back to the Chinese language code zh when no language has been saved.
        return sp.getString(LANGUAGE, Locale.CHINESE.getLanguage());
    }

    public void setCameraImage(Context context, String cameraId, String imageName)
    {
        SharedPreferences.Editor editor = getSRTable(context).edit();
        // The image name is the key and the camera id is the value, so getCameraImage looks up a
        // camera id by image name and returns an empty string when none is stored.
        editor.putString(imageName, cameraId);
        editor.commit();
    }

    public String getCameraImage(Context context, String imageName)
    {
        return getSRTable(context).getString(imageName, "");
    }
}
