// Stand-in for com.landalia.soundwave.bean.NearbyDevice: a device that answered the sound-wave set-up.
package com.landalia.soundwave.bean;

import java.nio.ByteBuffer;

public class NearbyDevice {

    private final int deviceId;
    private String ip;

    private NearbyDevice(int deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Reads a device's UDP answer: its id, 4 bytes big-endian.
     */
    public static NearbyDevice getDeviceInfoByByteArray(byte[] data) {
        return new NearbyDevice(ByteBuffer.wrap(data).getInt());
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
