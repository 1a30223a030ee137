/*
 * Holds the app-wide BLE state for one mesh network: a single BleManager, a MeshController built
 * on it, and a table of mesh devices keyed by mesh address. Login, account change and OTA each
 * build a short-lived helper on the same BleManager, while light commands go through the
 * controller. Once notifications are on, decrypted status frames arrive in onChange, are merged
 * into the table, and each new or changed device is announced on RxBus.
 */
package com.gartalin.mesh;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.util.SparseArray;

import com.clj.fastble.BleManager;
import com.clj.fastble.bluetooth.BleBluetooth;
import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.exception.BleException;

public class IotApplication extends MultiDexApplication implements BleBluetooth.OnMeshStatusChangeListener {
    SparseArray<MeshDevice> deviceSparseArray;
    BleManager bleManager;
    MeshController controller;
    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    static IotApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        bleManager = new BleManager(this);
        controller = new MeshController(bleManager);
        deviceSparseArray = new SparseArray<>();
    }

    public static IotApplication getInstance() {
        return instance;
    }

    public void login(BluetoothDevice device, String password, MeshLogin.LoginCallback callback){
        // Devices from an earlier network are dropped first, so status reports after this login
        // rebuild the table from scratch.
        deviceSparseArray.clear();
        MeshLogin login = new MeshLogin(bleManager);
        // The device's advertised name is used as the mesh name in the login packet; the outcome
        // reaches the caller only through callback.
        login.login(device,device.getName(),password,callback);
    }

    public void changeAccount(BluetoothDevice device,String oldPassword, String newName, String newPassword, @NonNull MeshUpdate.UpdateCallback callback){
        MeshUpdate account = new MeshUpdate(bleManager);
        account.updateSomeone(device,oldPassword,newName,newPassword,callback);
    }

    public void changeMeshAddress(int newMeshAddress,BleCharacterCallback bleCharacterCallback){
        byte[] msg = MeshAgreement.getInstance().getChangeMeshAddressCmd(0,newMeshAddress);
        bleManager.writeDevice("4a425453-4720-4d65-7368-204c45441910","4a425453-4720-4d65-7368-204c45441912",msg,bleCharacterCallback);
    }
    public void disConnect(){
        bleManager.closeBluetoothGatt();
        deviceSparseArray.clear();
    }

    public void enableNotification(boolean isopen){
        if (isopen) {
            // Registers this object as the listener so decrypted frames land in onChange, then
            // posts message 1 so the 0x01 write in handler runs on the main looper after
            // subscribing.
            bleManager.meshNotify("4a425453-4720-4d65-7368-204c45441910", "4a425453-4720-4d65-7368-204c45441911", this);
            handler.sendEmptyMessage(1);
        }else {
            bleManager.stopNotify("4a425453-4720-4d65-7368-204c45441910","4a425453-4720-4d65-7368-204c45441911");
        }
    }

    public void power(int addr,boolean isOpen,BleCharacterCallback bleCharacterCallback) {
        controller.power(addr,isOpen,bleCharacterCallback);
    }

    public void setLight(int addr,int cold,int warm,BleCharacterCallback bleCharacterCallback){
        Log.d("setLight", "setLight: w:"+cold+"y:"+warm);
        controller.setLight(addr,cold,warm,bleCharacterCallback);
    }

    public void setColor(int addr,int color,BleCharacterCallback bleCharacterCallback){
        controller.setColor(addr,color,bleCharacterCallback);
    }

    public void factoryReset(int addr,BleCharacterCallback bleCharacterCallback){
        controller.fatoryRest(addr,bleCharacterCallback);
    }

    public void setGroupId(int addr,int groupId,boolean isAdd, BleCharacterCallback bleCharacterCallback) {
        controller.setGroupIdToDevice(addr,groupId,isAdd, bleCharacterCallback);
    }

    public void updateTime(int addr, BleCharacterCallback callback){
        controller.updateTime(addr, callback);
    }

    public void setTimer(int addr, int index, boolean active, int hour, int min, int repeat, boolean power, int color, int brightness, BleCharacterCallback callback){
        controller.setTimer(addr, index, active, hour, min, repeat, power, color, brightness, callback);
    }

    public void startOta(String path,MeshOTA.OTACallback callback){
        MeshOTA ota = new MeshOTA(bleManager);
        ota.start(path,callback);
    }

    public SparseArray<MeshDevice> getDeviceArray() {
        return deviceSparseArray;
    }

    @Override
    public void onChange(BluetoothGattCharacteristic characteristic) {
        byte[] bytes = MeshAgreement.getInstance().decryptData(characteristic.getValue());
        if (bytes.length == 20) {
            // Bytes 8-9 form a little-endian id; only frames with byte 7 equal to 0xDC and id
            // 0x211 carry device status records.
            int id = bytes[9] << 8 | (bytes[8] & 0xff);

            if ((bytes[7] & 0xff) == 0xDC && id == 0x211) {
                // A frame holds up to two 5-byte records, at bytes 10-14 and 15-19; a zero first
                // byte in the second slot means that slot is empty.
                byte[] temp = new byte[]{bytes[10], bytes[11], bytes[12], bytes[13], bytes[14]};
                updateDeviceStatus(temp);
                if (bytes[15] != 0) {
                    byte[] temp2 = new byte[]{bytes[15], bytes[16], bytes[17], bytes[18], bytes[19]};
                    updateDeviceStatus(temp2);
                }
            }
        }
    }

    private void updateDeviceStatus(byte[] bytes) {
        // A negative byte gives eight hex digits, so only the last two are kept: byte 0x85 is
        // -123, toHexString gives "ffffff85", and "85" parses to address 133.
        String meshAddress = Integer.toHexString(bytes[0]);
        if (meshAddress.length() > 2) {
            meshAddress = meshAddress.substring(meshAddress.length() - 2, meshAddress.length());
        }
        // Record layout: [0] address, [1] sequence, [2] status, [3-4] pid, low byte first.
        int seq = bytes[1];
        int pid = bytes[4] << 8 | bytes[3] & 0xff;
        int status = bytes[2];
        int addr = Integer.parseInt(meshAddress, 16);
        int state;
        // A zero sequence marks the device offline (-1) whatever its status byte; otherwise any
        // nonzero status counts as on.
        if(seq == 0){
            state = -1;//不在线
        }else {
            if (status == 0) {
                state = 0;//off
            } else {
                state = 1;//on
            }
        }
        // indexOfKey is negative for an unknown address; for a known one it is the position in the
        // key-sorted array, which the event carries.
        int position = deviceSparseArray.indexOfKey(addr);
        if (position < 0) {
            deviceSparseArray.put(addr, new MeshDevice(addr, state, pid));
            // Position -1 marks an added device, as opposed to the index of a changed one.
            RxBus.getInstance().post(new MeshDeviceEvent(-1));
        } else {
            MeshDevice device = deviceSparseArray.get(addr);
            // An unchanged state posts nothing, so repeated identical reports stay silent; the pid
            // is kept from the first report.
            if(device.getStatus()!=state){
                device.setStatus(state);
                RxBus.getInstance().post(new MeshDeviceEvent(position));
            }
        }
    }
    /**
     * Message 1 writes the single byte 0x01 to the notify characteristic; its result is only
     * logged.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    bleManager.writeDevice("4a425453-4720-4d65-7368-204c45441910", "4a425453-4720-4d65-7368-204c45441911", new byte[]{0x01}, new BleCharacterCallback() {
                        @Override
                        public void onSuccess(BluetoothGattCharacteristic characteristic) {
                            Log.e("notify", "onSuccess");
                        }

                        @Override
                        public void onFailure(BleException exception) {
                            Log.e("notify", "onFailure");
                        }
                    });
                    break;
            }

        }
    };
}
