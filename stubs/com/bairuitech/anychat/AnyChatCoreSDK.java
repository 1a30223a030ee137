// Stand-in for com.bairuitech.anychat.AnyChatCoreSDK (the AnyChat SDK the door bell's video and messaging run on): login, friends, rooms, video call control, a user's video (a placeholder frame), data and file transfer against AnyChatServer, kept in memory; events reach the registered interfaces.
package com.bairuitech.anychat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Arrays;

/**
 * The app's AnyChat client. Every event runs on the main thread after the call that caused it
 * returns. Calls return 0 when done, -1 when they cannot be (no login, no such task).
 */
public class AnyChatCoreSDK {

    /** A call that cannot be done (no connection or login, no such task). */
    private static final int ERROR_FAILED = -1;

    private static AnyChatCoreSDK instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AnyChatBaseEvent baseEvent;
    private AnyChatUserInfoEvent userInfoEvent;
    private AnyChatVideoCallEvent videoCallEvent;
    private AnyChatTransDataEvent transDataEvent;
    private boolean connected;
    private boolean loggedIn;

    private AnyChatCoreSDK() {
    }

    public static synchronized AnyChatCoreSDK getInstance(Context context) {
        if (instance == null) {
            instance = new AnyChatCoreSDK();
        }
        return instance;
    }

    public void SetBaseEvent(AnyChatBaseEvent e) {
        baseEvent = e;
    }

    public void SetUserInfoEvent(AnyChatUserInfoEvent e) {
        userInfoEvent = e;
    }

    public void SetVideoCallEvent(AnyChatVideoCallEvent e) {
        videoCallEvent = e;
    }

    public void SetTransDataEvent(AnyChatTransDataEvent e) {
        transDataEvent = e;
    }

    /** Connects to the (in-memory) server: OnAnyChatConnectMessage(true). */
    public int Connect(String serverAddr, int port) {
        connected = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (baseEvent != null) {
                    baseEvent.OnAnyChatConnectMessage(true);
                }
            }
        });
        return 0;
    }

    /**
     * Logs in as userName (after Connect): OnAnyChatLoginMessage(id, 0), then the friend list
     * (OnAnyChatUserInfoUpdate(id, 0)) and each friend's OnAnyChatFriendStatus.
     */
    public int Login(String userName, String password) {
        if (!connected) {
            return ERROR_FAILED;
        }
        final int selfId = AnyChatServer.login(this, userName);
        loggedIn = true;
        final int[] friends = AnyChatServer.friends();
        final int[] status = new int[friends.length];
        for (int i = 0; i < friends.length; i++) {
            status[i] = AnyChatServer.isOnline(friends[i]) ? 1 : 0;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (baseEvent != null) {
                    baseEvent.OnAnyChatLoginMessage(selfId, 0);
                }
                if (userInfoEvent != null) {
                    userInfoEvent.OnAnyChatUserInfoUpdate(selfId, 0);
                    for (int i = 0; i < friends.length; i++) {
                        userInfoEvent.OnAnyChatFriendStatus(friends[i], status[i]);
                    }
                }
            }
        });
        return 0;
    }

    /** Enters a room: OnAnyChatEnterRoomMessage(room, 0) and OnAnyChatOnlineUserMessage(users, room). */
    public int EnterRoom(final int roomId, String password) {
        if (!loggedIn) {
            return ERROR_FAILED;
        }
        AnyChatServer.appEnterRoom(roomId);
        final int count = AnyChatServer.roomUsers(roomId).length + 1;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (baseEvent != null) {
                    baseEvent.OnAnyChatEnterRoomMessage(roomId, 0);
                    baseEvent.OnAnyChatOnlineUserMessage(count, roomId);
                }
            }
        });
        return 0;
    }

    /** roomId -1 leaves every room. */
    public int LeaveRoom(int roomId) {
        if (!loggedIn) {
            return ERROR_FAILED;
        }
        AnyChatServer.appLeaveRoom(roomId);
        return 0;
    }

    /** The other online users in the room. */
    public int[] GetRoomOnlineUsers(int roomId) {
        return loggedIn ? AnyChatServer.roomUsers(roomId) : new int[0];
    }

    /**
     * Shows userId's video in view while userId is in a room with the app: no video is decoded, the view gets a
     * plain placeholder frame (grey, 16:9). -1 when userId is not in a room with the app.
     */
    public int ShowUserVideo(int userId, ImageView view) {
        if (!loggedIn || !AnyChatServer.inAppRoom(userId)) {
            return ERROR_FAILED;
        }
        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        view.setImageBitmap(frame);
        return 0;
    }

    public int[] GetUserFriends() {
        return loggedIn ? AnyChatServer.friends() : new int[0];
    }

    /** 1 online, 0 offline. */
    public int GetFriendStatus(int userId) {
        return loggedIn && AnyChatServer.isOnline(userId) ? 1 : 0;
    }

    /**
     * Sends a video call control (AnyChatDefine.BRAC_VIDEOCALL_EVENT_*) to userId. A request to a
     * user who is offline is answered at once with a reply carrying BRAC_ERRORCODE_SESSION_OFFLINE;
     * otherwise the far side answers (AnyChatServer.videoCall).
     */
    public int VideoCallControl(final int eventType, final int userId, int errorCode, final int flags, final int param, final String userStr) {
        if (!loggedIn) {
            return ERROR_FAILED;
        }
        AnyChatServer.recordCall(eventType, userId, errorCode, flags, param, userStr);
        if (eventType == AnyChatDefine.BRAC_VIDEOCALL_EVENT_REQUEST && !AnyChatServer.isOnline(userId)) {
            fireVideoCall(AnyChatDefine.BRAC_VIDEOCALL_EVENT_REPLY, userId, AnyChatDefine.BRAC_ERRORCODE_SESSION_OFFLINE, flags, param, userStr);
        }
        return 0;
    }

    /** Sends the first len bytes of buf to userId (0: the server). */
    public int TransBuffer(int userId, byte[] buf, int len) {
        if (!loggedIn) {
            return ERROR_FAILED;
        }
        AnyChatServer.recordBuffer(userId, Arrays.copyOf(buf, len));
        return 0;
    }

    /** Sends a file to userId; outParam gets the transfer task's id. */
    public int TransFile(int userId, String localPathName, int wParam, int lParam, int flags, AnyChatOutParam outParam) {
        if (!loggedIn) {
            return ERROR_FAILED;
        }
        int taskId = AnyChatServer.recordFile(userId, localPathName, wParam, lParam);
        if (outParam != null) {
            outParam.SetIntValue(taskId);
        }
        return 0;
    }

    public int CancelTransTask(int userId, int taskId) {
        return AnyChatServer.cancelTask(userId, taskId) ? 0 : ERROR_FAILED;
    }

    /** infoName AnyChatDefine.BRAC_TRANSTASK_PROGRESS: outParam gets the task's progress (0..100). */
    public int QueryTransTaskInfo(int userId, int taskId, int infoName, AnyChatOutParam outParam) {
        if (infoName != AnyChatDefine.BRAC_TRANSTASK_PROGRESS) {
            return ERROR_FAILED;
        }
        int progress = AnyChatServer.taskProgress(userId, taskId);
        if (progress < 0) {
            return ERROR_FAILED;
        }
        outParam.SetIntValue(progress);
        return 0;
    }

    public int Logout() {
        AnyChatServer.logout(this);
        loggedIn = false;
        return 0;
    }

    /** Logs out, forgets the event interfaces and ends this client (getInstance makes a new one). */
    public int Release() {
        Logout();
        connected = false;
        baseEvent = null;
        userInfoEvent = null;
        videoCallEvent = null;
        transDataEvent = null;
        synchronized (AnyChatCoreSDK.class) {
            if (instance == this) {
                instance = null;
            }
        }
        return 0;
    }

    // ---- events from the server's far side ----

    void fireFriendStatus(final int userId, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (userInfoEvent != null) {
                    userInfoEvent.OnAnyChatFriendStatus(userId, status);
                }
            }
        });
    }

    void fireUserInfoUpdate(final int userId, final int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (userInfoEvent != null) {
                    userInfoEvent.OnAnyChatUserInfoUpdate(userId, type);
                }
            }
        });
    }

    void fireUserAtRoom(final int userId, final boolean enter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (baseEvent != null) {
                    baseEvent.OnAnyChatUserAtRoomMessage(userId, enter);
                }
            }
        });
    }

    void fireTransBuffer(final int fromUserId, final byte[] data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (transDataEvent != null) {
                    transDataEvent.OnAnyChatTransBuffer(fromUserId, data, data.length);
                }
            }
        });
    }

    void fireTransFile(final int fromUserId, final String fileName, final String path, final int length, final int wParam, final int lParam, final int taskId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (transDataEvent != null) {
                    transDataEvent.OnAnyChatTransFile(fromUserId, fileName, path, length, wParam, lParam, taskId);
                }
            }
        });
    }

    void fireVideoCall(final int eventType, final int userId, final int errorCode, final int flags, final int param, final String userStr) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoCallEvent != null) {
                    videoCallEvent.OnAnyChatVideoCallEvent(eventType, userId, errorCode, flags, param, userStr);
                }
            }
        });
    }
}
