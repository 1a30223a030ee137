// Stand-in for the cameras the camera P2P SDK (com.p2p.core) talks to: each camera's state, kept in memory.
package com.p2p.core;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One camera as the SDK sees it. Tests and runs add cameras with {@link #add} and play them by
 * changing the fields or calling {@link #alarm}; P2PHandler answers the app from this state and
 * changes it as the app asks.
 */
public class P2PDevice {

    private static final Map<String, P2PDevice> devices = new HashMap<>();

    public final String id;
    /** Plain password; requests carry P2PHandler.EntryPassword of it. */
    public String password;
    public boolean online = true;
    public int defence;
    public int motion;
    public boolean motionSupported = true;
    public int motionSens = 3;
    public int buzzer;
    /** -1 when the camera has no lamp. */
    public int lamp = -1;
    public int imageReverse;
    public int remoteRecord;
    /** The camera's clock minus the phone's, in milliseconds. */
    public long clockOffset;
    public String version = "1.0";
    /** A newer firmware the camera can fetch, or null. */
    public String newVersion;
    /** SD card size and free space in MB; 0 = no card. */
    public int sdCapacity;
    public int sdFree;
    public final List<Record> records = new ArrayList<>();
    public final List<String> alarmIds = new ArrayList<>();
    public int maxAlarmIds = 5;
    /** Quality the camera streams in: 5 SD, 6 LD, 7 HD. */
    public int videoMode = 7;
    /** Clients watching now. */
    public int viewers;
    /** How many clients can watch at once; a call beyond them is refused as busy. */
    public int maxViewers = 4;
    /** Waiting in hotspot mode for the home Wi-Fi (UDPApHander). */
    public boolean apMode;
    public boolean apSupported = true;
    /** The Wi-Fi the camera was given. */
    public String wifiSsid;
    public String wifiPassword;
    public int wifiType;
    /** Pictures stored on the camera, by path. */
    public final Map<String, byte[]> pictures = new HashMap<>();
    /** Firmware download progress in percent, -1 when none runs. */
    int updateProgress = -1;

    public P2PDevice(String id, String password) {
        this.id = id;
        this.password = password;
    }

    public static P2PDevice add(int id, String password) {
        P2PDevice device = new P2PDevice(String.valueOf(id), password);
        synchronized (devices) {
            devices.put(device.id, device);
        }
        return device;
    }

    public static P2PDevice find(String id) {
        synchronized (devices) {
            return devices.get(id);
        }
    }

    public static void clear() {
        synchronized (devices) {
            devices.clear();
        }
    }

    /**
     * A recording on the SD card, named after its start time so the app can page by name.
     */
    public static class Record {
        public final String name;
        public final Date time;
        public final int length;

        Record(Date time, int length) {
            this.time = time;
            this.length = length;
            this.name = "disc1/" + new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US).format(time) + "_S.av";
        }
    }

    /**
     * Stores a recording of length seconds that started at time.
     */
    public Record addRecord(Date time, int length) {
        Record record = new Record(time, length);
        records.add(record);
        return record;
    }

    Record findRecord(String name) {
        for (Record record : records) {
            if (record.name.equals(name)) {
                return record;
            }
        }
        return null;
    }

    /**
     * The camera raises an alarm; picture (may be null) is stored on the camera first. The
     * signed-in account hears of it when it is among the camera's alarm ids.
     */
    public void alarm(int type, byte[] picture) {
        long time = System.currentTimeMillis() + clockOffset;
        String image = null;
        if (picture != null) {
            image = "/alarm/" + time + ".jpg";
            pictures.put(image, picture);
        }
        P2PHandler.getInstance().deviceAlarm(this, type, image, time);
    }
}
