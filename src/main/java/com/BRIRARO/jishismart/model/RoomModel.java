/*
 * Groups the devices, cameras and infrared appliances (YKModel) of one room, and keeps each item's
 * room back-pointer in step with the list that holds it. The add methods move an item out of its
 * previous room's list before adding it here. The find methods match names exactly or through
 * Tools pinyin comparisons. clear detaches everything and can also reset the stored room ids
 * through SPManager.
 */
package com.BRIRARO.jishismart.model;

import android.content.Context;

import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RoomModel implements Serializable {
    public List<DeviceModel> devices = new ArrayList<>();
    public List<CameraModel> cameras = new ArrayList<>();
    public ArrayList<YKModel> yk = new ArrayList<>();
    public int id;
    public String name;
    public int isMainRoom;
    /**
     * 房屋图片
     */
    public String room_img;

    public RoomModel(int id, String name,int isMainRoom,String room_img){
        this.id = id;
        this.name = name;
        this.isMainRoom = isMainRoom;
        this.room_img=room_img;
    }

    public RoomModel(){

    }

    /**
     * Rejects the device when any device in this room already has the same exact name; in that
     * case it returns false and changes nothing. Re-adding a device already in this room also
     * returns false, because findDev finds the device itself.
     */
    public boolean addDev(DeviceModel dev){
        boolean result = false;
        boolean hasName = false;
        if(findDev(dev.name) != null){
            hasName = true;
        }
        if(!hasName){
            if(dev.room != null){
                // Removes the device from its old room first, so that it appears in only one
                // room's list once dev.room is repointed.
                dev.room.devices.remove(dev);
            }
            devices.add(dev);
            dev.room = this;
            result = true;
        }else{
            result = false;
        }
        return result;
    }

    /**
     * Returns the first exact name match, or null if there is none.
     */
    public DeviceModel findDev(String name){
        DeviceModel result = null;
        for (DeviceModel deviceModel : devices) {
            if(deviceModel.name.equals(name)){
                result = deviceModel;
                break;
            }
        }
        return result;
    }

    /**
     * Returns every device whose name Tools.isSamePinYin reports as matching; the result is an
     * empty list, not null, when nothing matches.
     */
    public List<DeviceModel> findDevBySimilarName(String name){
        List<DeviceModel> result = new ArrayList<>();
        Tools tools = new Tools();
        for (DeviceModel deviceModel : devices) {
            if(tools.isSamePinYin(deviceModel.name,name))result.add(deviceModel);
        }
        return result;
    }

    /**
     * Same as findDevBySimilarName, but uses the looser head-character comparison, so it can
     * return more matches.
     */
    public List<DeviceModel> findDevByPerhapsName(String name){
        List<DeviceModel> result = new ArrayList<>();
        Tools tools = new Tools();
        for (DeviceModel deviceModel : devices) {
            if(tools.isSamePinYinHeadChar(deviceModel.name,name))result.add(deviceModel);
        }
        return result;
    }

    /**
     * Adds only while this room holds fewer than 100 cameras, with no name check. At 100 the call
     * returns false even when the camera is already in this room.
     */
    public boolean addCamera(CameraModel cameraModel) {
        boolean result = false;
        if(cameras.size()<100){
            if(cameraModel.room != null){
                cameraModel.room.cameras.remove(cameraModel);
            }
            cameras.add(cameraModel);
            cameraModel.room = this;
            result = true;
        }
        return result;
    }

    /**
     * Follows the same rules as addDev: a duplicate name returns false, and otherwise the
     * appliance moves here from its previous room.
     */
    public boolean addYK(YKModel yk) {
        boolean result = false;
        boolean hasName = false;
        if(findYK(yk.name) != null){
            hasName = true;
        }
        if(!hasName){
            if(yk.room != null){
                yk.room.yk.remove(yk);
            }
            this.yk.add(yk);
            yk.room = this;
            result = true;
        }else{
            result = false;
        }
        return result;
    }

    /**
     * The loop variable shadows the yk field inside the loop body; the lookup returns the first
     * exact name match or null.
     */
    public YKModel findYK(String name){
        YKModel result = null;
        for (YKModel yk : yk) {
            if(yk.name.equals(name)){
                result = yk;
                break;
            }
        }
        return result;
    }

    public List<YKModel> findYKBySimilarName(String name){
        List<YKModel> result = new ArrayList<>();
        Tools tools = new Tools();
        for (YKModel yk : yk) {
            if(tools.isSamePinYin(yk.name,name))result.add(yk);
        }
        return result;
    }

    public List<YKModel> findYKByPerhapsName(String name){
        List<YKModel> result = new ArrayList<>();
        Tools tools = new Tools();
        for (YKModel yk : yk) {
            if(tools.isSamePinYinHeadChar(yk.name,name))result.add(yk);
        }
        return result;
    }

    /**
     * Nulls each back-pointer and, when isClearSP is true, stores -2 as the item's room id. Each
     * list is cleared only after its loop ends, because removing items while iterating with
     * for-each would throw ConcurrentModificationException.
     */
    public void clear(Context context,boolean isClearSP){
        FamilyManager.getFamilyManager().getCurrentFamily();
        for (DeviceModel d : devices){
            d.room = null;
            if (isClearSP){
                SPManager.getSPManager().setDeviceRoomId(context,d.mac,d.lightIndex,-2);
            }
        }
        devices.clear();
        for (YKModel y : yk){
            y.room = null;
            if (isClearSP){
                SPManager.getSPManager().setYKRoomId(context,y.id,-2);
            }
        }
        yk.clear();
        for (CameraModel c : cameras){
            c.room = null;
            if (isClearSP){
                SPManager.getSPManager().setCameraRoomId(context,c.cameraId,-2);
            }
        }
        cameras.clear();
    }

    /**
     * Returns the first camera with an exactly equal name, or null.
     */
    public CameraModel findCamera(String name) {
        CameraModel result = null;
        for (CameraModel cameraModel : cameras) {
            if(cameraModel.name.equals(name)){
                result = cameraModel;
                break;
            }
        }
        return result;
    }
}
