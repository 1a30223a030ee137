/*
 * Keeps local greenDAO tables of a family's rooms, gateways, cameras, remotes and IR codes in step
 * with server JSON, and rebuilds that same JSON from the tables. Each import method first deletes
 * the family's old rows, then parses the payload into entities, bulk-inserts them, and saves the
 * current family's version in SPManager. The query methods rebuild the JSON and pass it to one of
 * four listeners, which must be set beforehand, usually on MainActivity's UI thread. Room device
 * lists and gateway equipment are flattened into delimited strings, and IR rows are tied to their
 * remote by the remote's uuid. save and delete take one of five type constants for single-row
 * upsert and removal, and clearSqlite wipes every table.
 */
package com.BRIRARO.jishismart.greendao;

import android.content.Context;

import com.BRIRARO.jishismart.greendao.model.CameraInfo;
import com.BRIRARO.jishismart.greendao.model.GatewayInfo;
import com.BRIRARO.jishismart.greendao.model.IRInfo;
import com.BRIRARO.jishismart.greendao.model.RoomInfo;
import com.BRIRARO.jishismart.greendao.model.YKInfo;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.Manager.GreenDaoManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.view.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据库操作帮助类
 */
public class DaoHelper {
    /**
     * Created lazily by getHelper; all callers share one instance, and with it the listener fields
     * below.
     */
    private static DaoHelper helper = null;
    /**
     * Each query method reports to its own listener field and dereferences it without a null
     * check, so the matching setter must run before the query.
     */
    private QueryComplete myqueryRoomComplete;//查询房间信息
    private QueryComplete myqueryGatewayComplete;//查询网关信息
    private QueryComplete myqueryCameraComplete;//查询摄像头信息
    private QueryComplete myqueryYKIRComplete;//查询遥控红外信息

    /**
     * Type codes for save and delete, not data versions. Because they are final ints set to
     * constants, they can serve as case labels, and each value selects one entity class to cast
     * to.
     */
    public final int ROOM_VERSION = 1;//灵智慧房间版本号
    public final int GATEWAY_VERSION = 2;//灵智慧网关版本号
    public final int YK_VERSION = 3;//灵智慧遥控版本号
    public final int IR_VERSION = 4;//灵智慧红外版本号
    public final int CAMERAY_VERSION = 5;//灵智慧摄像头版本号

    /**
     * The null check is repeated inside the lock so that two threads racing past the first check
     * still create only one instance.
     */
    public static DaoHelper getHelper() {
        if (helper == null) {
            synchronized (DaoHelper.class) {
                if (helper == null) {
                    helper = new DaoHelper();
                }
            }
        }
        return helper;
    }

    /**
     * 设置查询房间信息回调
     */
    public void setOnQueryRoomCompleteListern(QueryComplete queryRoomComplete) {
        // Replaces any earlier listener. Since the helper is shared, only the most recently set
        // listener receives room query results.
        this.myqueryRoomComplete = queryRoomComplete;
    }

    /**
     * 设置查询网关信息回调
     */
    public void setOnQueryGWCompleteListern(QueryComplete queryGatewayComplete) {
        this.myqueryGatewayComplete = queryGatewayComplete;
    }


    /**
     * 设置查询摄像头信息回调
     */
    public void setOnQueryCameraCompleteListern(QueryComplete queryCameraComplete) {
        this.myqueryCameraComplete = queryCameraComplete;
    }

    /**
     * 设置查询遥控信息回调
     */
    public void setOnQueryYKCompleteListern(QueryComplete queryYKIRComplete) {
        this.myqueryYKIRComplete = queryYKIRComplete;
    }

    /**
     * 插入房间数据
     */
    public void insertRoomData(final Context context, JSONObject jsonObject, String famliyID) {
        List<RoomInfo> roomInfoList = new ArrayList<>();
        // The delete runs before parsing and outside the try. A malformed payload therefore leaves
        // the family with no rooms and leaves the stored room version unchanged.
        DbManager.getDaoSession(context).getRoomInfoDao().deleteInTx(queryRoom(context, famliyID));//先清除自己的所有数据
        try {
            // A missing room_list, or a missing equipment, camera or ir array in any room, throws
            // and aborts the whole import before anything is inserted.
            JSONArray roomArray = jsonObject.getJSONArray("room_list");
            for (int i = 0; i < roomArray.length(); i++) {
                JSONObject room = roomArray.getJSONObject(i);
                // The result is discarded. The call only makes a room without an id throw before
                // any field is set.
                room.getString("id");

                RoomInfo roomInfo = new RoomInfo();
                roomInfo.setFamily_id(famliyID);
                roomInfo.setRoom_id(room.getString("id"));
                roomInfo.setIs_main(room.getString("is_main"));
                roomInfo.setRoom_name(room.getString("room_name"));
                roomInfo.setRoom_img(room.getString("room_img"));
                // All three accumulators start empty, so a room with no entries stores "" rather
                // than null, which is what the split logic in queryRoomForFid expects.
                String mac = "";
                String camera_id = "";
                String ir_id = "";
                JSONArray equipments = room.getJSONArray("equipment");
                for (int j = 0; j < equipments.length(); j++) {
                    JSONObject equipment = equipments.getJSONObject(j);
                    // For example, mac "AB12", index "3" and position "5" append "AB12_3-5,",
                    // while position "-1" appends "AB12_3,". The mac and index must not contain
                    // ',', '_' or '-', or they cannot be parsed back.
                    mac = mac + placedEntry(equipment.getString("mac") + "_" + equipment.getString("index"), equipment.getString("position"));

                }
                roomInfo.setMac(mac);
                JSONArray cameras = room.getJSONArray("camera");
                for (int k = 0; k < cameras.length(); k++) {
                    JSONObject camera = cameras.getJSONObject(k);
                    // Camera ids carry no position. Ids "7" and "9" are stored as "7,9,".
                    camera_id = camera_id + camera.getString("id") + ",";
                }
                roomInfo.setCamera_id(camera_id);
                JSONArray irs = room.getJSONArray("ir");
                for (int k = 0; k < irs.length(); k++) {
                    JSONObject ir = irs.getJSONObject(k);
                    // Uses the same layout as the equipment string, without the mac part: id "12"
                    // with position "2" becomes "12-2,".
                    ir_id = ir_id + placedEntry(ir.getString("id"), ir.getString("position"));

                }
                roomInfo.setIr_id(ir_id);
                roomInfoList.add(roomInfo);
            }
            // Rooms are inserted only after every room has parsed, so an exception part-way
            // through inserts none of them.
            DbManager.getDaoSession(context).getRoomInfoDao().insertInTx(roomInfoList);//将数据插入到房间列表
            // The saved version is read from FamilyManager's current family, not taken from
            // famliyID. Callers are expected to import the current family.
            SPManager.getSPManager().setFamilyRoomVer(context, FamilyManager.getFamilyManager().getCurrentFamily().id, FamilyManager.getFamilyManager().getCurrentFamily().roomVer);
        } catch (Exception e) {
            // This also catches the NumberFormatException that placedEntry throws for a
            // non-numeric position.
            e.printStackTrace();
        }
    }

    /**
     * 根据家庭ID查询房间列表
     */
    public void queryRoomForFid(final Context context, String Fid) {
        // Reverses the string layout written by insertRoomData and updateRoom, producing
        // {"room_list":[{room_name,id,is_main,room_img,equipment,camera,ir}]}.
        QueryBuilder<RoomInfo> qbuilder = DbManager.getDaoSession(context).getRoomInfoDao().queryBuilder();
        List<RoomInfo> roomInfoList = qbuilder.where(RoomInfoDao.Properties.Family_id.eq(Fid)).list();
        final JSONObject object = new JSONObject();
        JSONArray room_list = new JSONArray();
        for (RoomInfo room : roomInfoList) {
            JSONObject roomobj = new JSONObject();
            JSONArray equipment_list = new JSONArray();
            JSONArray camera_list = new JSONArray();
            JSONArray ir_list = new JSONArray();
            try {
                roomobj.put("room_name", room.getRoom_name());
                roomobj.put("id", room.getRoom_id());
                roomobj.put("is_main", room.getIs_main());
                roomobj.put("room_img", room.getRoom_img());
                // String.split drops trailing empty strings, so "AB12_3-5,CD34_1," yields two
                // elements, and an empty string yields one element, "".
                String[] mac = room.getMac().split(",");
                for (int i = 0; i < mac.length; i++) {
                    // Only the first element is tested. It is empty only when the stored string
                    // was "", which is how an empty list is detected.
                    if (!"".equals(mac[0])) {
                        JSONObject equipment = new JSONObject();
                        equipment.put("mac", mac[i].split("_")[0]);
                        // For "AB12_3-5", the first split on '_' gives mac "AB12" and "3-5", and
                        // the split on '-' gives index "3" and position "5".
                        if (mac[i].contains("-")) {
                            equipment.put("index", mac[i].split("_")[1].split("-")[0]);
                            equipment.put("position", mac[i].split("_")[1].split("-")[1]);
                        } else {
                            equipment.put("index", mac[i].split("_")[1]);
                            // Unplaced entries come back as the number -1, while placed positions
                            // come back as strings.
                            equipment.put("position", -1);
                        }

                        equipment_list.put(equipment);
                    }

                }
                // "7,9," splits to ["7","9"], giving two camera objects. An empty string gives
                // none.
                String[] camera = room.getCamera_id().split(",");
                for (int i = 0; i < camera.length; i++) {
                    if (!"".equals(camera[0])) {
                        JSONObject ca = new JSONObject();
                        ca.put("id", camera[i]);
                        camera_list.put(ca);
                    }
                }
                String[] ir = room.getIr_id().split(",");
                for (int i = 0; i < ir.length; i++) {
                    if (!"".equals(ir[0])) {
                        JSONObject jo = new JSONObject();
                        // "12-2" gives id "12" and position "2". An entry without '-' gives the
                        // whole entry as id and position -1.
                        if (ir[i].contains("-")) {
                            jo.put("id", ir[i].split("-")[0]);
                            jo.put("position", ir[i].split("-")[1]);
                        } else {
                            jo.put("id", ir[i]);
                            jo.put("position", -1);
                        }

                        ir_list.put(jo);
                    }
                }
                roomobj.put("equipment", equipment_list);
                roomobj.put("camera", camera_list);
                roomobj.put("ir", ir_list);
                room_list.put(roomobj);
                // The same array is set under room_list on every pass, so the key exists only if
                // at least one room was read.
                object.put("room_list", room_list);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Ensures the callback always receives a room_list key, even for a family with no rows.
        if (roomInfoList.size() == 0) {
            try {
                object.put("room_list", new JSONArray());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Delivered on the UI thread. The cast requires context to be a MainActivity, and
                // myqueryRoomComplete must already be set.
                myqueryRoomComplete.onQueryComplete(object);
            }
        });
    }

    /**
     * 根据家庭ID查询房间列表
     */
    public List<RoomInfo> queryRoom(final Context context, String Fid) {
        QueryBuilder<RoomInfo> qbuilder = DbManager.getDaoSession(context).getRoomInfoDao().queryBuilder();
        // Returns the entities rather than JSON. insertRoomData uses this list to delete the
        // family's old rows.
        return qbuilder.where(RoomInfoDao.Properties.Family_id.eq(Fid)).list();
    }

    /**
     * 根据房间ID查询指定房间信息
     */
    public RoomInfo queryRoomfromRid(final Context context, String Rid) {
        QueryBuilder<RoomInfo> qbuilder = DbManager.getDaoSession(context).getRoomInfoDao().queryBuilder();
        // greenDAO's unique() returns null when there is no match and throws when more than one
        // row has this room id.
        return qbuilder.where(RoomInfoDao.Properties.Room_id.eq(Rid)).unique();
    }

    /**
     * One stored entry of a room's device or remote list: "key-position," or, for a position of -1
     * (not placed), "key,". A non-numeric position throws NumberFormatException.
     */
    private static String placedEntry(String key, String position) {
        // Example: ("12", "2") gives "12-2," and ("12", "-1") gives "12,".
        return Integer.parseInt(position) != -1 ? key + "-" + position + "," : key + ",";
    }

    /**
     * push 更新房间设备列表
     */
    public void updateRoom(final Context context, String Rid, String Fid, JSONObject jsonObject) {
        // Applies a pushed change to one room's device and IR lists. The name, image, main flag
        // and camera ids are kept when the room exists, and are left unset when it is created
        // here.
        RoomInfo roomInfo = queryRoomfromRid(context, Rid);
        // Decided before parsing, because a room found by id must be updated instead of inserted a
        // second time.
        boolean iseixt = true;//判断是插入还是更新 默认是更新
        if (roomInfo == null) {//若没有查到则数据库不存在则新建并设置是插入
            roomInfo = new RoomInfo();
            roomInfo.setFamily_id(Fid);
            roomInfo.setRoom_id(Rid);
            iseixt = false;//设置是插入
        }
        try {
            String mac = "";
            // The payload must hold both the equipment and ir arrays. Either one missing throws
            // before anything is written.
            JSONArray equipments = jsonObject.getJSONArray("equipment");
            for (int j = 0; j < equipments.length(); j++) {
                JSONObject equipment = equipments.getJSONObject(j);
                // As in insertRoomData, a position of -1 is left out.
                mac = mac + placedEntry(equipment.getString("mac") + "_" + equipment.getString("index"), equipment.getString("position"));
            }
            roomInfo.setMac(mac);
            String ir_id = "";
            JSONArray irs = jsonObject.getJSONArray("ir");
            for (int k = 0; k < irs.length(); k++) {
                JSONObject ir = irs.getJSONObject(k);
                ir_id = ir_id + placedEntry(ir.getString("id"), ir.getString("position"));
            }
            roomInfo.setIr_id(ir_id);
            // The row is written only after both strings are built, so a parse failure leaves the
            // stored room as it was.
            if (!iseixt) {//若是插入就插入
                DbManager.getDaoSession(context).getRoomInfoDao().insert(roomInfo);
            } else {//若是更新就更新
                DbManager.getDaoSession(context).getRoomInfoDao().update(roomInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 插入网关数据
     */
    public void insertGatewayData(final Context context, JSONObject jsonObject, String famliyID) {
        List<GatewayInfo> gatewayInfoList = new ArrayList<>();
        // As with rooms, the family's gateways are removed before the payload is checked, so a
        // failed parse leaves none stored.
        DbManager.getDaoSession(context).getGatewayInfoDao().deleteInTx(queryGateway(context, famliyID));//先清除自己的所有数据
        try {
            JSONArray gatewayArray = jsonObject.getJSONArray("gateway_list");
            for (int i = 0; i < gatewayArray.length(); i++) {
                JSONObject gateway = gatewayArray.getJSONObject(i);
                // The result is discarded. The call only makes a gateway without a uuid throw
                // early.
                gateway.getString("uuid");

                GatewayInfo gatewayInfo = new GatewayInfo();
                gatewayInfo.setFamily_id(famliyID);
                gatewayInfo.setName(gateway.getString("name"));
                gatewayInfo.setGid(gateway.getString("id"));
                gatewayInfo.setUuid(gateway.getString("uuid"));
                String mac = "";
                JSONArray equipments = gateway.getJSONArray("equipment");
                for (int j = 0; j < equipments.length(); j++) {
                    JSONObject equipment = equipments.getJSONObject(j);
                    // Each device is stored as name, type, mac and pass joined by "_jshouse_" and
                    // ended by "&&". For example, ("Lamp","1","AB12","p") becomes
                    // "Lamp_jshouse_1_jshouse_AB12_jshouse_p&&". No field may contain either
                    // separator.
                    mac = mac + equipment.getString("name") + "_jshouse_" + equipment.getString("type") + "_jshouse_" + equipment.getString("mac") + "_jshouse_" + equipment.getString("pass") + "&&";
                }
                gatewayInfo.setEquipment(mac);
                gatewayInfoList.add(gatewayInfo);
            }
            // Inserted in one transaction after every gateway has parsed.
            DbManager.getDaoSession(context).getGatewayInfoDao().insertInTx(gatewayInfoList);
            // Like the room import, this saves the current family's gateway device version,
            // whichever famliyID was passed.
            SPManager.getSPManager().setFamilyGatewayDeviceVer(context, FamilyManager.getFamilyManager().getCurrentFamily().id, FamilyManager.getFamilyManager().getCurrentFamily().gatewayDeviceVer);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 根据家庭ID查询网关列表
     */
    public void queryGatewayForFid(final Context context, String Fid,boolean isService) {
        // Rebuilds {"gateway_list":[{name,id,uuid,equipment:[{name,type,mac,pass}]}]} from the
        // stored equipment strings. isService chooses the thread the listener runs on.
        QueryBuilder<GatewayInfo> qbuilder = DbManager.getDaoSession(context).getGatewayInfoDao().queryBuilder();
        List<GatewayInfo> gatewayInfoList = qbuilder.where(GatewayInfoDao.Properties.Family_id.eq(Fid)).list();
        final JSONObject object = new JSONObject();
        JSONArray gateway_list = new JSONArray();
        for (GatewayInfo gateway : gatewayInfoList) {
            JSONObject gatewayobj = new JSONObject();
            JSONArray equipment_list = new JSONArray();
            try {
                gatewayobj.put("name", gateway.getName());
                gatewayobj.put("id", gateway.getGid());
                gatewayobj.put("uuid", gateway.getUuid());
                String mac = gateway.getEquipment();
                // Trailing empty pieces are dropped by split, so the final "&&" adds no element,
                // and "" yields one empty element.
                String[] arry_mac = mac.split("&&");
                for (int i = 0; i < arry_mac.length; i++) {
                    // An empty first element means the gateway has no equipment, and the inner
                    // loop then adds nothing.
                    if (!"".equals(arry_mac[0])) {
                        JSONObject equipment = new JSONObject();
                        // Each field is found by splitting on "_jshouse_" again and taking
                        // positions 0 to 3, in the order insertGatewayData wrote them.
                        equipment.put("name", arry_mac[i].split("_jshouse_")[0]);
                        equipment.put("type", arry_mac[i].split("_jshouse_")[1]);
                        equipment.put("mac", arry_mac[i].split("_jshouse_")[2]);
                        equipment.put("pass", arry_mac[i].split("_jshouse_")[3]);
                        equipment_list.put(equipment);
                    }

                }
                gatewayobj.put("equipment", equipment_list);
                gateway_list.put(gatewayobj);
                object.put("gateway_list", gateway_list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (gatewayInfoList.size() == 0) {
            try {
                object.put("gateway_list", new JSONArray());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // When isService is true the listener runs on the calling thread and context is never
        // cast. Otherwise context must be a MainActivity.
        if (isService) {
            myqueryGatewayComplete.onQueryComplete(object);//在当前线程直接回调
        } else {//切到ui线程回调
            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    myqueryGatewayComplete.onQueryComplete(object);
                }
            });
        }

    }

    /**
     * 根据UUid查询网关信息
     */
    public GatewayInfo queryGatewayfromUuid(final Context context, String Uuid) {
        QueryBuilder<GatewayInfo> qbuilder = DbManager.getDaoSession(context).getGatewayInfoDao().queryBuilder();
        // save matches gateways by uuid, while delete matches them by Gid through
        // queryGatewayfromGid below.
        return qbuilder.where(GatewayInfoDao.Properties.Uuid.eq(Uuid)).unique();
    }


    /**
     * 根据Gid查询网关信息
     */
    public GatewayInfo queryGatewayfromGid(final Context context, String Gid) {
        QueryBuilder<GatewayInfo> qbuilder = DbManager.getDaoSession(context).getGatewayInfoDao().queryBuilder();
        return qbuilder.where(GatewayInfoDao.Properties.Gid.eq(Gid)).unique();
    }

    /**
     * 根据家庭ID查询网关列表
     */
    public List<GatewayInfo> queryGateway(final Context context, String Fid) {
        QueryBuilder<GatewayInfo> qbuilder = DbManager.getDaoSession(context).getGatewayInfoDao().queryBuilder();
        return qbuilder.where(GatewayInfoDao.Properties.Family_id.eq(Fid)).list();
    }

    /**
     * 插入摄像头数据
     */
    public void insertCameraData(final Context context, JSONObject jsonObject, String famliyID) {
        List<CameraInfo> cameraInfoList = new ArrayList<>();
        // Clears the family's cameras before parsing, in the same way as the room and gateway
        // imports.
        DbManager.getDaoSession(context).getCameraInfoDao().deleteInTx(queryCamera(context, famliyID));//先清除自己的所有数据
        try {
            JSONArray cameraArray = jsonObject.getJSONArray("camera_list");
            for (int i = 0; i < cameraArray.length(); i++) {
                JSONObject camera = cameraArray.getJSONObject(i);
                // The result is discarded. A camera without an id throws here and aborts the
                // import.
                camera.getString("id");

                CameraInfo cameraInfo = new CameraInfo();
                cameraInfo.setFamily_id(famliyID);
                cameraInfo.setName(camera.getString("name"));
                cameraInfo.setPass(camera.getString("pass"));
                cameraInfo.setCid(camera.getString("id"));
                cameraInfoList.add(cameraInfo);
            }
            DbManager.getDaoSession(context).getCameraInfoDao().insertInTx(cameraInfoList);//插入数据
            // Saves the current family's camera version, not one tied to famliyID.
            SPManager.getSPManager().setFamilyCameraVer(context, FamilyManager.getFamilyManager().getCurrentFamily().id, FamilyManager.getFamilyManager().getCurrentFamily().cameraVer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据家庭ID查询摄像头列表
     */
    public void querycameraForFid(final Context context, String Fid) {
        // Emits {"camera_list":[{name,id,pass}]} to the camera listener on MainActivity's UI
        // thread.
        QueryBuilder<CameraInfo> qbuilder = DbManager.getDaoSession(context).getCameraInfoDao().queryBuilder();
        List<CameraInfo> cameraInfoList = qbuilder.where(CameraInfoDao.Properties.Family_id.eq(Fid)).list();
        final JSONObject object = new JSONObject();
        JSONArray camera_list = new JSONArray();
        for (CameraInfo camera : cameraInfoList) {
            JSONObject cameraobj = new JSONObject();
            try {
                cameraobj.put("name", camera.getName());
                cameraobj.put("id", camera.getCid());
                cameraobj.put("pass", camera.getPass());
                camera_list.put(cameraobj);
                // As in the other queries, the key is set only inside the loop, which is why the
                // empty-list branch below is needed.
                object.put("camera_list", camera_list);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (cameraInfoList.size() == 0) {
            try {
                object.put("camera_list", new JSONArray());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // myqueryCameraComplete must be set and context must be a MainActivity before this
                // method is called.
                myqueryCameraComplete.onQueryComplete(object);
            }
        });
    }


    /**
     * 根据cid查询指定摄像头信息
     */
    public CameraInfo queryCamerafromCid(final Context context, String Cid) {
        QueryBuilder<CameraInfo> qbuilder = DbManager.getDaoSession(context).getCameraInfoDao().queryBuilder();
        // Returns null when no camera has this id, and save and delete rely on that null.
        return qbuilder.where(CameraInfoDao.Properties.Cid.eq(Cid)).unique();
    }

    /**
     * 根据家庭ID查询摄像头列表
     */
    public List<CameraInfo> queryCamera(final Context context, String Fid) {
        QueryBuilder<CameraInfo> qbuilder = DbManager.getDaoSession(context).getCameraInfoDao().queryBuilder();
        return qbuilder.where(CameraInfoDao.Properties.Family_id.eq(Fid)).list();
    }

    /**
     * 插入遥控数据
     */
    public void insertYKData(final Context context, JSONObject jsonObject, String famliyID) {
        List<YKInfo> ykInfoList = new ArrayList<>();
        // Only remote rows are deleted here. IR rows are replaced per remote by insertYKIRData, so
        // IR rows of remotes missing from the new list stay stored.
        DbManager.getDaoSession(context).getYKInfoDao().deleteInTx(queryYK(context, famliyID));//先清除自己的所有数据
        try {
            JSONArray ykArray = jsonObject.getJSONArray("remote_list");
            for (int i = 0; i < ykArray.length(); i++) {
                JSONObject yk = ykArray.getJSONObject(i);
                // The remote's uuid, not its id, is the key that IR rows are stored under.
                String ykid = yk.getString("uuid");

                YKInfo ykInfo = new YKInfo();
                ykInfo.setFamily_id(famliyID);
                ykInfo.setYid(yk.getString("id"));
                ykInfo.setUuid(yk.getString("uuid"));
                ykInfo.setName(yk.getString("name"));
                ykInfo.setMac(yk.getString("mac"));
                // The IR rows are written at once, before the remote rows below. If a later remote
                // fails to parse, these IR rows stay stored while no remote rows are inserted.
                insertYKIRData(context, yk.getJSONArray("ir_list"), ykid);
                ykInfoList.add(ykInfo);
            }
            // All remote rows go in one transaction after the loop finishes.
            DbManager.getDaoSession(context).getYKInfoDao().insertInTx(ykInfoList);
            // Remotes share the irVer version of the current family.
            SPManager.getSPManager().setFamilyIrVer(context, FamilyManager.getFamilyManager().getCurrentFamily().id, FamilyManager.getFamilyManager().getCurrentFamily().irVer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 插入遥控下的红外数据
     */
    public void insertYKIRData(final Context context, JSONArray jsonArray, String uuid) {

        List<IRInfo> irInfoList = new ArrayList<>();
        // Replaces every IR row stored under this remote uuid, whether or not the new array is
        // empty.
        DbManager.getDaoSession(context).getIRInfoDao().deleteInTx(queryIr(context, uuid));
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject irinfoobj = jsonArray.getJSONObject(i);
                // The result is discarded. An entry without an id throws, and the method's own
                // catch then skips inserting the whole array, after the old rows are already
                // deleted.
                irinfoobj.getString("id");
                IRInfo irinfo = new IRInfo();
                // The Yid column of an IR row holds the remote's uuid, which is what queryIr and
                // queryIRForUUid filter on.
                irinfo.setYid(uuid);
                irinfo.setIid(irinfoobj.getString("id"));
                irinfo.setName(irinfoobj.getString("name"));
                irinfo.setCode(irinfoobj.getString("code"));
                irinfo.setType(irinfoobj.getString("type"));
                irinfo.setVersion(irinfoobj.getString("version"));
                irInfoList.add(irinfo);

            }
            DbManager.getDaoSession(context).getIRInfoDao().insertInTx(irInfoList);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 根据YKUUID查询遥控信息
     */
    public YKInfo queryYKfromUUid(final Context context, String Yid) {
        QueryBuilder<YKInfo> qbuilder = DbManager.getDaoSession(context).getYKInfoDao().queryBuilder();
        // Despite the parameter name, this filters on the remote's uuid column.
        return qbuilder.where(YKInfoDao.Properties.Uuid.eq(Yid)).unique();
    }

    /**
     * 根据Iid查询Ir信息
     */
    public IRInfo queryIrinfofromIid(final Context context, String Iid) {
        QueryBuilder<IRInfo> qbuilder = DbManager.getDaoSession(context).getIRInfoDao().queryBuilder();
        // Used by save and delete to decide whether this IR row already exists.
        return qbuilder.where(IRInfoDao.Properties.Iid.eq(Iid)).unique();
    }

    /**
     * 根据家庭ID查询遥控列表
     */
    public List<YKInfo> queryYK(final Context context, String Fid) {
        QueryBuilder<YKInfo> qbuilder = DbManager.getDaoSession(context).getYKInfoDao().queryBuilder();
        return qbuilder.where(YKInfoDao.Properties.Family_id.eq(Fid)).list();
    }

    /**
     * 根据遥控UUID查询红外列表
     */
    public List<IRInfo> queryIr(final Context context, String Yid) {
        QueryBuilder<IRInfo> qbuilder = DbManager.getDaoSession(context).getIRInfoDao().queryBuilder();
        // Yid here must be a remote uuid, matching how insertYKIRData fills this column.
        return qbuilder.where(IRInfoDao.Properties.Yid.eq(Yid)).list();
    }

    /**
     * 根据家庭ID查询遥控及红外列表
     */
    public void queryYKIRForFid(final Context context, String Fid) {
        // Produces {"remote_list":[{id,uuid,name,mac,ir_list}]}, running one extra IR query for
        // each remote.
        QueryBuilder<YKInfo> qbuilder = DbManager.getDaoSession(context).getYKInfoDao().queryBuilder();
        List<YKInfo> ykInfoList = qbuilder.where(YKInfoDao.Properties.Family_id.eq(Fid)).list();
        final JSONObject object = new JSONObject();
        JSONArray ykir_list = new JSONArray();
        for (YKInfo yk : ykInfoList) {
            JSONObject ykobj = new JSONObject();
            try {
                ykobj.put("id", yk.getYid());
                ykobj.put("uuid", yk.getUuid());
                ykobj.put("name", yk.getName());
                ykobj.put("mac", yk.getMac());
                // The nested list is built synchronously from the IR rows stored under this
                // remote's uuid.
                ykobj.put("ir_list", queryIRForUUid(context, yk.getUuid()));
                ykir_list.put(ykobj);
                object.put("remote_list", ykir_list);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (ykInfoList.size() == 0) {
            try {
                object.put("remote_list", new JSONArray());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myqueryYKIRComplete.onQueryComplete(object);
            }
        });
    }

    /**
     * Builds a JSON array of one remote's IR rows, each with name, id, code, type and version. It
     * returns an empty array when the uuid has no rows.
     */
    public JSONArray queryIRForUUid(Context context, String UUid) {
        QueryBuilder<IRInfo> qbuilder = DbManager.getDaoSession(context).getIRInfoDao().queryBuilder();
        List<IRInfo> irInfoList = qbuilder.where(IRInfoDao.Properties.Yid.eq(UUid)).list();
        JSONArray ir_list = new JSONArray();
        for (IRInfo ir : irInfoList) {
            JSONObject irobj = new JSONObject();
            try {
                irobj.put("name", ir.getName());
                irobj.put("id", ir.getIid());
                irobj.put("code", ir.getCode());
                irobj.put("type", ir.getType());
                irobj.put("version", ir.getVersion());
                ir_list.put(irobj);

            } catch (JSONException e) {
                // A failing row is skipped and the remaining rows are still added.
                e.printStackTrace();
            }
        }
        return ir_list;
    }


    /**
     * Inserts or updates one entity. type must be one of the five constants and must match the
     * object's class, or the cast throws. Any other type does nothing.
     */
    public void save(final Context context, Object object, int type) {
        switch (type) {
            case ROOM_VERSION:
                RoomInfo roomInfo = (RoomInfo) object;
                // The lookup only chooses between insert and update. The update itself is issued
                // with the passed object, not with the row that was found.
                RoomInfo room = queryRoomfromRid(context, roomInfo.getRoom_id());
                if (room == null) {
                    // New rooms are assigned to the current family, with its numeric id turned
                    // into a string by concatenation.
                    roomInfo.setFamily_id(FamilyManager.getFamilyManager().getCurrentFamily().id + "");
                    // A new room starts with image "2", is_main "0" and empty device, IR and
                    // camera strings, which queryRoomForFid reads as empty lists.
                    roomInfo.setRoom_img("2");
                    roomInfo.setIs_main("0");
                    roomInfo.setMac("");
                    roomInfo.setIr_id("");
                    roomInfo.setCamera_id("");
                    DbManager.getDaoSession(context).getRoomInfoDao().insert(roomInfo);
                } else {
                    DbManager.getDaoSession(context).getRoomInfoDao().update(roomInfo);
                }
                break;
            case GATEWAY_VERSION:
                GatewayInfo gatewayInfo = (GatewayInfo) object;
                GatewayInfo gateway = queryGatewayfromUuid(context, gatewayInfo.getUuid());
                if (gateway == null) {
                    // A new gateway starts with no equipment, which queryGatewayForFid turns into
                    // an empty equipment array.
                    gatewayInfo.setEquipment("");
                    DbManager.getDaoSession(context).getGatewayInfoDao().insert(gatewayInfo);
                } else {
                    DbManager.getDaoSession(context).getGatewayInfoDao().update(gatewayInfo);
                }
                break;
            case YK_VERSION:
                YKInfo ykInfo = (YKInfo) object;
                YKInfo yk = queryYKfromUUid(context, ykInfo.getUuid());
                if (yk == null) {
                    ykInfo.setFamily_id(FamilyManager.getFamilyManager().getCurrentFamily().id + "");
                    DbManager.getDaoSession(context).getYKInfoDao().insert(ykInfo);
                } else {
                    DbManager.getDaoSession(context).getYKInfoDao().update(ykInfo);
                }
                break;
            case IR_VERSION:
                IRInfo irInfo = (IRInfo) object;
                // IR rows are saved as given. Their Yid must already hold the owning remote's uuid
                // to appear under that remote.
                IRInfo ir = queryIrinfofromIid(context, irInfo.getIid());
                if (ir == null) {
                    DbManager.getDaoSession(context).getIRInfoDao().insert(irInfo);
                } else {
                    DbManager.getDaoSession(context).getIRInfoDao().update(irInfo);
                }
                break;
            case CAMERAY_VERSION:
                CameraInfo cameraInfo = (CameraInfo) object;
                CameraInfo camera = queryCamerafromCid(context, cameraInfo.getCid());
                if (camera == null) {
                    cameraInfo.setFamily_id(FamilyManager.getFamilyManager().getCurrentFamily().id + "");
                    DbManager.getDaoSession(context).getCameraInfoDao().insert(cameraInfo);
                } else {
                    DbManager.getDaoSession(context).getCameraInfoDao().update(cameraInfo);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes one entity by the same keys that save uses, except that gateways are matched by Gid.
     * A missing row or an unknown type does nothing.
     */
    public void delete(final Context context, Object object, int type) {
        switch (type) {
            case ROOM_VERSION:
                RoomInfo roomInfo = (RoomInfo) object;
                RoomInfo room = queryRoomfromRid(context, roomInfo.getRoom_id());
                if (room != null) {
                    DbManager.getDaoSession(context).getRoomInfoDao().delete(room);
                }
                break;
            case GATEWAY_VERSION:
                GatewayInfo gatewayInfo = (GatewayInfo) object;
                // Deletes the stored row that was found, not the passed object.
                GatewayInfo gateway = queryGatewayfromGid(context, gatewayInfo.getGid());
                if (gateway != null) {
                    DbManager.getDaoSession(context).getGatewayInfoDao().delete(gateway);
                }
                break;
            case YK_VERSION:
                YKInfo ykInfo = (YKInfo) object;
                YKInfo yk = queryYKfromUUid(context, ykInfo.getUuid());
                if (yk != null) {
                    // Only the remote row is removed. IR rows stored under its uuid are not
                    // touched here.
                    DbManager.getDaoSession(context).getYKInfoDao().delete(yk);
                }

                break;
            case IR_VERSION:
                IRInfo irInfo = (IRInfo) object;
                IRInfo ir = queryIrinfofromIid(context, irInfo.getIid());
                if (ir != null) {
                    DbManager.getDaoSession(context).getIRInfoDao().delete(ir);
                }

                break;
            case CAMERAY_VERSION:
                CameraInfo cameraInfo = (CameraInfo) object;
                CameraInfo camera = queryCamerafromCid(context, cameraInfo.getCid());
                if (camera != null) {
                    DbManager.getDaoSession(context).getCameraInfoDao().delete(camera);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Empties all five tables for every family, not just the current one. It also clears user info
     * through a separate GreenDaoManager session and sets four SPManager flags to record the wipe.
     */
    public void clearSqlite(Context mContext) {
        DbManager.getDaoSession(mContext).getGatewayInfoDao().deleteAll();//清除网关数据库
        DbManager.getDaoSession(mContext).getRoomInfoDao().deleteAll();//清除房间数据库
        DbManager.getDaoSession(mContext).getIRInfoDao().deleteAll();//清除红外数据库
        DbManager.getDaoSession(mContext).getYKInfoDao().deleteAll();//清除遥控数据库
        DbManager.getDaoSession(mContext).getCameraInfoDao().deleteAll();//清除摄像头数据库
        // User info lives in a different session from the one DbManager provides, and is cleared
        // only when its DAO is non-null.
        UserInfoDao userInfoDao = GreenDaoManager.getInstance().getNewSession().getUserInfoDao();
        if (userInfoDao != null)
            userInfoDao.deleteAll();
        // One flag per data kind. Remotes and IR share a single flag.
        SPManager.getSPManager().setYKIRIsClearSqlite(mContext, true);
        SPManager.getSPManager().setRoomIsClearSqlite(mContext, true);
        SPManager.getSPManager().setGWIsClearSqlite(mContext, true);
        SPManager.getSPManager().setCameraIsClearSqlite(mContext,true);
    }

    /**
     * Receives the JSON built by the query methods. It is called on the UI thread, except for
     * gateway queries made with isService true.
     */
    public interface QueryComplete {
        void onQueryComplete(JSONObject json);
    }

}
