// Part of the FastBle stand-in (com.clj.fastble): the BLE lights within radio range. There is no radio: a test or run puts lights here, and the stand-in's scans, connections, reads, writes and notifications reach them.
package com.clj.fastble;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A light in range: its device, signal strength and advertisement, and its GATT characteristics.
 * By default a write stores the value as the characteristic's value and a read returns the stored
 * value (a characteristic with no value fails the read); a light that speaks a protocol overrides
 * onWrite/onRead and answers through notifyApp.
 */
public class SimulatedLight {

    private static final List<SimulatedLight> IN_RANGE = new CopyOnWriteArrayList<>();

    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;
    private final Map<String, byte[]> values = new HashMap<>();
    /** The manager connected to this light, or null. */
    volatile BleManager connected;

    public SimulatedLight(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    /** Brings the light into range. */
    public static void add(SimulatedLight light) {
        IN_RANGE.add(light);
    }

    /** Takes the light out of range; a connection to it fails from then on. */
    public static void remove(SimulatedLight light) {
        IN_RANGE.remove(light);
    }

    public static void clear() {
        IN_RANGE.clear();
    }

    public static List<SimulatedLight> inRange() {
        return new ArrayList<>(IN_RANGE);
    }

    static SimulatedLight find(String address) {
        for (SimulatedLight light : IN_RANGE) {
            if (light.device.getAddress().equalsIgnoreCase(address)) {
                return light;
            }
        }
        return null;
    }

    static boolean isInRange(SimulatedLight light) {
        return IN_RANGE.contains(light);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public boolean isConnected() {
        return connected != null;
    }

    /** A write from the app (uuids as the app gives them). */
    protected void onWrite(String service, String characteristic, byte[] value) {
        setValue(characteristic, value);
    }

    /** A read from the app: the value it gets, or null to fail the read. */
    protected byte[] onRead(String service, String characteristic) {
        synchronized (values) {
            return values.get(characteristic.toLowerCase());
        }
    }

    public void setValue(String characteristic, byte[] value) {
        synchronized (values) {
            values.put(characteristic.toLowerCase(), value);
        }
    }

    /**
     * Sends value as a notification of the characteristic. False when no app is connected or it
     * has not subscribed to that characteristic.
     */
    public boolean notifyApp(String service, String characteristic, byte[] value) {
        BleManager manager = connected;
        return manager != null && manager.deliverNotification(this, service, characteristic, value);
    }
}
