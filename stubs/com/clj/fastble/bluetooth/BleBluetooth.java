// Stand-in for com.clj.fastble.bluetooth.BleBluetooth (FastBle's scanner, and the mesh notification listener type of the modified library): it scans the lights in SimulatedLight.
package com.clj.fastble.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.clj.fastble.SimulatedLight;
import com.clj.fastble.scan.ListScanCallback;

/**
 * startLeScan hands each light in range to the callback's onLeScan (on the main thread), then,
 * when the callback's time is up, stops and calls its onScanTimeout. One scan at a time.
 */
public class BleBluetooth {

    /** Notifications of a characteristic the app subscribed to (BleManager.meshNotify). */
    public interface OnMeshStatusChangeListener {
        void onChange(BluetoothGattCharacteristic characteristic);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ListScanCallback scanning;

    public BleBluetooth(Context context) {
    }

    /** False when a scan is already running. */
    public synchronized boolean startLeScan(final ListScanCallback callback) {
        if (scanning != null) {
            return false;
        }
        scanning = callback;
        long now = SystemClock.uptimeMillis();
        for (final SimulatedLight light : SimulatedLight.inRange()) {
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    callback.onLeScan(light.getDevice(), light.getRssi(), light.getScanRecord());
                }
            }, callback, now);
        }
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                synchronized (BleBluetooth.this) {
                    if (scanning != callback) {
                        return;
                    }
                    scanning = null;
                }
                callback.onScanTimeout();
            }
        }, callback, now + callback.getScanTimeout());
        return true;
    }

    public synchronized boolean isInScanning() {
        return scanning != null;
    }

    public synchronized void stopScan(ListScanCallback callback) {
        if (scanning == callback) {
            scanning = null;
            handler.removeCallbacksAndMessages(callback);
        }
    }
}
