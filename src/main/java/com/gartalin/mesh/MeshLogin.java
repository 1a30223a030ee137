/*
 * Logs into a mesh device as a chain of steps, each posting the next to a main-looper handler: an
 * optional scan, connect, service discovery, writing the account packet, reading the result back,
 * then success or failure. login starts at the connect step with a known device, while
 * loginSomeOneByName first scans for the first advertisement the filter accepts. Every outcome
 * goes through the handler, so the LoginCallback always runs on the main thread. A failure clears
 * the callback, so at most one failure is reported per callback.
 */
package com.gartalin.mesh;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.conn.BleGattCallback;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.ListScanCallback;

public class MeshLogin {
    private static final int SCAN = 100;
    private static final int CONNECT = 101;
    private static final int REQUEST_VERIFY = 102;
    private static final int READ_VALIDATION_RESULTS = 103;
    private static final int SUCCESS = 200;
    private static final int FAILED = 201;
    private static final String MSG = "msg";
    /**
     * True only while a scan waits for its first match; it both picks the first accepted device
     * and tells onDeviceFound that nothing matched.
     */
    private boolean isTimeout;
    private String pwd;
    private BleManager bleManager;
    private BluetoothDevice device;
    private String name;
    private long scanTimeOut;
    private ScanFilter filter;
    private LoginCallback callback;
    private static final String TAG = "Login";

    public MeshLogin(BleManager manager) {
        isTimeout =false;
        bleManager = manager;
    }

    /**
     * The target and credentials are stored before posting CONNECT because every later step reads
     * them from these fields.
     */
    public void login(BluetoothDevice device, String name, String pwd, LoginCallback callback){
        this.device = device;
        this.name = name;
        this.pwd = pwd;
        this.callback = callback;
        handler.sendEmptyMessage(CONNECT);
    }

    /**
     * scanTime is handed to ListScanCallback as the scan period; a null scanFilter accepts any
     * device.
     */
    public void loginSomeOneByName(String name, String pwd, long scanTime, ScanFilter scanFilter, LoginCallback callback) {
        this.filter = scanFilter;
        this.name = name;
        this.pwd = pwd;
        this.scanTimeOut = scanTime;
        this.callback = callback;
        handler.sendEmptyMessage(SCAN);
    }

    public void logout(){
        bleManager.closeBluetoothGatt();
    }

    private void _scan(){
        isTimeout = true;
        bleManager.scanDevice(new ListScanCallback(scanTimeOut) {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                super.onLeScan(device, rssi, scanRecord);
                // Only the first matching advertisement sets device and posts CONNECT.
                if (isTimeout && (filter == null || filter.isCondition(device,rssi,scanRecord))) {
                    MeshLogin.this.device = device;
                    isTimeout = false;
                    handler.sendEmptyMessage(CONNECT);
                }
            }

            // If no advertisement was accepted during the scan, isTimeout is still true and the
            // login fails with a not-found message.
            @Override
            public void onDeviceFound(BluetoothDevice[] bleDevices) {
                if(isTimeout){
                    handleCallback(false,"没有发现设备!");
                }
            }
        });
    }

    private void _connect() {
        bleManager.connectDevice(device, false, new BleGattCallback() {

            @Override
            public void onNotFoundDevice() {
                handleCallback(false,"没有发现设备!");
            }

            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                // Services must be discovered before the account characteristic can be written;
                // the discovery callback below posts REQUEST_VERIFY.
                gatt.discoverServices();
            }

            @Override
            public void  onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                handler.sendEmptyMessage(REQUEST_VERIFY);
            }

            @Override
            public void onConnectFailure(BleException exception) {
                handleCallback(false,"连接失败");
            }
        });
    }

    private void requestVerify() {
        // The packet is built from the device's MAC address, mesh name and password, so device
        // must be set before this step; it is written to, and the result later read from, the
        // characteristic ending in 1914.
        byte[] loginPkt = MeshAgreement.getInstance().pktAccountInfo(device.getAddress(), name, pwd);
        bleManager.writeDevice("4a425453-4720-4d65-7368-204c45441910", "4a425453-4720-4d65-7368-204c45441914", loginPkt, new BleCharacterCallback() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {
                // Reading is posted as a separate step only after the write succeeds, so the
                // result is read after the device has the request.
                handler.sendEmptyMessage(READ_VALIDATION_RESULTS);
            }

            @Override
            public void onFailure(BleException exception) {
                handleCallback(false,"写入验证信息，写入失败");
            }
        });
    }

    private void readValidationResults(){
        bleManager.readDevice("4a425453-4720-4d65-7368-204c45441910", "4a425453-4720-4d65-7368-204c45441914", new BleCharacterCallback() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {
                if(MeshAgreement.getInstance().checkLoginResult(characteristic.getValue())){
                    handleCallback(true,String.format("Mesh device: [%s] login success!",device.getAddress()));
                }else {
                    handleCallback(false,"验证失败，密码错误");
                }
            }

            @Override
            public void onFailure(BleException exception) {
                handleCallback(false,"读取认证结果，读取失败");
            }
        });
    }



    /**
     * failedString carries the text for both outcomes; it travels in the message bundle under MSG
     * so the callback runs on the main thread.
     */
    private void handleCallback(boolean isOK, String failedString) {
        Message message = new Message();
        message.what = isOK ? SUCCESS : FAILED;
        Bundle bundle = new Bundle();
        bundle.putString(MSG, failedString);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data;
            switch (msg.what) {
                case SCAN:
                    _scan();
                    break;

                case CONNECT:
                    _connect();
                    break;

                case REQUEST_VERIFY:
                    // An exception while building or writing the packet fails the login directly,
                    // without closing the connection as FAILED does.
                    try {
                        requestVerify();
                    } catch (Exception e) {
                        if(callback !=null) {
                            callback.onFailed("登录失败");
                            callback = null;
                        }
                    }
                    break;

                case READ_VALIDATION_RESULTS:
                    readValidationResults();
                    break;

                case SUCCESS:
                    data = msg.getData();
                    String successStr = data.getString(MSG);
                    // Unlike FAILED, success leaves both the callback and the connection in place.
                    if(callback !=null){
                        callback.onSuccess(successStr);
                    }
                    Log.i(TAG,successStr);
                    break;

                case FAILED:
                    data = msg.getData();
                    String failedStr = data.getString(MSG);
                    // The connection is closed before notifying, and the callback is cleared so
                    // later failures from the same attempt are not reported again.
                    bleManager.closeBluetoothGatt();
                    if(callback !=null){
                        callback.onFailed(failedStr);
                        callback = null;
                    }
                    Log.e(TAG,failedStr);
                    break;
            }
        }
    };

    /**
     * Returns true to accept a scanned device; the first accepted one is used for the login.
     */
    interface ScanFilter{
        boolean isCondition(BluetoothDevice device,int rssi,byte[] scanRecord);
    }

    public interface LoginCallback{
        void onSuccess(String successStr);
        void onFailed(String failedStr);
    }
}
