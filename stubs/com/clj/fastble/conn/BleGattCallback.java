// Stand-in for com.clj.fastble.conn.BleGattCallback (FastBle's connection callback, a BluetoothGattCallback).
package com.clj.fastble.conn;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import com.clj.fastble.exception.BleException;

public abstract class BleGattCallback extends BluetoothGattCallback {

    private boolean servicesDiscovered;

    /** No light with the device's address is in range. */
    public abstract void onNotFoundDevice();

    /** Connected; the services are found after gatt.discoverServices(). */
    public abstract void onConnectSuccess(BluetoothGatt gatt, int status);

    public abstract void onConnectFailure(BleException exception);

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        servicesDiscovered = true;
        super.onServicesDiscovered(gatt, status);
    }

    /** Whether onServicesDiscovered has been told (BleManager tells it once). */
    public boolean isServicesDiscovered() {
        return servicesDiscovered;
    }
}
