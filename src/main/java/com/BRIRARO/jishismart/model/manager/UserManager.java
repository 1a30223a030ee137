/*
 * Holds the logged-in user. resolveLoginResult reads a login response, publishes the session id to
 * NetManager, saves phone, session, uid and ip through SPManager, makes the new UserModel current
 * and starts DoorRegistService. logout clears MQTT state, the user, the current family, the
 * session id and the current room, leaving FamilyManager's familyList untouched.
 */
package com.BRIRARO.jishismart.model.manager;

import android.content.Context;
import android.content.Intent;

import com.BRIRARO.jishismart.model.UserModel;
import com.BRIRARO.jishismart.service.DoorRegistService;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
    /**
     * Null before login and after logout; FamilyManager uses it as the parent of the user's own
     * families.
     */
    private UserModel currentUser;

    private static volatile UserManager userManager = null;

    public UserManager() {
    }

    public static UserManager getUserManager() {
        if (userManager == null) {
            synchronized (UserManager.class) {
                if (userManager == null) {
                    userManager = new UserManager();
                }
            }
        }
        return userManager;
    }

    public void setCurrentUser(UserModel currentUser) {
        this.currentUser = currentUser;
    }

    public void clearCurrentUser() {
        this.currentUser = null;
    }

    public UserModel getCurrentUser() {
        return currentUser;
    }


    /**
     * 解析登录结果
     */
    public void resolveLoginResult(Context context, JSONObject jsonObject) throws JSONException {
        String sessionId = jsonObject.getString("session_id");
        // Set before the other fields are read, so a JSONException further down leaves the new
        // session in place while currentUser stays unchanged.
        NetManager.USER_SESSION = sessionId;

        int uid = jsonObject.getInt("uid");
        String phone = jsonObject.getString("phone");

        //缓存SESSEIONID
        SPManager.getSPManager().saveUser(context, phone, sessionId);

        //用户信息
        String qrId = jsonObject.getString("qr_id");
        UserModel userModel = new UserModel(uid, phone, qrId);
        String email = jsonObject.getString("email");
        // A JSON null read with getString arrives as the text "null" and is stored as empty; other
        // fields get no such handling.
        email = "null".equals(email) ? "" : email;
        userModel.email = email;
        userModel.sex = jsonObject.getString("sex");
        // Same head URL rule as for shared-family owners: the jishismart.img property or its
        // default, then the header path and head_id.
        userModel.head = System.getProperty("jishismart.img", "http://www.homeimg.example/") + "Public/img/header/" +
                jsonObject.getString("head_id");
        userModel.name = jsonObject.getString("name");
        userModel.camera_userid = jsonObject.getString("camera_userid");
        userModel.camera_verify1= jsonObject.getString("camera_verify1");
        userModel.camera_verify2 = jsonObject.getString("camera_verify2");
        userModel.session1 = jsonObject.getString("session1");
        userModel.session2 = jsonObject.getString("session2");
        userModel.ip = jsonObject.getString("ip");
        // The user becomes current only after every field has parsed.
        setCurrentUser(userModel);

        SPManager.getSPManager().setUserID(context, uid);
        SPManager.getSPManager().setUserIP(context, userModel.ip);
        // Starts DoorRegistService on each successful parse, after uid and ip are saved.
        DoorRegiest(context);

    }

    public void DoorRegiest(Context context){
        // An explicit Intent for DoorRegistService; each call delivers a new start request to that
        // service.
        Intent intent = new Intent(context, DoorRegistService.class);
        context.startService(intent);
    }

    /**
     * 用户登出
     */
    public void logout() {
        //登出平台
        MqttManager.getMqttManager().clear();
        //清除当前用户
        clearCurrentUser();
        //清除当前家庭
        FamilyManager.getFamilyManager().clearCurrentFamily();
        //清除session
        NetManager.USER_SESSION = "";
        //清空房间
        RoomManager.getRoomManager().clearCurrentRoom();
    }
}
