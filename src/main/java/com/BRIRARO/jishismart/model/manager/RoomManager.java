/*
 * Tracks the selected room of the selected family and rebuilds that family's rooms from a
 * room_list JSON object. resolveGetRoomResult clears the old rooms, creates a RoomModel per entry,
 * records in SPManager which room each device, camera and ir entry belongs to and its position,
 * then selects the first room. Every method that reaches the family's rooms reads FamilyManager's
 * current family, so one must be selected before they are called.
 */
package com.BRIRARO.jishismart.model.manager;

import android.content.Context;

import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.RoomModel;
import com.BRIRARO.jishismart.util.Manager.SPManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomManager {

    private final int LIVINGROOM = 0;
    private final int MAIN_BEDROOM = 1;
    private final int SUB_BEDROOM = 2;
    private final int WASHROOM = 3;
    private final int KITCHEN = 4;

    /**
     * Read by getRoomType; positions 0 to 4 only, anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    private final String[] roomTypes = new String[]{"客厅", "主卧", "次卧", "洗手间", "厨房"};

    /**
     * Null until setCurrentRoom runs; getCurrentRoom falls back to the family's first room while
     * it is null.
     */
    private RoomModel currentRoom;

    private static volatile RoomManager roomManager = null;

    public RoomManager() {
    }

    public static RoomManager getRoomManager() {
        if (roomManager == null) {
            synchronized (RoomManager.class) {
                if (roomManager == null) {
                    roomManager = new RoomManager();
                }
            }
        }
        return roomManager;
    }

    /**
     * 设置当前房间
     */
    public void setCurrentRoom(int position) {
        // position must be a valid index into the current family's rooms, or List.get throws.
        currentRoom = FamilyManager.getFamilyManager().getCurrentFamily().rooms.get(position);
    }

    /**
     * @return 返回当前房间
     */
    public RoomModel getCurrentRoom() {
        // The fallback room is returned but not stored. Null if no family is selected; if the
        // family has no rooms, currentRoom itself, still null, is returned.
        if (currentRoom == null) {
            FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
            if (familyModel == null) {
                return null;
            }
            if (!familyModel.rooms.isEmpty()) {
                return FamilyManager.getFamilyManager().getCurrentFamily().rooms.get(0);
            }
        }
        return currentRoom;
    }

    /**
     * 清除当前房间
     */
    public void clearCurrentRoom() {
        currentRoom = null;
    }

    public String getRoomType(int position) {
        return roomTypes[position];
    }

    public void resolveGetRoomResult(Context context, JSONObject jsonObject) throws JSONException {
        // Old rooms are cleared with clear(context, false) before the list is emptied and
        // refilled.
        for (RoomModel rm : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
            rm.clear(context, false);
        }
        FamilyManager.getFamilyManager().getCurrentFamily().rooms.clear();
        JSONArray roomList = jsonObject.getJSONArray("room_list");
        for (int i = 0; i < roomList.length(); i++) {
            JSONObject temp = roomList.getJSONObject(i);
            int rid;
            // rid is captured here so the device, camera and ir entries below are tied to this
            // room.
            RoomModel roomModel = new RoomModel(rid = temp.getInt("id")
                    , temp.getString("room_name")
                    , temp.getInt("is_main")
                    , temp.getString("room_img"));
            FamilyManager.getFamilyManager().getCurrentFamily().rooms.add(roomModel);
            JSONArray equipment = temp.getJSONArray("equipment");
            for (int z = 0; z < equipment.length(); z++) {
                JSONObject temp2 = equipment.getJSONObject(z);
                // Devices are keyed by mac plus index; a null position becomes -1, otherwise the
                // string goes through Integer.parseInt, which throws NumberFormatException on
                // non-numeric text.
                SPManager.getSPManager().setDeviceRoomId(context, temp2.getString("mac"), temp2.getInt("index"), rid);
                SPManager.getSPManager().setDeviceRoomPosition(context, temp2.getString("mac"), temp2.getInt("index"), rid, temp2.isNull("position") ? -1 : Integer.parseInt(temp2.getString("position")));
            }
            JSONArray camera = temp.getJSONArray("camera");
            for (int o = 0; o < camera.length(); o++) {
                JSONObject temp2 = camera.getJSONObject(o);
                SPManager.getSPManager().setCameraRoomId(context, temp2.getInt("id"), rid);
            }
            // ir entries are keyed by id and follow the same -1 rule for a null position.
            JSONArray yks = temp.getJSONArray("ir");
            for (int p = 0; p < yks.length(); p++) {
                JSONObject temp2 = yks.getJSONObject(p);
                SPManager.getSPManager().setYKRoomId(context, temp2.getInt("id"), rid);
                SPManager.getSPManager().setYKRoomPosition(context, temp2.getInt("id"), rid, temp2.isNull("position") ? -1 : Integer.parseInt(temp2.getString("position")));
            }
        }
        // Needs at least one entry in room_list; with none, get(0) throws
        // IndexOutOfBoundsException.
        RoomManager.getRoomManager().setCurrentRoom(0);
    }
}
