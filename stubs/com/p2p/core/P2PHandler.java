// Stand-in for com.p2p.core.P2PHandler, the camera P2P SDK's entry point: requests go to the in-memory cameras of P2PDevice, answers come back through the app's IP2P/ISetting listeners.
package com.p2p.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every request returns at once; its answer is posted to the main thread and reaches the listeners
 * given to {@link #p2pInit}. Requests that name a camera are acked first (see {@link ISetting}).
 */
public class P2PHandler {

    private static P2PHandler instance;

    /** Used by MediaPlayer too, so every answer comes on the main thread. */
    final Handler handler = new Handler(Looper.getMainLooper());

    private IP2P p2pListener;
    private ISetting settingListener;
    /** The signed-in account, null before p2pConnect and after p2pDisconnect. */
    private String userId;

    /** Counts calls: answers of an earlier call are dropped. */
    private int session;
    /** The camera of the running call or playback once it accepted. */
    private P2PDevice callDevice;
    private P2PDevice.Record callRecord;
    private boolean accepted;
    private boolean audioOpened;
    private boolean ready;
    /** Video quality asked for: 5 SD, 6 LD, 7 HD. */
    private int videoMode = 7;

    public static synchronized P2PHandler getInstance() {
        if (instance == null) {
            instance = new P2PHandler();
        }
        return instance;
    }

    /**
     * What travels in place of a camera password.
     */
    public String EntryPassword(String password) {
        return String.valueOf(password.hashCode() & 0x7fffffff);
    }

    public void p2pInit(Context context, IP2P p2pListener, ISetting settingListener) {
        this.p2pListener = p2pListener;
        this.settingListener = settingListener;
    }

    /**
     * Signs the account in; false when p2pInit has not run or there is no account id.
     */
    public boolean p2pConnect(String userId, int session1, int session2, int verify1, int verify2) {
        if (p2pListener == null || userId == null || userId.isEmpty()) {
            return false;
        }
        this.userId = userId;
        return true;
    }

    public void p2pDisconnect() {
        reject();
        userId = null;
    }

    // ---------------------------------------------------------------- calls

    /**
     * Calls camera callId to watch it live. userId must be the signed-in account and password the
     * camera's EntryPassword.
     */
    public void call(String userId, String password, boolean isOutCall, int callType, String callId,
                     String ipFlag, String pushMesg, int callMode, String contactId) {
        reject();
        connect(userId, callId, password, null);
    }

    /**
     * Calls camera id to play back one of its recordings (file as the list names it).
     */
    public void playbackConnect(String id, String password, String file, int index, int i1, int i2,
                                int width, int height, int i3) {
        reject();
        connect(userId, id, password, file);
    }

    private void connect(final String caller, final String id, final String password, final String file) {
        final int s = ++session;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (s != session || p2pListener == null) {
                    return;
                }
                P2PDevice device = P2PDevice.find(id);
                int reason = -1;
                if (userId == null || !userId.equals(caller)) {
                    reason = 4;
                } else if (device == null) {
                    reason = 3;
                } else if (!device.online) {
                    reason = 6;
                } else if (!password.equals(EntryPassword(device.password))) {
                    reason = 0;
                } else if (file != null && device.findRecord(file) == null) {
                    reason = 2;
                }
                if (reason < 0 && file == null && device.viewers >= device.maxViewers) {
                    // busy: the camera answers after a second of trying
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (s == session && p2pListener != null) {
                                session++;
                                p2pListener.vReject(1);
                            }
                        }
                    }, 1000);
                    return;
                }
                if (reason >= 0) {
                    session++;
                    p2pListener.vReject(reason);
                    return;
                }
                callDevice = device;
                callRecord = file == null ? null : device.findRecord(file);
                accepted = true;
                device.viewers++;
                device.videoMode = videoMode;
                p2pListener.vAccept();
                p2pListener.vMonitorCount(device.viewers);
                if (audioOpened) {
                    sendReady(s);
                }
            }
        });
    }

    /**
     * Opens the stream of the current call; the camera is ready once it has also accepted.
     */
    public void openAudioAndStartPlaying(int mode) {
        audioOpened = true;
        if (accepted && !ready) {
            final int s = session;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (s == session && !ready) {
                        sendReady(s);
                    }
                }
            });
        }
    }

    private void sendReady(int s) {
        ready = true;
        p2pListener.vReady();
        if (s == session && callRecord != null) {
            MediaPlayer.getInstance().start(callRecord.name, callRecord.length);
        }
    }

    /**
     * Hangs up the running call or playback (no answer follows).
     */
    public void reject() {
        session++;
        if (callDevice != null && callDevice.viewers > 0) {
            callDevice.viewers--;
        }
        if (callRecord != null) {
            MediaPlayer.getInstance().stop();
        }
        callDevice = null;
        callRecord = null;
        accepted = false;
        audioOpened = false;
        ready = false;
    }

    void playBackPos(final int length, final int position) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (p2pListener != null) {
                    p2pListener.vPlayBackPos(length, position);
                }
            }
        });
    }

    /**
     * The quality the next call asks for; the camera of a running call switches to it.
     */
    public void setVideoMode(int mode) {
        videoMode = mode;
        if (callDevice != null) {
            callDevice.videoMode = mode;
        }
    }

    /**
     * Makes the screenshot folder dir: 0 when it exists or could be made, else -1.
     */
    public int setScreenShotpath(String dir, String file) {
        File folder = new File(dir);
        return folder.isDirectory() || folder.mkdirs() ? 0 : -1;
    }

    /**
     * Bytes of video received per second: the stand-in's cameras send none.
     */
    public int getAvBytesPerSec() {
        return 0;
    }

    void deviceAlarm(final P2PDevice device, final int type, final String image, final long time) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (p2pListener != null && userId != null && device.alarmIds.contains(userId)) {
                    p2pListener.vAllarming(device.id, type, image, time);
                }
            }
        });
    }

    // ---------------------------------------------------------------- settings

    private interface Answer {
        void run(P2PDevice device);
    }

    /**
     * Acks command for camera id (password null: none is checked) and, when the ack is OK, lets
     * the camera answer.
     */
    private void request(final int command, final String id, final String password, final Answer answer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (settingListener == null) {
                    return;
                }
                P2PDevice device = P2PDevice.find(id);
                int result = ISetting.ACK_OK;
                if (device == null || !device.online) {
                    result = ISetting.ACK_NET_ERROR;
                } else if (password != null && !password.equals(EntryPassword(device.password))) {
                    result = ISetting.ACK_PWD_ERROR;
                }
                settingListener.vAck(command, id, result);
                if (result == ISetting.ACK_OK) {
                    answer.run(device);
                }
            }
        });
    }

    public void getFriendStatus(String[] ids, int type) {
        final String[] deviceIds = ids.clone();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (settingListener == null) {
                    return;
                }
                int[] status = new int[deviceIds.length];
                for (int i = 0; i < deviceIds.length; i++) {
                    P2PDevice device = P2PDevice.find(deviceIds[i]);
                    status[i] = device != null && device.online ? 1 : 0;
                    settingListener.vRetFriendStatus(deviceIds[i], status[i]);
                }
                settingListener.vRetFriendStatusDone(deviceIds, status);
            }
        });
    }

    public void setDevicePassword(final String id, String oldPassword, String newPassword,
                                  final String plainPassword, String plainPassword2) {
        request(ISetting.CMD_SET_DEVICE_PASSWORD, id, oldPassword, new Answer() {
            @Override
            public void run(P2PDevice device) {
                device.password = plainPassword;
                settingListener.vRetSetDevicePassword(id, 0);
            }
        });
    }

    public void getDefenceStates(final String id, String password) {
        request(ISetting.CMD_GET_DEFENCE, id, password, new Answer() {
            @Override
            public void run(P2PDevice device) {
                settingListener.vRetGetDefence(id, device.defence);
            }
        });
    }

    public void setRemoteDefence(final String id, String password, final int state) {
        request(ISetting.CMD_SET_DEFENCE, id, password, new Answer() {
            @Override
            public void run(P2PDevice device) {
                device.defence = state;
                settingListener.vRetSetDefence(id, 0);
            }
        });
    }

    /**
     * The camera answers with its motion sensitivity, motion detection, buzzer and recording
     * settings, in that order.
     */
    public void getNpcSettings(final String id, String password) {
        request(ISetting.CMD_GET_NPC_SETTINGS, id, password, new Answer() {
            @Override
            public void run(P2PDevice device) {
                if (device.motionSupported) {
                    settingListener.vRetGetMotionSens(id, device.motionSens);
                }
                settingListener.vRetGetMotion(id, device.motionSupported ? device.motion : 0xff);
                settingListener.vRetGetBuzzer(id, device.buzzer);
                settingListener.vRetGetRemoteRecord(id, device.remoteRecord);
            }
        });
    }

    public void getBindAlarmId(final String id, String password) {
        request(ISetting.CMD_GET_BIND_ALARM_ID, id, password, new Answer() {
            @Override
            public void run(P2PDevice device) {
                settingListener.vRetGetBindAlarmId(id, 1,
                        device.alarmIds.toArray(new String[device.alarmIds.size()]), device.maxAlarmIds);
            }
        });
    }

    /**
     * Replaces the camera's alarm ids with the first count of ids.
     */
    public void setBindAlarmId(final String id, String password, final int count, final String[] ids) {
        request(ISetting.CMD_SET_BIND_ALARM_ID, id, password, new Answer() {
            @Override
            public void run(P2PDevice device) {
                if (count > device.maxAlarmIds) {
                    settingListener.vRetSetBindAlarmId(id, 1);
                    return;
                }
                device.alarmIds.clear();
                for (int i = 0; i < count; i++) {
                    device.alarmIds.add(ids[i]);
                }
                settingListener.vRetSetBindAlarmId(id, 0);
            }
        });
    }

    /**
     * Takes the signed-in account off the camera's alarm ids.
     */
    public void DeleteDeviceAlarmId(final String id) {
        request(ISetting.CMD_SET_BIND_ALARM_ID, id, null, new Answer() {
            @Override
            public void run(P2PDevice device) {
                device.alarmIds.remove(userId);
                settingListener.vRetSetBindAlarmId(id, 0);
            }
        });
    }

    public void setBuzzer(final String id, String password, final int state) {
        request(ISetting.CMD_SET_BUZZER, id, password, new Answer() {
            @Override
            public void run(P2PDevice device) {
                device.buzzer = state;
                settingListener.vRetGetBuzzer(id, device.buzzer);
            }
        });
    }

    public void setMotion(final String id, String password, final int state) {
        request(ISetting.CMD_SET_MOTION, id, password, new Answer() {
            @Override
            public void run(P2PDevice device) {
                device.motion = state;
                settingListener.vRetSetMotion(id, 0);
            }
        });
    }

    public void setMotionSens(final String id, String password, final int value) {
        request(ISetting.CMD_SET_MOTION_SENS, id, password, new Answer() {
            @Override
            public void run(P2PDevice device) {
                device.motionSens = value;
                settingListener.vRetSetMotionSens(id, 0);
            }
        });
    }

    /**
     * Copies the camera's picture image into the file localPath.
     */
    public void GetAllarmImage(final String id, String password, final String image, final String localPath) {
        request(ISetting.CMD_GET_ALARM_IMAGE, id, password, new Answer() {
            @Override
            public void run(P2PDevice device) {
                byte[] picture = device.pictures.get(image);
                int result = -1;
                if (picture != null) {
                    File file = new File(localPath);
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(picture);
                        result = 0;
                    } catch (IOException e) {
                        result = -1;
                    }
                }
                settingListener.vRetGetAllarmImage(id, localPath, result);
            }
        });
    }

    public void setImageReverse(String id, String password, final int reverse) {
        request(ISetting.CMD_SET_IMAGE_REVERSE, id, password, new Answer() {
            @Override
            public void run(P2PDevice device) {
                device.imageReverse = reverse;
            }
        });
    }

    public void checkDeviceUpdate(final String id, String password) {
        request(ISetting.CMD_CHECK_DEVICE_UPDATE, id, password, new Answer() {
            @Override
            public void run(P2PDevice device) {
                int result;
                if (device.updateProgress >= 0) {
                    result = 58;
                } else if (device.newVersion == null || device.newVersion.equals(device.version)) {
                    result = 54;
                } else {
                    result = 1;
                }
                settingListener.vRetCheckDeviceUpdate(id, result, device.version, device.newVersion);
            }
        });
    }

    /**
     * The camera fetches its new firmware, reporting every 10 percent, then runs it.
     */
    public void doDeviceUpdate(final String id, String password) {
        request(ISetting.CMD_DO_DEVICE_UPDATE, id, password, new Answer() {
            @Override
            public void run(final P2PDevice device) {
                if (device.updateProgress >= 0) {
                    settingListener.vRetDoDeviceUpdate(id, 58, device.updateProgress);
                    return;
                }
                if (device.newVersion == null || device.newVersion.equals(device.version)) {
                    settingListener.vRetDoDeviceUpdate(id, 54, 0);
                    return;
                }
                device.updateProgress = 0;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (device.updateProgress < 0) {
                            return;
                        }
                        device.updateProgress += 10;
                        if (device.updateProgress < 100) {
                            if (settingListener != null) {
                                settingListener.vRetDoDeviceUpdate(id, 1, device.updateProgress);
                            }
                            handler.postDelayed(this, 500);
                        } else {
                            device.updateProgress = -1;
                            device.version = device.newVersion;
                            device.newVersion = null;
                            if (settingListener != null) {
                                settingListener.vRetDoDeviceUpdate(id, 65, 100);
                            }
                        }
                    }
                }, 500);
            }
        });
    }

    public void cancelDeviceUpdate(final String id, String password) {
        request(ISetting.CMD_CANCEL_DEVICE_UPDATE, id, password, new Answer() {
            @Override
            public void run(P2PDevice device) {
                if (device.updateProgress >= 0) {
                    device.updateProgress = -1;
                    settingListener.vRetCancelDeviceUpdate(id, 0);
                } else {
                    settingListener.vRetCancelDeviceUpdate(id, -1);
                }
            }
        });
    }

    public void getDeviceTime(final String id, String password) {
        request(ISetting.CMD_GET_DEVICE_TIME, id, password, new Answer() {
            @Override
            public void run(P2PDevice device) {
                Date now = new Date(System.currentTimeMillis() + device.clockOffset);
                settingListener.vRetGetDeviceTime(id, new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(now));
            }
        });
    }

    /**
     * time holds year, month, day, hour and minute in that order, as numbers with any separators;
     * a two-digit year is taken as 20yy.
     */
    public void setDeviceTime(final String id, String password, final String time) {
        request(ISetting.CMD_SET_DEVICE_TIME, id, password, new Answer() {
            @Override
            public void run(P2PDevice device) {
                List<Integer> numbers = new ArrayList<>();
                Matcher matcher = Pattern.compile("\\d+").matcher(time == null ? "" : time);
                while (matcher.find() && numbers.size() < 5) {
                    numbers.add(Integer.parseInt(matcher.group()));
                }
                if (numbers.size() < 5) {
                    settingListener.vRetSetDeviceTime(id, 1);
                    return;
                }
                int year = numbers.get(0) < 100 ? 2000 + numbers.get(0) : numbers.get(0);
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.set(year, numbers.get(1) - 1, numbers.get(2), numbers.get(3), numbers.get(4));
                device.clockOffset = calendar.getTimeInMillis() - System.currentTimeMillis();
                settingListener.vRetSetDeviceTime(id, 0);
            }
        });
    }

    public void vgetLampStatus(final String id, String password) {
        request(ISetting.CMD_GET_LAMP, id, password, new Answer() {
            @Override
            public void run(P2PDevice device) {
                settingListener.vRetGetLampStatus(id, device.lamp);
            }
        });
    }

    public void vsetLampStatus(final String id, String password, final int state) {
        request(ISetting.CMD_SET_LAMP, id, password, new Answer() {
            @Override
            public void run(P2PDevice device) {
                if (device.lamp != -1) {
                    device.lamp = state;
                }
                settingListener.vRetGetLampStatus(id, device.lamp);
            }
        });
    }

    /**
     * Names of the recordings that started in [start, end), newest first.
     */
    public void getRecordFiles(final String id, String password, final Date start, final Date end) {
        request(ISetting.CMD_GET_RECORD_FILES, id, password, new Answer() {
            @Override
            public void run(P2PDevice device) {
                if (device.sdCapacity == 0) {
                    settingListener.vRetGetRecordFiles(id, (byte) 82, null);
                    return;
                }
                List<P2PDevice.Record> found = new ArrayList<>();
                for (P2PDevice.Record record : device.records) {
                    if (!record.time.before(start) && record.time.before(end)) {
                        found.add(record);
                    }
                }
                Collections.sort(found, new Comparator<P2PDevice.Record>() {
                    @Override
                    public int compare(P2PDevice.Record a, P2PDevice.Record b) {
                        return b.time.compareTo(a.time);
                    }
                });
                String[] names = new String[found.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = found.get(i).name;
                }
                settingListener.vRetGetRecordFiles(id, (byte) 0, names);
            }
        });
    }

    public void getSdCardCapacity(final String id, String password, String unused) {
        request(ISetting.CMD_GET_SD_CARD, id, password, new Answer() {
            @Override
            public void run(P2PDevice device) {
                if (device.sdCapacity > 0) {
                    settingListener.vRetGetSdCard(id, 1, device.sdCapacity, device.sdFree);
                } else {
                    settingListener.vRetGetSdCard(id, 0, 0, 0);
                }
            }
        });
    }

    public void setRemoteRecord(final String id, String password, final int state) {
        request(ISetting.CMD_SET_REMOTE_RECORD, id, password, new Answer() {
            @Override
            public void run(P2PDevice device) {
                device.remoteRecord = state;
                settingListener.vRetSetRemoteRecord(id, 0);
            }
        });
    }

    /**
     * Empties the SD card: the recordings go and all its space is free.
     */
    public void setSdFormat(final String id, String password, int type) {
        request(ISetting.CMD_SD_FORMAT, id, password, new Answer() {
            @Override
            public void run(P2PDevice device) {
                if (device.sdCapacity == 0) {
                    settingListener.vRetSdFormat(id, 82);
                    return;
                }
                device.records.clear();
                device.sdFree = device.sdCapacity;
                settingListener.vRetSdFormat(id, 80);
            }
        });
    }
}
