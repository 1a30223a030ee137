/*
 * Turns a server answer listing gateways and their attached equipment into device models for one
 * family held by WidgetFamilyManager. resolveGetGWDevResult finds that family by id, empties its
 * lists, then builds a GatewayModel per gateway and one DeviceModel, SensorDM or EnergySocketDM
 * per equipment entry, chosen by its type string. Two- and three-channel light switches are split
 * by seperateLight and getLightName into one model per channel. Each resulting model goes both
 * into the family's flat device list and into its gateway. Families must already be loaded into
 * WidgetFamilyManager, or the answer is dropped.
 */
package com.BRIRARO.jishismart.model.manager;

import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.EnergySocketDM;
import com.BRIRARO.jishismart.model.GatewayModel;
import com.BRIRARO.jishismart.model.SensorDM;
import com.BRIRARO.jishismart.model.WidgetFamilyModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能：小部件设备管理类，单例模式
 */
public class WidgetDeviceManager {

    /**
     * Public and volatile so that the double-checked creation in getWidgetDeviceManager publishes
     * a fully built instance to other threads.
     */
    public static volatile WidgetDeviceManager widgetDeviceManager;

    private WidgetDeviceManager(){

    }
    /**
     * Checks once without the lock and again inside it, so two threads racing on the first call
     * still create only one instance.
     */
    public static WidgetDeviceManager getWidgetDeviceManager(){
        if(widgetDeviceManager ==null){
            synchronized (WidgetDeviceManager.class){
                if(widgetDeviceManager ==null){
                    widgetDeviceManager =new WidgetDeviceManager();
                }
            }
        }
        return widgetDeviceManager;
    }

    /**
     * 功能：解析获取到的设备数据
     * @param jsonObject 包含所有设备的json
     * @param familyId 请求设备的家庭ID
     */
    public void resolveGetGWDevResult(JSONObject jsonObject, int familyId) throws Exception {
        JSONArray gatewayArray = jsonObject.getJSONArray("gateway_list");
        // The answer fills the family whose id was asked for, which need not be current any more.
        // The lists are emptied before being refilled, so calling this again replaces the data
        // instead of adding duplicates.
        WidgetFamilyModel family = null;
        // The loop does not stop at a match, so if two families share an id the later one in the
        // list is filled.
        for (WidgetFamilyModel widgetFamily : WidgetFamilyManager.getWidgetFamilyManager().widgetFamilyList) {
            if (familyId == widgetFamily.getFamilyId()) {
                family = widgetFamily;
            }
        }
        // An id not in the loaded list, including when no families have been loaded yet, discards
        // the whole answer with no error.
        if (family == null) {
            return;
        }
        family.gateways.clear();
        family.allDevices.clear();
        family.scenes.clear();
        family.freeYK.clear();
        for(int i=0;i< gatewayArray.length();i++){
            JSONObject gateway = (JSONObject) gatewayArray.get(i);
            // Every entry needs id, name and uuid, and each piece of equipment needs type, name
            // and mac. Ordinary devices also need pass. A missing key makes the getter throw and
            // abort the parse, leaving the family partly filled.
            GatewayModel gatewayModel =new GatewayModel(gateway.getInt("id"),gateway.getString("name"),gateway.getString("uuid"));
            //分析子设备
            JSONArray equipments = gateway.getJSONArray("equipment");
            for(int j=0;j<equipments.length();j++){
                JSONObject equipment = equipments.getJSONObject(j);
                String type=equipment.getString("type");
                String name=equipment.getString("name");
                String mac=equipment.getString("mac");
                DeviceModel deviceModel;
                if(isAlertSensor(type)){//是报警类型设备（烟雾、人体......）
                    deviceModel=new SensorDM(type,name, mac, gatewayModel);
                }else {
                    if ("energy_sw".equals(type)) {//是智能插座
                        deviceModel=new EnergySocketDM(type, name, mac, gatewayModel);
                    } else {
                        deviceModel=new DeviceModel(type, name, mac, gatewayModel, equipment.getString("pass"));
                    }
                }
                if (isDangerousSensor(deviceModel.type) || deviceModel.type.equals("door")) {//默认就是关着的
                    deviceModel.value = 1;
                }
                // A two-channel switch yields two models in place of the original, so allDevices
                // counts channels, not physical devices.
                List<DeviceModel> devs=seperateLight(deviceModel);
                family.allDevices.addAll(devs);
                gatewayModel.devices.addAll(devs);
            }
            family.gateways.add(gatewayModel);
        }
    }

    /**
     * 功能：判断是否为报警类型的传感器
     * @param type 设备类型
     * @return 是否为报警设备
     */
    private boolean isAlertSensor(String type){
        // Tests whether the type occurs anywhere inside the joined string, so "smoke", "pir" and
        // "door" match, as does any other piece of that string.
        String Sensor = "doorwatersmokegaspir";
        return Sensor.contains(type);
    }

    /**
     * 功能：判断是否为危险设备
     * @param type 设备类型
     * @return 是否为危险设备
     */
    private boolean isDangerousSensor(String type){
        // Same substring test as isAlertSensor over a shorter string: "smoke", "gas" and "water"
        // match, while "door" and "pir" do not.
        String danggersSensor = "smokegaswater";
        return danggersSensor.contains(type);
    }

    /**
     * 功能：拆分多路灯数据
     * @param deviceModel 从获取到的json封装而成的多路灯设备
     * @return 拆分完成的设备
     */
    private List<DeviceModel> seperateLight(DeviceModel deviceModel){
        List<DeviceModel> listDevs =new ArrayList<>();
        // Each copy keeps the mac, gateway, room and pass of the source model. It gets its own
        // name and passes 0, 1 or 2 as the fourth constructor argument. The source model itself is
        // not returned.
        if(deviceModel.type.equals("light_sw_2") || deviceModel.type.equals("light_sw_3")){//多路灯
            String[]names=getLightName(deviceModel);
            if(deviceModel.type.equals("light_sw_2")){//二路灯
                 DeviceModel  deviceModel1= new DeviceModel(deviceModel.mac, names[0], deviceModel.type,0, deviceModel.gateway,
                        deviceModel.room, deviceModel.pass);
                 DeviceModel  deviceModel2= new DeviceModel(deviceModel.mac, names[1], deviceModel.type,1, deviceModel.gateway,
                        deviceModel.room, deviceModel.pass);
                listDevs.add(deviceModel1);
                listDevs.add(deviceModel2);
            }else if(deviceModel.type.equals("light_sw_3")){//三路灯
                DeviceModel  deviceModel1= new DeviceModel(deviceModel.mac, names[0], deviceModel.type,0, deviceModel.gateway,
                        deviceModel.room, deviceModel.pass);
                DeviceModel  deviceModel2= new DeviceModel(deviceModel.mac, names[1], deviceModel.type,1, deviceModel.gateway,
                        deviceModel.room, deviceModel.pass);
                DeviceModel  deviceModel3= new DeviceModel(deviceModel.mac, names[2], deviceModel.type,2, deviceModel.gateway,
                        deviceModel.room, deviceModel.pass);
                listDevs.add(deviceModel1);
                listDevs.add(deviceModel2);
                listDevs.add(deviceModel3);
            }
        }else{
            // Every other type passes through as a one-element list, so the caller can always use
            // addAll.
            listDevs.add(deviceModel);
        }
        return listDevs;
    }

    /**
     * 功能：获取多路灯各路的名称
     * @param deviceModel 从获取到的json封装而成的多路灯设备,
     * @return 返回子路灯的名称.
     */
    private String[] getLightName(DeviceModel deviceModel){
        String name = deviceModel.name;
        // Any other type gets an empty array; seperateLight only calls this for the two split
        // types.
        String[]names=new String[0];
        if(deviceModel.type.equals("light_sw_2")){//二路灯

            // Expects names joined by commas, so "Hall,Bed" gives "Hall" and "Bed". Without a
            // comma, indexOf returns -1 and substring throws.
            String name1 = name.substring(0, name.indexOf(","));
            String name2 = name.substring(name.indexOf(",") + 1);
            names=new String[]{name1,name2};

        }else if(deviceModel.type.equals("light_sw_3")) {//三路灯
            String name1 = name.substring(0, name.indexOf(","));
            // Takes the text between the first and the last comma, so "Hall,Bed,Desk" gives
            // "Hall", "Bed" and "Desk". Any extra commas stay inside the middle name.
            String name2 = name.substring(name.indexOf(",") + 1, name.lastIndexOf(","));
            String name3 = name.substring(name.lastIndexOf(",") + 1);
            names=new String[]{name1,name2,name3};
        }
        return names;
    }
}
