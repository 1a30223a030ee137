/*
 * Holds the device type keys, maps each type to a display name and images, and turns a gateway
 * list response into gateway and device models placed in rooms of the current family.
 * resolveGetGWDevResult clears the family's gateways and room device lists, builds one model per
 * equipment entry, splits multi-gang light switches into one model per channel through
 * seperateLight, and hands the result to putDevice2Room. That method reads each device's saved
 * room and position from SPManager, falls back to the first room, and sends the devices that
 * landed in the first room to the server on a background thread.
 */
package com.BRIRARO.jishismart.model.manager;

import android.content.Context;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.EnergySocketDM;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.GatewayModel;
import com.BRIRARO.jishismart.model.Key4Model;
import com.BRIRARO.jishismart.model.RoomModel;
import com.BRIRARO.jishismart.model.SensorDM;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManager {

    /**
     * Volatile so that the double-checked locking in getDeviceManager never hands out a half-built
     * instance.
     */
    private static volatile DeviceManager deviceManager = null;
    /**
     * Private, so getDeviceManager is the only way to get an instance.
     */
    private DeviceManager() {

    }
    public static DeviceManager getDeviceManager() {
        if (null == deviceManager) {
            synchronized (DeviceManager.class) {
                if (deviceManager == null) {
                    deviceManager = new DeviceManager();
                }
            }
        }
        return deviceManager;
    }

    /**
     * These type keys are matched against a device's type string in every switch and check below,
     * so a new type needs an entry in each of them.
     */
    public static final String DOOR = "door"; //门磁
    public static final String WATER = "water";//水位
    public static final String SMOKE = "smoke";//烟雾
    public static final String GAS = "gas";//可燃气传感器
    public static final String PIR = "pir";//红外传感器
    public static final String LIGHT_1 = "light_sw_1";//一位开关
    public static final String LIGHT_2 = "light_sw_2";//二位开关
    public static final String LIGHT_3 = "light_sw_3";//三位开关
    public static final String POWER_SW = "power_sw";//智能插座
    public static final String DOOR_LOCK = "door_lock_1";//指纹锁
    public static final String CURTAIN = "curtain";//智能窗帘
    public static final String ENERGY_SOCKET = "energy_sw";//计量插座
    public static final String KEY4 = "key4";//4键开关

    public static final String DOOR_ALERT = "door_value";
    public static final String WATER_ALERT = "water_value";
    public static final String SMOKE_ALERT = "smoke_value";
    public static final String GAS_ALERT = "gas_value";
    public static final String PIR_ALERT = "pir_value";

    /**
     * Field keys for device state; several share a name, for example LIGHT_1_STATUS and
     * LIGHT_N_1_STATUS are both "switch".
     */
    public static final String DOOR_STATUS = "alert";
    public static final String PIR_STATUS = "work_status";
    public static final String DOOR_LOCK_STATUS = "lock";
    public static final String DOOR_LOCK_STATUS_TRAN = "tran";
    public static final String POWER_SW_STATUS = "power_switch";
    public static final String ONLINE_NAME = "network_status";
    public static final String LIGHT_1_STATUS = "switch";
    /**
     * For a multi-gang switch, channel 0 uses "switch", channel 1 "switch_1" and channel 2
     * "switch_2".
     */
    public static final String LIGHT_N_1_STATUS = "switch";
    public static final String LIGHT_N_2_STATUS = "switch_1";
    public static final String LIGHT_N_3_STATUS = "switch_2";
    public static final String CURTAIN_STATUS_1 = "touch";
    public static final String CURTAIN_STATUS_2 = "touch_1";
    public static final String ENERGY_SOCKET_STATUS = "relay";
    public static final String ENERGY_SOCKET_ENABLE_KEY = "key_enable";
    public static final String ENERGY_SOCKET_READ = "para_read";
    public static final String ENERGY_SOCKET_STATUS_AFTER_ON = "switch_attr";

    /**
     * Tests whether type occurs as a substring of the joined type names, so "pir" is found at the
     * end of "doorwatersmokegaspir" and a key such as "curtain" is not.
     */
    public boolean isAlertSensor(String type) {
        String Sensor = "doorwatersmokegaspir";
        return Sensor.contains(type);
    }

    /**
     * The same substring test against the smoke, gas and water names; door and pir fall outside
     * this set.
     */
    public boolean isDangerousSensor(String type) {
        String danggersSensor = "smokegaswater";
        return danggersSensor.contains(type);
    }

    /**
     * Returns a drawable selector for the type; value 1 picks the "on" variant, and index picks
     * the channel of a two- or three-gang switch. type must be non-null because a switch on a
     * String dereferences it.
     */
    public int getDevSelector(String type, int value, int index) {
        int res = R.mipmap.unknow;
        switch (type) {
            case DOOR:
                res = value == 1 ? R.drawable.selector_door : R.drawable.selector_door_off;
                break;
            case LIGHT_1:
                res = value == 1 ? R.drawable.selector_light : R.drawable.selector_light_off;
                break;
            case LIGHT_2:
                // An index outside 0 to 1 here, or 0 to 2 for LIGHT_3, leaves the unknown image.
                if (index == 0) {
                    res = value == 1 ? R.drawable.selector_light2_1 : R.drawable.selector_light2_1_off;
                } else if (index == 1) {
                    res = value == 1 ? R.drawable.selector_light2_2 : R.drawable.selector_light2_2_off;
                }
                break;
            case LIGHT_3:
                if (index == 0) {
                    res = value == 1 ? R.drawable.selector_light3_1 : R.drawable.selector_light3_1_off;
                } else if (index == 1) {
                    res = value == 1 ? R.drawable.selector_light3_2 : R.drawable.selector_light3_2_off;
                } else if (index == 2) {
                    res = value == 1 ? R.drawable.selector_light3_3 : R.drawable.selector_light3_3_off;
                }
                break;
            case POWER_SW:
                res = value == 1 ? R.drawable.selector_socket : R.drawable.selector_socket_off;
                break;
            case DOOR_LOCK:
                res = value == 1 ? R.drawable.selector_door_lock : R.drawable.selector_door_lock_off;
                break;
            // Smoke, gas, water, curtain and KEY4 ignore value and index and always get a single
            // image.
            case SMOKE:
                res = R.drawable.selector_smoke;
                break;
            case GAS:
                res = R.drawable.selector_gas;
                break;
            case WATER:
                res = R.drawable.selector_water;
                break;
            case PIR:
                res = value == 1 ? R.drawable.selector_pir : R.drawable.selector_pir_off;
                break;
            case CURTAIN:
                res = R.drawable.selector_curtain;
                break;
            case ENERGY_SOCKET:
                res = value == 1 ? R.drawable.selector_energy_socket : R.drawable.selector_energy_socket_off;
                break;
            case KEY4:
                res = R.mipmap.key4;
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Same choice of cases as getDevSelector, but returns static mipmap pictures; for example PIR
     * with value 0 gives ir_remote_off, and an unknown type gives unknow.
     */
    public int getDevPicture(String type, int value, int index) {
        int res = R.mipmap.unknow;
        switch (type) {
            case DOOR:
                res = value == 1 ? R.mipmap.door_on : R.mipmap.door_off;
                break;
            case LIGHT_1:
                res = value == 1 ? R.mipmap.light_on : R.mipmap.light_off;
                break;
            case LIGHT_2:
                if (index == 0) {
                    res = value == 1 ? R.mipmap.light2_1on : R.mipmap.light2_1off;
                } else if (index == 1) {
                    res = value == 1 ? R.mipmap.light2_2on : R.mipmap.light2_2off;
                }
                break;
            case LIGHT_3:
                if (index == 0) {
                    res = value == 1 ? R.mipmap.light3_1on : R.mipmap.light3_1off;
                } else if (index == 1) {
                    res = value == 1 ? R.mipmap.light3_2on : R.mipmap.light3_2off;
                } else if (index == 2) {
                    res = value == 1 ? R.mipmap.light3_3on : R.mipmap.light3_3off;
                }
                break;
            case POWER_SW:
                res = value == 1 ? R.mipmap.socket_on : R.mipmap.socket_off;
                break;
            case DOOR_LOCK:
                res = value == 1 ? R.mipmap.door_lock_on : R.mipmap.door_lock_off;
                break;
            case SMOKE:
                res = R.mipmap.smoke;
                break;
            case GAS:
                res = R.mipmap.gas;
                break;
            case WATER:
                res = R.mipmap.water;
                break;
            case PIR:
                res = value == 1 ? R.mipmap.ir_remote_on : R.mipmap.ir_remote_off;
                break;
            case CURTAIN:
                res = R.mipmap.curtain;
                break;
            case ENERGY_SOCKET:
                res = value == 1 ? R.mipmap.energy_sw : R.mipmap.energy_sw_off;
                break;
            case KEY4:
                res = R.mipmap.key4;
                break;
            default:
                break;
        }
        return res;
    }

    private final String DOOR_NAME = "门磁感应";
    private final String WATER_NAME = "水位感应";
    private final String SMOKE_NAME = "烟雾感应";
    private final String GAS_NAME = "燃气感应";
    private final String PIR_NAME = "红外感应";
    private final String LIGHT_1_NAME = "一位开关";
    private final String LIGHT_2_NAME = "二位开关";
    private final String LIGHT_3_NAME = "三位开关";
    private final String POWER_SW_NAME = "智能插座";
    private final String DOOR_LOCK_NAME = "指纹门锁";
    private final String CURTAIN_NAME = "智能窗帘";
    private final String ENERGY_SOCKET_NAME = "计量插座";
    private final String KEY4_NAME = "随意贴";


    /**
     * Maps a type key to its display name, or to the unknown-device name for unmatched types.
     */
    public String getDevTypeName(String type) {
        String name = "未知设备";
        switch (type) {
            case DOOR:
                name = DOOR_NAME;
                break;
            case WATER:
                name = WATER_NAME;
                break;
            case SMOKE:
                name = SMOKE_NAME;
                break;
            case GAS:
                name = GAS_NAME;
                break;
            case PIR:
                name = PIR_NAME;
                break;
            case LIGHT_1:
                name = LIGHT_1_NAME;
                break;
            case LIGHT_2:
                name = LIGHT_2_NAME;
                break;
            case LIGHT_3:
                name = LIGHT_3_NAME;
                break;
            case POWER_SW:
                name = POWER_SW_NAME;
                break;
            case DOOR_LOCK:
                name = DOOR_LOCK_NAME;
                break;
            case CURTAIN:
                name = CURTAIN_NAME;
                break;
            case ENERGY_SOCKET:
                name = ENERGY_SOCKET_NAME;
                break;
            case KEY4:
                name = KEY4_NAME;
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Expands a two- or three-gang switch into one model per channel; for example LIGHT_2 named
     * "Hall,Bed" becomes two models with lightIndex 0 and 1 and names "Hall" and "Bed", sharing
     * mac, gateway, room and pass. Any other type comes back as a one-element list holding the
     * same object.
     */
    public List<DeviceModel> seperateLight(DeviceModel device) {
        List<DeviceModel> listDevs = new ArrayList<>();

        if (device.type.equals(LIGHT_2) || device.type.equals(LIGHT_3)) {
            String[] names = getLightName(device);
            if (device.type.equals(LIGHT_2)) {
                DeviceModel device0 = new DeviceModel(device.mac, names[0], device.type, 0, device.gateway, device.room, device.pass);
                DeviceModel device1 = new DeviceModel(device.mac, names[1], device.type, 1, device.gateway, device.room, device.pass);
                listDevs.add(device0);
                listDevs.add(device1);
            } else if (device.type.equals(LIGHT_3)) {
                DeviceModel device0 = new DeviceModel(device.mac, names[0], device.type, 0, device.gateway, device.room, device.pass);
                DeviceModel device1 = new DeviceModel(device.mac, names[1], device.type, 1, device.gateway, device.room, device.pass);
                DeviceModel device2 = new DeviceModel(device.mac, names[2], device.type, 2, device.gateway, device.room, device.pass);
                listDevs.add(device0);
                listDevs.add(device1);
                listDevs.add(device2);
            }


        } else {
            listDevs.add(device);
        }

        return listDevs;
    }

    /**
     * Splits the stored name on commas only when the comma count fits the channel count (one for
     * LIGHT_2, two for LIGHT_3); otherwise it uses fixed default names, so the array always has
     * one entry per channel.
     */
    private String[] getLightName(DeviceModel device) {
        String[] name = new String[2];

        Tools tools = new Tools();
        if (device.type.equals(LIGHT_2)) {
            if (tools.getStrAppearTimes(device.name, ",") == 1) {
                // The -1 limit keeps trailing empty pieces, so "Hall," still yields two entries,
                // "Hall" and "".
                name = device.name.split(",", -1);
            } else {
                String[] temp = {"未命名1", "未命名2"};
                name = temp;
            }
        } else if (device.type.equals(LIGHT_3)) {
            name = new String[3];
            if (tools.getStrAppearTimes(device.name, ",") == 2) {
                name = device.name.split(",", -1);
            } else {
                String[] temp = {"未命名1", "未命名2", "未命名3"};
                name = temp;
            }
        }
        return name;
    }

    /**
     * Rebuilds the gateway and device models from the "gateway_list" array. A missing required
     * field throws JSONException part way through; by then earlier gateways have already been
     * rebuilt.
     */
    public void resolveGetGWDevResult(Context context, JSONObject data) throws JSONException {

        JSONArray gatewayList = data.getJSONArray("gateway_list");

        FamilyModel family = FamilyManager.getFamilyManager().getCurrentFamily();

        // Clearing first means the response replaces the earlier gateway and room contents rather
        // than being added to them.
        if (family != null) {
            family.gateways.clear();
            for (RoomModel room : family.rooms) {
                room.devices.clear();
            }
        }

        DeviceModel device;
        for (int i = 0; i < gatewayList.length(); i++) {
            JSONObject temp = (JSONObject) gatewayList.get(i);
            GatewayModel gateway = new GatewayModel(temp.getInt("id"), temp.getString("name"), temp.getString("uuid"));

            JSONArray equipment = temp.getJSONArray("equipment");
            for (int j = 0; j < equipment.length(); j++) {
                JSONObject tempDev = equipment.getJSONObject(j);
                String devType = tempDev.getString("type");
                String devName = tempDev.getString("name");
                String mac = tempDev.getString("mac");
                // Alert sensors become SensorDM, energy sockets EnergySocketDM, KEY4 Key4Model;
                // only the plain DeviceModel branch reads the "pass" field.
                if (isAlertSensor(devType)) {
                    device = new SensorDM(devType, devName, mac, gateway);
                } else if (ENERGY_SOCKET.equals(devType)) {
                    device = new EnergySocketDM(devType, devName, mac, gateway);
                } else if(KEY4.equals(devType)) {
                    device = new Key4Model(devType, devName, mac, gateway);
                } else {
                    device = new DeviceModel(devType, devName, mac, gateway, tempDev.getString("pass"));
                }

                // Smoke, gas, water and door devices start with value 1, which selects the door's
                // "on" images in getDevSelector and getDevPicture.
                if (isDangerousSensor(device.type) || device.type.equals(DOOR)) {
                    device.value = 1;
                }

                // The split channel models go both into the gateway and into rooms, so each light
                // channel is placed on its own.
                List<DeviceModel> deviceList =  seperateLight(device);
                gateway.devices.addAll(deviceList);
                if (family != null) {
                    putDevice2Room(context, deviceList);
                }
            }
            // With no current family, the gateway models are still built but are not stored
            // anywhere.
            if (family != null) {
                family.gateways.add(gateway);
            }
        }

    }


    /**
     * Places each device in a room, using the room id and position saved in SPManager under its
     * mac and lightIndex, and collects the devices that fall back to the first room so they can be
     * sent to the server.
     */
    private void putDevice2Room(Context context, List<DeviceModel> devices) {
        List<DeviceModel> deviceModelList = new ArrayList<>();
        for (DeviceModel device : devices) {


            // seperateLight returns a one-element list for KEY4, so this break keeps that device
            // out of every room.
            if (KEY4.equals(device.type)) {
                break;
            }
            // The lookup is keyed by mac and lightIndex, so each channel of a multi-gang switch
            // keeps its own room.
            int roomId = SPManager.getSPManager().getDeviceRoomId(context, device.mac, device.lightIndex);

            int pos = SPManager.getSPManager().getDeviceRoomPosition(context, device.mac, device.lightIndex, roomId);

            device.setDevPosition(pos);
            // -1 and -2 mean no usable saved room: the device goes to the first room and is queued
            // for the server, but no room id is written locally in this branch.
            if (roomId == -1 || roomId == -2) {
                if (FamilyManager.getFamilyManager().getCurrentFamily().rooms.size() > 0) {
                    RoomModel roomTemp = FamilyManager.getFamilyManager().getCurrentFamily().rooms.get(0);
                    roomTemp.devices.add(device);
                    device.room = roomTemp;
                    deviceModelList.add(device);
                }
            } else {
                RoomModel room = FamilyManager.getFamilyManager().getCurrentFamily().getRoom(roomId);
                if (room != null) {
                    // When addDev returns false, the device is added directly and the room id is
                    // saved, so the next response finds it in the same room.
                    boolean doAdded = room.addDev(device);
                    if (!doAdded) {
                        room.devices.add(device);
                        device.room = room;
                        SPManager.getSPManager().setDeviceRoomId(context, device.mac, device.lightIndex, room.id);
                    }
                } else {
                    // A saved room id that no longer matches a room sends the device to the first
                    // room; the id is saved again and the device is queued for the server.
                    if (FamilyManager.getFamilyManager().getCurrentFamily().rooms.size() > 0) {
                        RoomModel roomTemp = FamilyManager.getFamilyManager().getCurrentFamily().rooms.get(0);
                        roomTemp.devices.add(device);
                        device.room = roomTemp;
                        SPManager.getSPManager().setDeviceRoomId(context, device.mac, device.lightIndex, roomTemp.id);
                        deviceModelList.add(device);
                    }
                }
            }
        }

        // The payload for a device with mac "AB12" on channel 1 is {"room_id": <first room id>,
        // "dev_mac": ["AB12_1"]}.
        if (deviceModelList.size() > 0) {
            try {
                final JSONObject jsonSave = new JSONObject();
                // The first room's id is sent because every queued device was placed in that room.
                jsonSave.put("room_id", FamilyManager.getFamilyManager().getCurrentFamily().rooms.get(0).id);

                JSONArray devMac = new JSONArray();
                for (DeviceModel deviceModel : deviceModelList) {
                    devMac.put(deviceModel.mac + "_" + deviceModel.lightIndex);
                }

                jsonSave.put("dev_mac", devMac);

                // The network call runs off the calling thread; a failure is only printed, and the
                // local room placement stays as it is.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NetManager.getNetManager().saveRoomDev(jsonSave);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * A type can join a combo unless it is an alert sensor, KEY4 or a door lock; lights, sockets
     * and curtains pass.
     */
    public boolean isAvailableForCombo(String devType) {
        return !isAlertSensor(devType) && !DeviceManager.KEY4.equals(devType) && !DeviceManager.DOOR_LOCK.equals(devType);
    }

    /**
     * A type can serve as a condition unless it is a light switch, curtain, KEY4 or door lock, so
     * sensors and both kinds of socket pass.
     */
    public boolean isAvailableForCondition(String devType) {
        return !DeviceManager.LIGHT_1.equals(devType)
                && !DeviceManager.LIGHT_2.equals(devType)
                && !DeviceManager.LIGHT_3.equals(devType)
                && !DeviceManager.CURTAIN.equals(devType)
                && !DeviceManager.KEY4.equals(devType)
                && !DeviceManager.DOOR_LOCK.equals(devType);
    }
}
