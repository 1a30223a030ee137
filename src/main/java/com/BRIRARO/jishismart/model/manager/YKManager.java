/*
 * Parses the server's list of infrared remote hubs and the appliances each one controls, and keeps
 * them in two lists. gizWifiDevices holds one YKCenterModel per hub, each with its own YKModel
 * appliances, and YKDevices holds every appliance in one flat list. After parsing, putYK2Room
 * places each appliance in a room of FamilyManager's current family, using room ids stored through
 * SPManager. Appliances it had to put in the first room are reported to the server on a background
 * thread. Lookups map an appliance id back to its hub, and the TID tables turn a type number into
 * an icon or a Chinese label.
 */
package com.BRIRARO.jishismart.model.manager;

import android.content.Context;
import android.util.Base64;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.RoomModel;
import com.BRIRARO.jishismart.model.YKCenterModel;
import com.BRIRARO.jishismart.model.YKModel;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：遥控器管理类
 */
public class YKManager {

    private static volatile YKManager ykManager = null;

    /**
     * Appended to by resolveGetYKResult and not cleared anywhere in this class.
     */
    public List<YKCenterModel> gizWifiDevices = new ArrayList<>();
    public List<YKModel> YKDevices = new ArrayList<>();

    private YKCenterModel CurrentDevice;

    public String getVoiceAirType() {
        return voiceAirType;
    }

    public void setVoiceAirType(String voiceAirType) {
        this.voiceAirType = voiceAirType;
    }

    private String voiceAirType = "";

    public YKCenterModel getCurrentDevice() {
        // The choice is cached, so later calls keep returning it even if gizWifiDevices changes,
        // until setCurrentDevice replaces it.
        if (CurrentDevice == null) {
            if (gizWifiDevices.size() > 0) {
                // 只检查第一个遥控器，无论是否在线都取第一个
                YKCenterModel ym = gizWifiDevices.iterator().next();
                if (ym.getOnline()) {
                    CurrentDevice = ym;
                    return CurrentDevice;
                }
                // Whether or not the hub is online, the result is element 0, since
                // iterator().next() on the list yields that same element.
                CurrentDevice = gizWifiDevices.get(0);
                return CurrentDevice;
            }
            return null;
        } else {
            return CurrentDevice;
        }
    }

    public void setCurrentDevice(YKCenterModel currentDevice) {
        CurrentDevice = currentDevice;
    }

    public static YKManager getykManager() {
        if (ykManager == null) {
            synchronized (YKManager.class) {
                if (ykManager == null) {
                    ykManager = new YKManager();
                }
            }
        }
        return ykManager;
    }

    public int getYKPicByType(int type) {
        // Types without their own icon (DVD, net box, light, speaker, sweeper, purifier, camera,
        // custom) break out of the switch and get box_off, like unknown types.
        switch (type) {
            case TID_TV_BOX:
                return R.mipmap.box_off;
            case TID_TV:
                return R.mipmap.tv_off;
            case TID_AIR:
                return R.mipmap.air_condition;
            case TID_DVD:

                break;
            case TID_PROJECTOR:
                return R.mipmap.projector;
            case TID_NET_BOX:

                break;
            case TID_FAN:
                return R.mipmap.fan;
            case TID_LIGHT:

                break;
            case TID_SPEAKER:

                break;
            case TID_SWEEPER:
                break;
            case TID_AIR_PURIFIER:

                break;
            case TID_CAMERA:

                break;
            case TID_CUSTOM:

                break;
            default:
                return R.mipmap.box_off;
        }
        return R.mipmap.box_off;
    }

    public String getTypeByTid(int type) {
        // For example, 7 gives "空调" and 0 gives "自定义电器"; any number not listed gives "未知红外设备".
        switch (type) {
            case TID_TV_BOX:
                return "电视机顶盒";
            case TID_TV:
                return "电视";
            case TID_AIR:
                return "空调";
            case TID_DVD:
                return "DVD";
            case TID_PROJECTOR:
                return "投影仪";
            case TID_NET_BOX:
                return "互联网机顶盒";
            case TID_FAN:
                return "风扇";
            case TID_LIGHT:
                return "智能灯泡";
            case TID_SPEAKER:
                return "音响";
            case TID_SWEEPER:
                return "扫地机器人";
            case TID_AIR_PURIFIER:
                return "空气净化器";
            case TID_CAMERA:
                return "照相机";
            case TID_CUSTOM:
                return "自定义电器";
            default:
                return "未知红外设备";
        }
    }


    /**
     * Instance fields, yet usable as case labels above because they are final with constant
     * initializers.
     */
    private final int TID_TV_BOX = 1;
    private final int TID_TV = 2;
    private final int TID_AIR = 7;
    private final int TID_DVD = 3;
    private final int TID_PROJECTOR = 5;
    private final int TID_NET_BOX = 10;
    private final int TID_FAN = 6;
    private final int TID_LIGHT = 8;
    private final int TID_SPEAKER = 13;
    private final int TID_SWEEPER = 12;
    private final int TID_AIR_PURIFIER = 15;
    private final int TID_CAMERA = 14;
    private final int TID_CUSTOM = 0;

    /**
     * 功能：根据ID获取操作的遥控器
     *
     * @param id 遥控设备ID
     * @return 相关遥控模型
     */
    public YKCenterModel getDevicebyID(String id) {
        // Returns the hub holding the appliance, not the appliance itself, and the first hub with
        // a matching id wins. A non-numeric id makes parseInt throw NumberFormatException.
        for (YKCenterModel ym : gizWifiDevices) {
            for (YKModel ykModel : ym.getYkModelList()) {
                if (ykModel.id == Integer.parseInt(id)) {
                    return ym;

                }
            }
        }
        return null;
    }

    /**
     * 功能：根据ID获取当前操作的在线遥控器
     *
     * @param id 遥控设备ID
     * @return 在线的相关遥控模型，没有则为null
     */
    public YKCenterModel getDeviceOnline(String id) {
        for (YKCenterModel ym : gizWifiDevices) {
            for (YKModel ykModel : ym.getYkModelList()) {
                // Same search as getDevicebyID but passes over offline hubs, so an appliance on an
                // offline hub gives null even though it exists.
                if (ykModel.id == Integer.parseInt(id) && ym.getOnline()) {
                    return ym;

                }
            }
        }
        return null;
    }

    /**
     * 功能：解析获取红外模块的json数据
     *
     * @param jsonObject json数据
     */
    public void resolveGetYKResult(Context context, JSONObject jsonObject) throws JSONException, IOException {
        JSONArray ja = jsonObject.getJSONArray("remote_list");
        // Hubs and appliances are appended without clearing. gizWifiDevices.get(i) below addresses
        // the hub added in this pass only when the list was empty before the call.
        for (int i = 0; i < ja.length(); i++) {//根据遥控个数循环
            YKCenterModel yk = new YKCenterModel();//实例化遥控
            JSONObject jo = ja.getJSONObject(i); //获取第i个遥控的序列化数据
            yk.setId(jo.getString("id"));
            yk.setUuid(jo.getString("uuid"));
            yk.setMac(jo.getString("mac"));
            yk.setName(jo.getString("name"));
            gizWifiDevices.add(yk);//初始化遥控器列表
            JSONArray jsonArray = jo.getJSONArray("ir_list");
            for (int j = 0; j < jsonArray.length(); j++) {//根据第i个遥控的家电数目循环
                JSONObject obj = jsonArray.getJSONObject(j);//获取第i个遥控的第j的家电的所有数据
                int id = obj.getInt("id");//获取家电的ID
                String code = obj.getString("code");//获取家电的指令码编码
                // An empty code stays empty. Otherwise it is Base64-decoded and unpacked as zip,
                // and if that gives null the same bytes are tried as gzip.
                if (!"".equals(code)) {
                    byte[] decodeByte = Base64.decode(code, Base64.DEFAULT); //获取编码后的指令码
                    code = new Tools().getZipUncompress(decodeByte);  //解压编码后的指令码
                    if (code == null) {
                        code = new Tools().uncompressWithGZip(decodeByte);
                    }
                }
                YKModel ykmodel = new YKModel(id, obj.getString("name"), code, obj.getInt("type"), obj.getString("version"));
                // The same YKModel object goes into the hub's list and into the flat YKDevices, so
                // a change made through one is seen through the other.
                gizWifiDevices.get(i).getYkModelList().add(ykmodel); //添加所属的遥控器的所有设备
                YKDevices.add(ykmodel);
            }
        }
        // Runs over the whole YKDevices list, so appliances from earlier calls are placed again as
        // well.
        putYK2Room(context, YKDevices);  //将没分配房间的遥控器折叠到第一个房间
    }

    private void putYK2Room(Context context, List<YKModel> yk) {
        List<YKModel> ykModelList = new ArrayList<>();
        for (final YKModel ykm : yk) {
            // Room id and position come from SPManager storage, keyed by appliance id. The
            // position is applied whether or not the room is found.
            int roomId = SPManager.getSPManager().getYKRoomId(context, ykm.id);
            int position = SPManager.getSPManager().getYKRoomPosition(context, ykm.id, roomId);
            ykm.setYKPosition(position);
            // Both -1 and -2 count as no stored room: the appliance goes to the current family's
            // first room and is queued for the server save, without writing SPManager. With no
            // rooms it ends up in none.
            if (roomId == -1 || roomId == -2) {
                if (FamilyManager.getFamilyManager().getCurrentFamily().rooms.size() > 0) {
                    RoomModel roomTemp = FamilyManager.getFamilyManager().getCurrentFamily().rooms.get(0);
                    roomTemp.yk.add(ykm);
                    ykm.room = roomTemp;
                    ykModelList.add(ykm);
                }
            } else {
                RoomModel roomModel = FamilyManager.getFamilyManager().getCurrentFamily().getRoom(roomId);
                if (roomModel != null) {
                    // Only when addYK returns false does this method add the appliance to the
                    // room's list itself, link it back and store the room id.
                    boolean isadd = roomModel.addYK(ykm);
                    if (!isadd) {
                        roomModel.yk.add(ykm);
                        ykm.room = roomModel;
                        SPManager.getSPManager().setYKRoomId(context, ykm.id, roomModel.id);
                    }
                } else {
                    // A stored room that is missing from the current family sends the appliance to
                    // the first room. That room id is stored locally and the appliance is queued
                    // for the server.
                    if (FamilyManager.getFamilyManager().getCurrentFamily().rooms.size() > 0) {
                        RoomModel roomTemp = FamilyManager.getFamilyManager().getCurrentFamily().rooms.get(0);
                        roomTemp.yk.add(ykm);
                        ykm.room = roomTemp;
                        SPManager.getSPManager().setYKRoomId(context, ykm.id, roomTemp.id);
                        ykModelList.add(ykm);
                    }
                }
            }

        }


        // All queued appliances go in one request shaped as {"room_id": first room id, "ir_id":
        // [appliance ids]}. The JSON is built on the calling thread, and only the network call
        // runs on the new thread.
        if (ykModelList.size() > 0) {
            try {
                final JSONObject jsonSave = new JSONObject();
                jsonSave.put("room_id", FamilyManager.getFamilyManager().getCurrentFamily().rooms.get(0).id);
                JSONArray irId = new JSONArray();
                for (YKModel ykModel : ykModelList) {

                    irId.put(ykModel.id);
                }
                jsonSave.put("ir_id", irId);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NetManager.getNetManager().saveRoomDev(jsonSave);
                        } catch (Exception e) {
                            // A failed save is only printed; the local room assignments made above
                            // stay in place.
                            e.printStackTrace();
                        }
                    }
                }).start();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
