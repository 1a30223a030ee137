/*
 * A mutable holder filled field by field through setters, since it has no constructor; the ints
 * start at 0 and the references at null.
 */
package com.BRIRARO.jishismart.model;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的一个蓝牙 mesh 设备
 */
public class BluetoothDeviceModel {
    private BluetoothDevice device;
    private int rssi;
    /**
     * The setter keeps the caller's array itself, so later changes to that array show through
     * getBytes.
     */
    private byte[] bytes;
    private int meshadress;

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public int getMeshadress() {
        return meshadress;
    }

    public void setMeshadress(int meshadress) {
        this.meshadress = meshadress;
    }
}
