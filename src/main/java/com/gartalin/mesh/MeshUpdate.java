/*
 * Drives a Bluetooth LE mesh device through a chain of steps that replace its mesh name and
 * password. Each step is a message posted to a main-looper Handler, and each asynchronous BLE
 * callback posts the next message. The steps run in this order: scan, connect, service discovery,
 * login write, login read, an optional mesh-address change, and then the account packets. All
 * state for a run (old and new credentials, the chosen device, its mesh address, the packets still
 * to send) lives in fields set by updateByName or updateSomeone before the first message is
 * posted. Every outcome is routed through handleCallback to UpdateCallback on the main thread.
 */
package com.gartalin.mesh;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.conn.BleGattCallback;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.ListScanCallback;

import java.util.List;

public class MeshUpdate {
    private static final String TAG = "Login";
    private String newPassword;
    private String newName;
    private BleManager bleManager;
    /**
     * Step codes read by the handler below; the 500 codes carry a result text in the message
     * bundle under CONTENT instead of starting a step.
     */
    private static final int SCAN = 100;
    private static final int CONNECT = 200;
    private static final int REQUEST_VERIFY = 201;
    private static final int READ_VALIDATION_RESULTS = 202;
    private static final int SET_MESH_ADDRESS = 300;
    private static final int CHANGE_ACCOUNT = 400;
    private static final int WRITE_DATA = 401;

    private static final int RESULT_SUCCESS = 500;
    private static final int RESULT_FAILED = 501;
    private String oldName;
    private String oldPassword;
    private UpdateCallback callback;
    /**
     * Set from the target's advertisement during a scan. updateSomeone does not scan, so the field
     * then keeps its previous value, which is 0 on a fresh instance.
     */
    private int currentMeshAddress = 0;
    private long scanTimeOut = 2000;
    /**
     * Packets still to be written. _writeData removes the head before each write, so during a
     * write the size counts only the packets after the one in flight.
     */
    private List<byte[]> meshData;
    private static final String CONTENT = "msg";

    /**
     * Bound to the main looper, so every step and every UpdateCallback call runs on the UI thread
     * whichever thread the BLE library calls back on.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCAN:
                    _scan();
                    break;
                case CONNECT:
                    _connect(connectedDevice);
                    break;
                case REQUEST_VERIFY:
                    requestVerify(oldName, oldPassword);
                    break;
                case READ_VALIDATION_RESULTS:
                    readValidationResults();
                    break;
                case SET_MESH_ADDRESS:
                    // The address written here comes from a second call to getNoExistMeshAddress;
                    // readValidationResults already called it once to decide whether this step is
                    // needed.
                    _setupMeshAddress(callback.getNoExistMeshAddress(currentMeshAddress));
                    break;
                case CHANGE_ACCOUNT:
                    _update();
                    break;
                case WRITE_DATA:
                    _writeData();
                    break;
                case RESULT_SUCCESS: {
                    String successMsg = msg.getData().getString(CONTENT);
                    if (callback != null) callback.onSuccess(successMsg);
                    Log.i(TAG, successMsg);
                    break;
                }
                case RESULT_FAILED: {
                    String failMsg = msg.getData().getString(CONTENT);
                    // Failure closes the GATT connection and clears the callback, so any later
                    // result from a still-pending BLE callback is only logged. Success does
                    // neither.
                    bleManager.closeBluetoothGatt();
                    if (callback != null) {
                        callback.onFailed(failMsg);
                        callback = null;
                    }
                    Log.e(TAG, failMsg);
                    break;
                }
            }
        }
    };

    public MeshUpdate(BleManager manager) {
        this.bleManager = manager;
    }

    /**
     * 根据MeshName
     *
     * @param oldName     原来MeshName
     * @param oldPassword 原来密码
     * @param newName     需要修改的MeshName
     * @param newPassword 需要修改的密码
     * @param scanTimeOut 扫描超时时间
     * @param callback    结果回调
     */
    public void updateByName(String oldName, String oldPassword, String newName, String newPassword, long scanTimeOut, @NonNull UpdateCallback callback) {
        // Every later step reads its inputs from these fields rather than from arguments, so they
        // must be set before SCAN is posted.
        this.callback = callback;
        this.oldName = oldName;
        this.oldPassword = oldPassword;
        this.newName = newName;
        this.newPassword = newPassword;
        this.scanTimeOut = scanTimeOut;
        handler.sendEmptyMessage(SCAN);
    }

    /**
     * 直接连接指定设备并修改账号密码
     *
     * @param device      需要修改的设备
     * @param oldPassword 原来密码
     * @param newName     需要修改的MeshName
     * @param newPassword 需要修改的密码
     * @param callback    结果回调
     */
    public void updateSomeone(BluetoothDevice device, String oldPassword, String newName, String newPassword, @NonNull UpdateCallback callback) {
        this.callback = callback;
        // The device's own advertised name serves as the old mesh name in the login packet.
        this.oldName = device.getName();
        this.oldPassword = oldPassword;
        this.connectedDevice = device;
        this.newName = newName;
        this.newPassword = newPassword;
        handler.sendEmptyMessage(CONNECT);
    }

    //扫描设备，找到目标设备后连接
    private void _scan() {
        // Reset so this scan can pick a device. It becomes false after the first match, so later
        // advertisements in the same scan window are ignored and onDeviceFound knows not to report
        // a failure.
        isNotFound = true;
        bleManager.scanDevice(new ListScanCallback(scanTimeOut) {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                super.onLeScan(device, rssi, scanRecord);
                String name = device.getName();
                //判断MeshName是否非空并判断是否需要连接的设备
                if (isNotFound && callback != null && name != null
                        && name.equals(oldName) && callback.isTargetDevice(rssi, scanRecord)) {
                    connectedDevice = device;
                    currentMeshAddress = _getCurrentMeshAddress(scanRecord);
                    handler.sendEmptyMessage(CONNECT);
                    isNotFound = false;
                }
            }

            @Override
            public void onDeviceFound(BluetoothDevice[] devices) {
                // Called when the scan window of scanTimeOut milliseconds ends (2000 by default).
                // If nothing matched, the run fails with a "device not found" message.
                if (isNotFound) {
                    handleCallback(false, "没有发现设备!");
                }
            }
        });
    }

    /**
     * Parses the raw advertising record with MeshAdDataUtil and returns the mesh address it
     * carries.
     */
    private int _getCurrentMeshAddress(byte[] scanRecord) {
        MeshAdDataUtil ad = new MeshAdDataUtil();
        ad.analysis(scanRecord);
        return ad.getMeshAddress();
    }

    private BluetoothDevice connectedDevice;

    private void _connect(BluetoothDevice device) {
        bleManager.connectDevice(device, false, new BleGattCallback() {
            @Override
            public void onNotFoundDevice() {
                handleCallback(false, "没有发现设备!");
            }

            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                // Connecting only starts service discovery. Login waits for onServicesDiscovered,
                // because the characteristic writes need the discovered services.
                gatt.discoverServices();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                handler.sendEmptyMessage(REQUEST_VERIFY);
            }

            @Override
            public void onConnectFailure(BleException exception) {
                handleCallback(false, "连接失败");
            }
        });
    }

    /**
     * Builds the login packet from the device's MAC address plus the old name and password. After
     * a successful write, the same characteristic is read back to get the login verdict.
     */
    private void requestVerify(String name, String password) {
        byte[] loginPkt = MeshAgreement.getInstance().
                pktAccountInfo(connectedDevice.getAddress(), name, password);
        bleManager.writeDevice("4a425453-4720-4d65-7368-204c45441910",
                "4a425453-4720-4d65-7368-204c45441914", loginPkt, new BleCharacterCallback() {
                    @Override
                    public void onSuccess(BluetoothGattCharacteristic characteristic) {
                        handler.sendEmptyMessage(READ_VALIDATION_RESULTS);
                    }

                    @Override
                    public void onFailure(BleException exception) {
                        handleCallback(false, "写入验证信息，写入失败");
                    }
                });
    }

    private void readValidationResults() {
        bleManager.readDevice("4a425453-4720-4d65-7368-204c45441910",
                "4a425453-4720-4d65-7368-204c45441914", new BleCharacterCallback() {
                    @Override
                    public void onSuccess(BluetoothGattCharacteristic characteristic) {
                        // On a good verdict, the caller's free address is compared with the
                        // current one. If they are equal (current 5, caller returns 5), the
                        // address step is skipped and the account change starts; otherwise
                        // SET_MESH_ADDRESS is posted. A bad verdict fails with a wrong-password
                        // message.
                        boolean isSuccess = MeshAgreement.getInstance().
                                checkLoginResult(characteristic.getValue());
                        if (isSuccess) {
                            Log.e("login", "isSuccess");
                            if (currentMeshAddress == callback.getNoExistMeshAddress(currentMeshAddress)) {
                                handler.sendEmptyMessage(CHANGE_ACCOUNT);
                            } else {
                                handler.sendEmptyMessage(SET_MESH_ADDRESS);
                            }
                        } else {
                            handleCallback(false, "验证失败，密码错误");
                        }
                    }

                    @Override
                    public void onFailure(BleException exception) {
                        handleCallback(false, "读取认证结果，读取失败");
                    }
                });
    }

    /**
     * 设置meshAddress,防止地址冲突
     *
     * @param meshAddress 新的meshAddress
     */
    public void _setupMeshAddress(int meshAddress) {
        // The address command goes to a different characteristic (…1912) than the login and
        // account packets (…1914). A successful write continues with the account change.
        byte[] msg = MeshAgreement.getInstance().
                getChangeMeshAddressCmd(0, meshAddress);

        bleManager.writeDevice("4a425453-4720-4d65-7368-204c45441910",
                "4a425453-4720-4d65-7368-204c45441912", msg, new BleCharacterCallback() {
                    @Override
                    public void onSuccess(BluetoothGattCharacteristic characteristic) {
                        handler.sendEmptyMessage(CHANGE_ACCOUNT);
                    }

                    @Override
                    public void onFailure(BleException exception) {
                        handleCallback(false, String.format("修改设备：[%s]的meshAddress失败", connectedDevice.getAddress()));
                    }
                });
    }

    /**
     * 改账号密码
     */
    private void _update() {
        // configureMesh turns the new name and password into packets. Exactly three are required;
        // any other count fails before anything is written.
        this.meshData = MeshAgreement.getInstance().configureMesh(newName,
                newPassword);
        if (meshData.size() == 3) {
            handler.sendEmptyMessage(WRITE_DATA);
        }else {
            handleCallback(false, "meshData not 3");
        }
    }

    private void _writeData() {
        // Each write sends the head packet and re-posts WRITE_DATA while packets remain. Trace
        // with three packets: write 1 leaves 2, write 2 leaves 1, and write 3 leaves 0, which
        // reports success with the device address. A failed write at any point ends the run.
        bleManager.writeDevice("4a425453-4720-4d65-7368-204c45441910",
                "4a425453-4720-4d65-7368-204c45441914", meshData.remove(0), new BleCharacterCallback() {
                    @Override
                    public void onSuccess(BluetoothGattCharacteristic characteristic) {
                        if (meshData.size() > 0 ) {
                            handler.sendEmptyMessage(WRITE_DATA);
                        } else if (meshData.size() != 0){
                            if (meshData.size() == 2){
                                handleCallback(false, "修改账号密码：写入MeshName失败");
                            } else if (meshData.size() == 1) {
                                handleCallback(false, "改账号密码：写入密码失败");
                            }
                        } else {
                            handleCallback(true, String.format("Mesh device: [%s] account updated!", connectedDevice.getAddress()));
                        }
                    }

                    @Override
                    public void onFailure(BleException exception) {
                        handleCallback(false, "修改账号密码写入失败");
                    }
                });
    }

    /**
     * Wraps the outcome in a Message with the text stored under CONTENT. Because it is posted, the
     * callback fires on the main thread after any step messages already queued.
     */
    private void handleCallback(boolean isSuccess, String content) {
        Message msg = new Message();
        msg.what = isSuccess ? RESULT_SUCCESS : RESULT_FAILED;
        Bundle bundle = new Bundle();
        bundle.putString(CONTENT, content);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Read and written by _scan and its scan callback to record whether a target has been claimed
     * in the current scan.
     */
    private boolean isNotFound = false;

    /**
     * Supplied by the caller. getNoExistMeshAddress returns a free address given the current one,
     * and isTargetDevice filters scan results that already match oldName. onSuccess and onFailed
     * receive the result text.
     */
    public interface UpdateCallback {
        int getNoExistMeshAddress(int currentMeshAddress);

        boolean isTargetDevice(int rssi, byte[] scanRecord);

        void onSuccess(String message);

        void onFailed(String message);
    }
}
