/*
 * Turns each light operation into a command frame built by MeshAgreement and writes it over the
 * shared BleManager to one characteristic. Every operation follows the same two steps, building
 * the frame for a mesh address and handing it to setMsgToDevice, and its outcome reaches the
 * caller only through the BleCharacterCallback it was given.
 */
package com.gartalin.mesh;

import com.clj.fastble.BleManager;
import com.clj.fastble.conn.BleCharacterCallback;

public class MeshController {
    private BleManager bleManager;
    /**
     * Needs the BleManager that holds the logged-in connection; IotApplication passes its own.
     */
    public MeshController(BleManager bleManager) {
        this.bleManager = bleManager;
    }

    void power(int addr,boolean isOpen,BleCharacterCallback bleCharacterCallback){
        byte[] params = MeshAgreement.getInstance().getPowerCmd(addr,isOpen);
        setMsgToDevice(params, bleCharacterCallback);
    }

    void setLight(int addr,int w,int y,BleCharacterCallback bleCharacterCallback){
        byte[] params = MeshAgreement.getInstance().getLightCmd(addr,w,y);
        setMsgToDevice(params, bleCharacterCallback);
    }

    void setColor(int addr,int color,BleCharacterCallback bleCharacterCallback){
        byte[] params = MeshAgreement.getInstance().getColorCmd(addr,color);
        setMsgToDevice(params, bleCharacterCallback);
    }

    public void updateTime(int addr, BleCharacterCallback callback){
        byte[] params = MeshAgreement.getInstance().getUpdateDeviceTimeCmd(addr);
        setMsgToDevice(params, callback);
    }

    void setTimer(int address, int index, boolean active, int hour, int min, int repeat, boolean power, int color, int brightness, BleCharacterCallback callback) {
        byte[] params = MeshAgreement.getInstance().getConfigureTimerCmd(address, index, active, hour, min, repeat, power, color, brightness);
        setMsgToDevice(params,  callback);
    }

    void setGroupIdToDevice(int address,int id,boolean isAdd, BleCharacterCallback bleCharacterCallback){
        byte[] params = MeshAgreement.getInstance().getGroupIdCmd(address, isAdd, id);
        setMsgToDevice(params,bleCharacterCallback);
    }

    void fatoryRest(int address,BleCharacterCallback bleCharacterCallback){
        byte[] params = MeshAgreement.getInstance().getResetCmd(address);
        setMsgToDevice(params,bleCharacterCallback);
    }

    /**
     * Writes to the characteristic ending in 1912 under the service ending in 1910, the same
     * target IotApplication.changeMeshAddress uses; nothing here queues or retries, so each call
     * issues its own write.
     */
    private void setMsgToDevice(byte[] params,BleCharacterCallback bleCharacterCallback){
        bleManager.writeDevice("4a425453-4720-4d65-7368-204c45441910", "4a425453-4720-4d65-7368-204c45441912", params, bleCharacterCallback);
    }
}
