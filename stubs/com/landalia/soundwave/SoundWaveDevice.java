// Stand-in for the devices that listen to the sound-wave Wi-Fi set-up (com.landalia.soundwave): each device's state, kept in memory.
package com.landalia.soundwave;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A device near the phone that waits for the Wi-Fi by sound. Tests and runs add devices with
 * {@link #add}; one that hears a round stores the Wi-Fi, joins it and answers over UDP with its id
 * (4 bytes, big-endian) from its address.
 */
public class SoundWaveDevice {

    private static final List<SoundWaveDevice> devices = new ArrayList<>();

    public final int deviceId;
    public final String ip;
    public boolean listening = true;
    public String wifiSsid;
    public String wifiPassword;

    public SoundWaveDevice(int deviceId, String ip) {
        this.deviceId = deviceId;
        this.ip = ip;
    }

    public static SoundWaveDevice add(int deviceId, String ip) {
        SoundWaveDevice device = new SoundWaveDevice(deviceId, ip);
        synchronized (devices) {
            devices.add(device);
        }
        return device;
    }

    public static void clear() {
        synchronized (devices) {
            devices.clear();
        }
    }

    /**
     * The devices that are listening; each takes ssid and password and stops listening. Returns
     * their answers.
     */
    static List<byte[]> hear(String ssid, String password, List<String> ips) {
        List<byte[]> answers = new ArrayList<>();
        synchronized (devices) {
            for (SoundWaveDevice device : devices) {
                if (device.listening) {
                    device.listening = false;
                    device.wifiSsid = ssid;
                    device.wifiPassword = password;
                    answers.add(ByteBuffer.allocate(4).putInt(device.deviceId).array());
                    ips.add(device.ip);
                }
            }
        }
        return answers;
    }
}
