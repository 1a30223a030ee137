// Stand-in for com.clj.fastble.conn.BleCharacterCallback (FastBle's read/write result callback).
package com.clj.fastble.conn;

import android.bluetooth.BluetoothGattCharacteristic;

import com.clj.fastble.exception.BleException;

public abstract class BleCharacterCallback {

    /** The characteristic holds the value written or read. */
    public abstract void onSuccess(BluetoothGattCharacteristic characteristic);

    public abstract void onFailure(BleException exception);
}
