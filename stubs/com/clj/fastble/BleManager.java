// Stand-in for com.clj.fastble.BleManager (a FastBle modified with mesh calls): one connection at a time to a light in SimulatedLight; reads, writes and notifications reach it and come back through the callbacks.
package com.clj.fastble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.bluetooth.BleBluetooth;
import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.conn.BleGattCallback;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.ListScanCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Every callback runs on the main thread after the call that caused it returns. A light that left
 * the range fails reads and writes; with no connection they fail too.
 */
public class BleManager {

    private static final int ERROR_NOT_CONNECTED = 1;
    private static final int ERROR_READ = 2;
    private static final int ERROR_CONNECT = 3;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BleBluetooth scanner;
    private final Map<String, BleBluetooth.OnMeshStatusChangeListener> notifyListeners = new HashMap<>();
    private BluetoothGatt gatt;
    private SimulatedLight light;

    public BleManager(Context context) {
        this.context = context;
        this.scanner = new BleBluetooth(context);
    }

    public boolean scanDevice(ListScanCallback callback) {
        return scanner.startLeScan(callback);
    }

    /**
     * Connects the light with the device's address: onConnectSuccess, then (the light's services
     * answering discoverServices) onServicesDiscovered. No such light: onNotFoundDevice.
     */
    public synchronized void connectDevice(BluetoothDevice device, boolean autoConnect, final BleGattCallback callback) {
        closeBluetoothGatt();
        final SimulatedLight target = SimulatedLight.find(device.getAddress());
        if (target == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onNotFoundDevice();
                }
            });
            return;
        }
        // Android's connectGatt returns before any link exists and reports the connection later
        // through the callback; this stub posts onConnectSuccess straight after it returns,
        // without waiting for that report.
        final BluetoothGatt connection = device.connectGatt(context, autoConnect, callback);
        if (connection == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectFailure(new BleException(ERROR_CONNECT, "connectGatt failed"));
                }
            });
            return;
        }
        gatt = connection;
        light = target;
        target.connected = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onConnectSuccess(connection, BluetoothGatt.GATT_SUCCESS);
            }
        });
        // The stub posts onServicesDiscovered with GATT_SUCCESS itself instead of sending a
        // discoverServices request to a device; it is skipped when a later connect replaced gatt
        // or the callback already has services.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == connection && !callback.isServicesDiscovered()) {
                    callback.onServicesDiscovered(connection, BluetoothGatt.GATT_SUCCESS);
                }
            }
        });
    }

    /** Writes data to the characteristic; callback (may be null) hears the outcome. */
    public synchronized boolean writeDevice(final String service, final String characteristic, byte[] data, final BleCharacterCallback callback) {
        final SimulatedLight target = light;
        if (target == null || !SimulatedLight.isInRange(target)) {
            fail(callback, ERROR_NOT_CONNECTED, "not connected");
            return false;
        }
        final byte[] value = data.clone();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Success here follows only the simulated light's onWrite, with no acknowledgement
                // coming back from a device.
                target.onWrite(service, characteristic, value);
                if (callback != null) {
                    callback.onSuccess(characteristic(service, characteristic, value));
                }
            }
        });
        return true;
    }

    public synchronized boolean readDevice(final String service, final String characteristic, final BleCharacterCallback callback) {
        final SimulatedLight target = light;
        if (target == null || !SimulatedLight.isInRange(target)) {
            fail(callback, ERROR_NOT_CONNECTED, "not connected");
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                byte[] value = target.onRead(service, characteristic);
                if (value == null) {
                    callback.onFailure(new BleException(ERROR_READ, "characteristic has no value"));
                } else {
                    callback.onSuccess(characteristic(service, characteristic, value.clone()));
                }
            }
        });
        return true;
    }

    /** Subscribes listener to the characteristic's notifications (the light sends them with notifyApp). */
    public synchronized boolean meshNotify(String service, String characteristic, BleBluetooth.OnMeshStatusChangeListener listener) {
        if (light == null) {
            return false;
        }
        notifyListeners.put(key(service, characteristic), listener);
        return true;
    }

    public synchronized boolean stopNotify(String service, String characteristic) {
        return notifyListeners.remove(key(service, characteristic)) != null;
    }

    public synchronized void closeBluetoothGatt() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        if (light != null && light.connected == this) {
            light.connected = null;
        }
        light = null;
        notifyListeners.clear();
    }

    synchronized boolean deliverNotification(SimulatedLight from, String service, String characteristic, byte[] value) {
        if (from != light) {
            return false;
        }
        final BleBluetooth.OnMeshStatusChangeListener listener = notifyListeners.get(key(service, characteristic));
        if (listener == null) {
            return false;
        }
        final BluetoothGattCharacteristic c = characteristic(service, characteristic, value.clone());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onChange(c);
            }
        });
        return true;
    }

    private void fail(final BleCharacterCallback callback, final int code, final String description) {
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(new BleException(code, description));
            }
        });
    }

    private static String key(String service, String characteristic) {
        return service.toLowerCase() + "/" + characteristic.toLowerCase();
    }

    /**
     * Each result gets a newly built characteristic with read, write and notify set, rather than
     * the one found among the connected device's discovered services.
     */
    private static BluetoothGattCharacteristic characteristic(String service, String uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(value);
        new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(c);
        return c;
    }
}
