// Stand-in for com.clj.fastble.scan.ListScanCallback (FastBle's timed scan that collects the devices it sees).
package com.clj.fastble.scan;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for timeoutMillis. Each advertisement reaches onLeScan, which keeps each device once; when
 * the time is up the scanner stops and calls onScanTimeout, which hands the devices seen to
 * onDeviceFound.
 */
public abstract class ListScanCallback {

    private final long timeoutMillis;
    private final List<BluetoothDevice> deviceList = new ArrayList<>();

    public ListScanCallback(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public long getScanTimeout() {
        return timeoutMillis;
    }

    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        synchronized (deviceList) {
            for (BluetoothDevice d : deviceList) {
                if (d.getAddress().equals(device.getAddress())) {
                    return;
                }
            }
            deviceList.add(device);
        }
    }

    public void onScanTimeout() {
        BluetoothDevice[] devices;
        synchronized (deviceList) {
            devices = deviceList.toArray(new BluetoothDevice[deviceList.size()]);
        }
        onDeviceFound(devices);
    }

    public abstract void onDeviceFound(BluetoothDevice[] devices);
}
