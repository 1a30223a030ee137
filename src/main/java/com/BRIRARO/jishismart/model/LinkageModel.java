/*
 * Holds one linkage: its id, name, time window and days, plus the scenes and condition device it
 * refers to. The first constructor looks up base scenes by id on gateway uuid and a condition
 * device by mac. The second constructor resolves only the condition device. Both constructors read
 * FamilyManager's current family, so that family must be loaded before either runs. The touch,
 * value and allday fields are set through setters or direct field writes, not by the constructors.
 */
package com.BRIRARO.jishismart.model;

import com.BRIRARO.jishismart.model.manager.FamilyManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 联动的Model
 */
public class LinkageModel implements Serializable{
    /**
     * Starts empty; only the scenid constructor fills it. Elements are existing BaseSceneModel
     * objects from the current family, not copies.
     */
    public List<BaseSceneModel> sceneModelList = new ArrayList<>();
    public String uuid;
    public DeviceModel conditionDev;
    public DeviceModel deviceModel;
    public GatewayModel gatewayModel;
    public int condition_touch;
    public int condition_value;
    public int dev_value;
    public int dev_touch;
    public int is_allday;
    public int linkage_id;
    public String linkage_name;
    public String start_time;
    public String end_time;
    public String linkage_day;
    /**
     * Example: scenid [3,5] with uuid "g1" collects every base scene whose id is 3 or 5 and whose
     * uuid equals "g1".
     */
    public LinkageModel(int linkage_id,String linkage_name,String start_time,String end_time,String linkage_day,JSONArray scenid,String uuid,String mac){
        this.linkage_id = linkage_id;
        this.linkage_name = linkage_name;
        this.start_time = start_time;
        this.end_time = end_time;
        this.linkage_day = linkage_day;
        // Collects every base scene on this linkage's gateway (uuid) whose id appears in scenid, since
        // scene ids repeat across gateways. contains() keeps a base scene from
        // being added twice when scenid repeats an id. An empty scenid leaves the list empty.
        for (SceneModel sceneModel : FamilyManager.getFamilyManager().getCurrentFamily().scenes) {
            for (BaseSceneModel baseSceneModel : sceneModel.listBase) {
                for(int i=0;i<scenid.length();i++){
                    try {
                        // Each scenid element is cast to Integer and compared by unboxing, so the
                        // array is expected to hold integer values.
                        if(baseSceneModel.id == (Integer)scenid.get(i)&&uuid.equals(baseSceneModel.uuid)&&!sceneModelList.contains(baseSceneModel)){
                            sceneModelList.add(baseSceneModel);
                        }
                    } catch (JSONException e) {
                        // A JSONException is printed and the loop moves on to the next index, so
                        // one bad entry does not abort the lookup.
                        e.printStackTrace();
                    }
                }
            }
        }
        // Searches every gateway's devices. There is no break, so if several devices share the
        // mac, the last one found wins. If none match, conditionDev stays null.
        for (GatewayModel gatewayModel1 : FamilyManager.getFamilyManager().getCurrentFamily().gateways) {
            for (DeviceModel device : gatewayModel1.devices) {
                if(device.mac.equals(mac))conditionDev = device;
            }
        }
        this.uuid = uuid;
    }

    /**
     * Fills the same basic fields and resolves conditionDev by conditionmac as the first
     * constructor does, but sceneModelList stays empty.
     */
    public LinkageModel(int linkage_id,String linkage_name,String start_time,String end_time,String linkage_day,String uuid,String conditionmac,String devmac){
        this.linkage_id = linkage_id;
        this.linkage_name = linkage_name;
        this.start_time = start_time;
        this.end_time = end_time;
        this.linkage_day = linkage_day;
        this.uuid = uuid;
        for (GatewayModel gatewayModel1 : FamilyManager.getFamilyManager().getCurrentFamily().gateways) {
            for (DeviceModel device : gatewayModel1.devices) {
                if(device.mac.equals(conditionmac))conditionDev = device;
            }
        }
    }

    /**
     * Leaves every reference null except the empty sceneModelList, and leaves all ints at zero.
     */
    public LinkageModel() {
    }

    public int getCondition_touch() {
        return condition_touch;
    }

    public void setCondition_touch(int condition_touch) {
        this.condition_touch = condition_touch;
    }

    public int getDev_touch() {
        return dev_touch;
    }

    public void setDev_touch(int dev_touch) {
        this.dev_touch = dev_touch;
    }

    public int getIs_allday() {
        return is_allday;
    }

    public void setIs_allday(int is_allday) {
        this.is_allday = is_allday;
    }

    public int getLinkage_id() {
        return linkage_id;
    }

    public void setLinkage_id(int linkage_id) {
        this.linkage_id = linkage_id;
    }

    public String getLinkage_name() {
        return linkage_name;
    }

    public void setLinkage_name(String linkage_name) {
        this.linkage_name = linkage_name;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getLinkage_day() {
        return linkage_day;
    }

    public void setLinkage_day(String linkage_day) {
        this.linkage_day = linkage_day;
    }

    public DeviceModel getConditionDev() {
        return conditionDev;
    }

    public void setConditionDev(DeviceModel conditionDev) {
        this.conditionDev = conditionDev;
    }

    public DeviceModel getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(DeviceModel deviceModel) {
        this.deviceModel = deviceModel;
    }

}
