/*
 * Holds one family and everything under it: members, linkages, timers, scenes, gateways with their
 * devices, rooms and alerts, plus four version numbers. Lookups scan these lists in order and
 * return the first match or null. The room index helpers convert between a room's ID and its
 * position in rooms, for example to drive a selection list.
 */
package com.BRIRARO.jishismart.model;

import java.util.ArrayList;
import java.util.List;

public class FamilyModel {
    public int id;
    public String name;
    public boolean isMyFamily;
    public boolean isCheck;
    public UserModel parent;
    public List<UserModel> childList = new ArrayList<>();
    public List<LinkageModel> Linkages = new ArrayList<>();
    public List<TimerModel> timers = new ArrayList<>();
    public List<SceneModel> scenes = new ArrayList<>();
    public List<GatewayModel> gateways = new ArrayList<>();
    public List<RoomModel> rooms = new ArrayList<>();
    public List<AlertModel> alerts = new ArrayList<>();
    /**
     * setVer replaces all four version numbers together.
     */
    public int roomVer;
    public int gatewayDeviceVer;
    public int irVer;
    public int cameraVer;

    public LinkageModel LinkageDetail;    //联动详情
    public LinkageModel toaddLinkage;

    public FamilyModel(int id, String name, boolean isMyFamily) {
        this.id = id;
        this.name = name;
        this.isMyFamily = isMyFamily;
    }

    public LinkageModel getLinkageDetail() {
        return LinkageDetail;
    }

    public void setLinkageDetail(LinkageModel linkageDetail) {
        LinkageDetail = linkageDetail;
    }

    public LinkageModel getToaddLinkage() {
        return toaddLinkage;
    }

    public void setToaddLinkage(LinkageModel toaddLinkage) {
        this.toaddLinkage = toaddLinkage;
    }

    public void setVer(int roomVer, int gatewayDeviceVer, int irVer, int cameraVer) {
        this.roomVer = roomVer;
        this.gatewayDeviceVer = gatewayDeviceVer;
        this.irVer = irVer;
        this.cameraVer = cameraVer;
    }

    /**
     * Returns the first room with this ID, or null if there is none.
     */
    public RoomModel getRoom(int roomId) {
        for (RoomModel room : rooms) {
            if (room.id == roomId) {
                return room;
            }
        }
        return null;
    }

    /**
     * Calls name.equals, so a null name throws a NullPointerException; scenes with a null name
     * never match.
     */
    public SceneModel getScene(String name) {
        for (SceneModel scene : scenes) {
            if (name.equals(scene.name)) {
                return scene;
            }
        }
        return null;
    }

    /**
     * Every device mac must be non-null. Matching on lightIndex as well tells apart devices that
     * share a mac.
     */
    public DeviceModel getDevice(String mac, int lightIndex) {
        for (GatewayModel gatewayModel : gateways) {
            for (DeviceModel deviceModel : gatewayModel.devices) {
                if (deviceModel.mac.equals(mac) && deviceModel.lightIndex == lightIndex) {
                    return deviceModel;
                }
            }
        }
        return null;
    }


    /**
     * Returns 0 when no room has the ID, which looks the same as a match on the first room. For
     * rooms with IDs 7 and 9, id 9 gives 1 and id 5 gives 0.
     */
    public int getRoomIndexById(int id) {
        int selectIndex = 0;

        for (int i = 0; i < rooms.size(); i++) {
            RoomModel room = rooms.get(i);
            if (room.id == id) {
                selectIndex = i;
                break;
            }
        }
        return selectIndex;
    }

    /**
     * Throws IndexOutOfBoundsException unless index is between 0 and rooms.size()-1.
     */
    public int getRoomIdByIndex(int index) {
        return rooms.get(index).id;
    }


}
