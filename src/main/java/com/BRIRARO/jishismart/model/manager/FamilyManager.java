/*
 * Keeps the app's list of families and the selected one, with lookups over the selected family's
 * rooms, gateways, scenes and devices. resolveGetFamilyResult fills familyList from a JSON object,
 * own families first and then families shared by other users, then restores the saved family
 * through setCurrentFamily and writes the chosen id back to SPManager. Most lookups read
 * currentFamily and return null, 0 or -1 when none is set. The duplicate-name checks dereference
 * it directly, so a family must be selected before they run. operateSecurity sends arm or disarm
 * commands to alert sensors over MQTT and to cameras over P2P, and reports counts.
 */
package com.BRIRARO.jishismart.model.manager;

import android.content.Context;
import android.widget.EditText;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.CameraModel;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.GatewayModel;
import com.BRIRARO.jishismart.model.RoomModel;
import com.BRIRARO.jishismart.model.SceneModel;
import com.BRIRARO.jishismart.model.UserModel;
import com.BRIRARO.jishismart.model.YKModel;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.p2p.core.P2PHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyManager {
    /**
     * Holds own and shared families in the order parsed; each entry's isCheck marks whether it is
     * the selected one.
     */
    public List<FamilyModel> familyList = new ArrayList<>();
    /**
     * Either null or the entry last chosen by setCurrentFamily; clearCurrentFamily nulls it
     * without resetting that entry's isCheck flag.
     */
    private FamilyModel currentFamily;

    /**
     * volatile so that the double-checked locking in getFamilyManager publishes a fully built
     * instance to other threads.
     */
    private static volatile FamilyManager familyManager = null;

    public FamilyManager() {
    }

    /**
     * Lazily creates the shared instance; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static FamilyManager getFamilyManager() {
        if (familyManager == null) {
            synchronized (FamilyManager.class) {
                if (familyManager == null) {
                    familyManager = new FamilyManager();
                }
            }
        }
        return familyManager;
    }

    /**
     * 设置当前家庭
     *
     * @param familyId 设置哪个
     * @return 当前家庭id
     */
    public int setCurrentFamily(int familyId) {
        // Unchecks the old selection first, so the flag moves even when familyId is not in the
        // list.
        if (currentFamily != null) {
            currentFamily.isCheck = false;
        }
        // Each match is checked and every other entry unchecked; with duplicate ids the last match
        // becomes currentFamily.
        boolean haveSet = false;
        for (FamilyModel fm : familyList) {
            if (fm.id == familyId) {
                fm.isCheck = true;
                currentFamily = fm;
                haveSet = true;
            } else {
                fm.isCheck = false;
            }
        }
        // Falls back to the first family when familyId is absent: with ids [3, 7] and familyId 9,
        // family 3 is selected and 3 returned. On an empty list currentFamily keeps its old value,
        // and its id, or -1 if null, is returned.
        if (!haveSet && familyList.size() > 0) {
            currentFamily = familyList.get(0);
            currentFamily.isCheck = true;
        }
        return currentFamily == null ? -1 : currentFamily.id;
    }

    /**
     * 获取当前家庭
     *
     * @return 返回当前家庭
     */
    public FamilyModel getCurrentFamily() {
        return currentFamily;
    }

    /**
     * 清除当前家庭
     */
    public void clearCurrentFamily() {
        currentFamily = null;
    }

    /**
     * 返回我的家庭name
     */
    public String[] getMyFamilyNames() {
        // Only families flagged isMyFamily, which resolveGetFamilyResult sets for my_family_list
        // entries, in list order; an empty array if there are none.
        List<String> names = new ArrayList<>();
        for (FamilyModel familyModel : familyList) {
            if (familyModel.isMyFamily) {
                names.add(familyModel.name);
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * @return 当前familyId对应的家庭
     */
    public FamilyModel getFamily(int familyId) {
        // Linear search over all families; the first with a matching id wins, null if none.
        for (FamilyModel f : familyList) {
            if (f.id == familyId) {
                return f;
            }
        }
        return null;
    }

    public String[] getGatewayNames() {
        // Returns null, not an empty array, when no family is selected; otherwise one name per
        // gateway in list order.
        String[] names = null;
        if (currentFamily != null) {
            List<String> strings = new ArrayList<>();
            for (GatewayModel gm : currentFamily.gateways) {
                strings.add(gm.name);
            }
            names = strings.toArray(new String[strings.size()]);
        }
        return names;
    }

    public String[] getSceneNames() {
        // Same rule as getGatewayNames: null with no selected family, else scene names in list
        // order.
        String[] names = null;
        if (currentFamily != null) {
            List<String> strings = new ArrayList<>();
            for (SceneModel scene : currentFamily.scenes) {
                strings.add(scene.name);
            }
            names = strings.toArray(new String[strings.size()]);
        }
        return names;
    }

    /**
     * 解析获取到的家庭结果
     */
    public void resolveGetFamilyResult(Context context, JSONObject jsonObject) throws JSONException {
        // getJSONArray and the typed getters throw JSONException on a missing key, so both list
        // keys and every field read below must be present. Entries are appended to familyList;
        // nothing here removes earlier ones.
        JSONArray family = jsonObject.getJSONArray("my_family_list");
        for (int i = 0; i < family.length(); i++) {
            JSONObject temp = family.getJSONObject(i);
            FamilyModel familyModel = new FamilyModel(temp.getInt("id"), temp.getString("name"), true);
            familyModel.gatewayDeviceVer = temp.getInt("gateway_version");
            familyModel.irVer = temp.getInt("remote_version");
            familyModel.cameraVer = temp.getInt("camera_version");
            familyModel.roomVer = temp.getInt("room_version");
            // Own families take the user held by UserManager as parent, so resolveLoginResult must
            // have run first for parent to be non-null.
            familyModel.parent = UserManager.getUserManager().getCurrentUser();
            // Adds through the singleton rather than this, so a call on another instance still
            // fills the shared list.
            FamilyManager.getFamilyManager()
                    .familyList
                    .add(familyModel);
        }
        JSONArray other = jsonObject.getJSONArray("other_family_list");
        for (int i = 0; i < other.length(); i++) {
            JSONObject temp = other.getJSONObject(i);
            FamilyModel familyModel = new FamilyModel(temp.getInt("id"), temp.getString("name"), false);
            // A shared family's parent is a new UserModel built from the owner's pid, phone,
            // qr_id, name, head and camera fields in the same entry.
            UserModel userModel = new UserModel(temp.getInt("pid"), temp.getString("phone"), temp.getString("qr_id"));
            userModel.name = temp.getString("pname");
            NetManager.getNetManager();
            // The head URL is the jishismart.img system property, or its default, followed by the
            // header path and head_id.
            userModel.head = System.getProperty("jishismart.img", "http://www.homeimg.example/") + "Public/img/header/" + temp.getString("head_id");
            userModel.camera_userid = temp.getString("camera_userid");
            userModel.camera_verify1 = temp.getString("camera_verify1");
            userModel.camera_verify2 = temp.getString("camera_verify2");
            familyModel.gatewayDeviceVer = temp.getInt("gateway_version");
            familyModel.irVer = temp.getInt("remote_version");
            familyModel.cameraVer = temp.getInt("camera_version");
            familyModel.roomVer = temp.getInt("room_version");
            familyModel.parent = userModel;
            FamilyManager.getFamilyManager()
                    .familyList
                    .add(familyModel);
        }
        // Restores the saved family id; setCurrentFamily may substitute the first family, and that
        // effective id, or -1, is saved back through changeFamily.
        int id = SPManager.getSPManager().getFamilyId();
        id = FamilyManager.getFamilyManager().setCurrentFamily(id);
        SPManager.getSPManager().changeFamily(context, id);
    }

    /**
     * 当前家庭中是否有房间名位于该内容开头
     *
     * @param name 以房间名开头的内容
     * @return 对应的房间
     */
    public RoomModel containsRoomName(String name) {
        // Returns the first room, in list order, whose name starts the given text: rooms "Kitchen"
        // and "Bed" with name "Kitchen light" give Kitchen. A room with an empty name matches any
        // input, and name must be non-null when a family is selected.
        if (currentFamily != null) {
            for (RoomModel roomModel : currentFamily.rooms) {
                if (name.contains(roomModel.name)) {
                    if (name.indexOf(roomModel.name) == 0) {
                        return roomModel;
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * @return 当前家庭的房间names
     */
    public String[] getRoomNames() {
        String[] names = null;
        if (currentFamily == null) {
            return names;
        }
        List<String> strings = new ArrayList<>();
        for (RoomModel rm : currentFamily.rooms) {
            strings.add(rm.name);
        }
        names = strings.toArray(new String[strings.size()]);
        return names;
    }

    /**
     * 根据房间id获得房间在list的位置
     *
     * @param id 房间id
     * @return 房间位置
     */
    public int getRoomPositionById(int id) {
        // Returns 0 when no family is selected or no room has the id, the same value as a match at
        // index 0.
        int pos = 0;
        if (currentFamily != null) {
            for (int i = 0; i < currentFamily.rooms.size(); i++) {
                RoomModel roomModel = currentFamily.rooms.get(i);
                if (id == roomModel.id) {
                    pos = i;
                    break;
                }
            }
            return pos;
        }
        return pos;
    }

    /**
     * 由id获得room
     *
     * @param id roomid
     * @return roommodel
     */
    public RoomModel getRoomById(int id) {
        // Null both when no family is selected and when no room in the current family has the id.
        if (currentFamily != null) {
            for (int i = 0; i < currentFamily.rooms.size(); i++) {
                RoomModel roomModel = currentFamily.rooms.get(i);
                if (id == roomModel.id) {
                    return roomModel;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * 设备网关名
     *
     * @param uuid 网关uuid
     * @return 返回网关name
     */
    public String getGatewayName(String uuid) {
        String result = null;
        if (currentFamily != null) {

            // uuid is called on each gateway, so gateways need a non-null uuid; the name of the
            // first one equal to the argument is returned.
            for (GatewayModel gm : currentFamily.gateways) {
                if (gm.uuid.equals(uuid)) {
                    return gm.name;
                }
            }
        }
        return result;
    }

    public boolean haveSameCameraInRoom(Context context,String name, int roomPosition, EditText text) {
        // roomPosition is turned into a room id by the current family and that id into a room;
        // getCurrentFamily() is dereferenced, so a family must be selected. When a camera of that
        // name exists, the error text is set on the EditText and true is returned.
        RoomModel roomModel = FamilyManager.getFamilyManager().getCurrentFamily().getRoom(FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomPosition));
        if (roomModel != null) {
            CameraModel cameraModel = roomModel.findCamera(name);
            if (cameraModel != null) {
                text.setError(context.getString(R.string.same_name_device_already));
                return true;
            }
        }
        return false;
    }
    public boolean haveSameDeviceInRoom(Context context,String name, int roomPosition, EditText text) {
        // Same check as haveSameCameraInRoom, but against the room's devices through findDev.
        RoomModel roomModel = FamilyManager.getFamilyManager().getCurrentFamily().getRoom(FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomPosition));
        if (roomModel != null) {
            DeviceModel deviceModel = roomModel.findDev(name);
            if (deviceModel != null) {
                text.setError(context.getString(R.string.same_name_device_already));
                return true;
            }
        }
        return false;
    }

    public boolean haveSameYKInRoom(Context context,String name, int roomPosition, EditText text) {
        // Same check as haveSameCameraInRoom, but against the room's YK entries through findYK.
        RoomModel roomModel = FamilyManager.getFamilyManager().getCurrentFamily().getRoom(FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomPosition));
        if (roomModel != null) {
            YKModel ykModel = roomModel.findYK(name);
            if (ykModel != null) {
                text.setError(context.getString(R.string.same_name_device_already));
                return true;
            }
        }
        return false;
    }


    /**
     * 操作布撤防
     *
     * @param value 是否为布防 1布防 0撤防
     * @return int[0]:设备总数 int[1]:开启设备数
     */
    public int[] operateSecurity(int value) {
        // With no family selected nothing is sent and {0, 0} is returned.
        if (FamilyManager.getFamilyManager().getCurrentFamily() == null) {
            return new int[]{0, 0};
        }
        int total = 0;
        int open = 0;
        // Only devices that DeviceManager classes as alert sensors count; open counts those at
        // value 1 before the command, and a command is sent only when the value differs from the
        // target.
        for (GatewayModel gatewayModel : FamilyManager.getFamilyManager().getCurrentFamily().gateways) {
            for (DeviceModel deviceModel : gatewayModel.devices) {
                if (DeviceManager.getDeviceManager().isAlertSensor(deviceModel.type)) {
                    total++;
                    if (deviceModel.value == 1) {
                        open++;
                    }
                    if (deviceModel.value != value)
                        MqttManager.getMqttManager().operate(deviceModel, value);
                }
            }
        }
        // Every camera in every room counts, with no type filter; commands go through
        // setRemoteDefence with the camera id as a string and the password passed through
        // EntryPassword.
        for (RoomModel roomModel : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
            for (CameraModel cameraModel : roomModel.cameras) {
                total++;
                if (cameraModel.value == 1) {
                    open++;
                }
                if (cameraModel.value != value)
                    P2PHandler.getInstance().setRemoteDefence(String.valueOf(cameraModel.cameraId), P2PHandler.getInstance().EntryPassword(cameraModel.password), value);
            }
        }
        // Counts reflect values read before sending, and local values are not changed here: two
        // sensors at 1 and 0 plus one camera at 0, with value 1, give {3, 1} and send commands to
        // the second sensor and the camera.
        return new int[]{total, open};
    }
}
