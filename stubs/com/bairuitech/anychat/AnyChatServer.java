// Part of the AnyChat SDK stand-in (com.bairuitech.anychat): the AnyChat server and the users on its far side (door bells), kept in memory. A test or run plays the door bell through the static methods here and reads what the app sent.
package com.bairuitech.anychat;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Users (id, name, online, friends, rooms), transfer tasks, and what the app sent. The app's own
 * user is made at its first Login (by name). Far-side acts (a bell coming online, entering a room,
 * sending data, a file or a video call event) reach the logged-in app through its registered
 * event interfaces.
 */
public final class AnyChatServer {

    /** A buffer the app sent (TransBuffer). */
    public static final class SentBuffer {
        public final int fromUserId;
        public final int toUserId;
        public final byte[] data;

        SentBuffer(int fromUserId, int toUserId, byte[] data) {
            this.fromUserId = fromUserId;
            this.toUserId = toUserId;
            this.data = data;
        }
    }

    /** A video call control the app sent (VideoCallControl). */
    public static final class CallControl {
        public final int fromUserId;
        public final int eventType;
        public final int toUserId;
        public final int errorCode;
        public final int flags;
        public final int param;
        public final String userStr;

        CallControl(int fromUserId, int eventType, int toUserId, int errorCode, int flags, int param, String userStr) {
            this.fromUserId = fromUserId;
            this.eventType = eventType;
            this.toUserId = toUserId;
            this.errorCode = errorCode;
            this.flags = flags;
            this.param = param;
            this.userStr = userStr;
        }
    }

    /** A file the app sent (TransFile). */
    public static final class SentFile {
        public final int fromUserId;
        public final int toUserId;
        public final String path;
        public final int wParam;
        public final int lParam;
        public final int taskId;

        SentFile(int fromUserId, int toUserId, String path, int wParam, int lParam, int taskId) {
            this.fromUserId = fromUserId;
            this.toUserId = toUserId;
            this.path = path;
            this.wParam = wParam;
            this.lParam = lParam;
            this.taskId = taskId;
        }
    }

    /** The far side's answerer: hears each thing the app sends, on the main thread. */
    public interface Peer {
        void onTransBuffer(SentBuffer buffer);

        void onVideoCallControl(CallControl control);

        void onTransFile(SentFile file);

        void onCancelTransTask(int userId, int taskId);
    }

    private static final class User {
        final int id;
        final String name;
        boolean online;
        final Set<Integer> friends = new LinkedHashSet<>();
        final Set<Integer> rooms = new LinkedHashSet<>();

        User(int id, String name, boolean online) {
            this.id = id;
            this.name = name;
            this.online = online;
        }
    }

    private static final class Task {
        final int userId;
        int progress;
        boolean cancelled;

        Task(int userId) {
            this.userId = userId;
        }
    }

    private static final Map<Integer, User> users = new LinkedHashMap<>();
    private static final Map<Integer, Task> tasks = new HashMap<>();
    private static final List<SentBuffer> sentBuffers = new ArrayList<>();
    private static final List<CallControl> callControls = new ArrayList<>();
    private static final List<SentFile> sentFiles = new ArrayList<>();
    private static int nextUserId = 10001;
    private static int nextTaskId = 1;
    private static AnyChatCoreSDK client;
    private static int clientUserId;
    private static Peer peer;

    private AnyChatServer() {
    }

    // ---- far side: set up and play the other users ----

    /** Adds (or replaces) a user such as a door bell. */
    public static synchronized void addUser(int userId, String name, boolean online) {
        users.put(userId, new User(userId, name, online));
        nextUserId = Math.max(nextUserId, userId + 1);
    }

    /** A user comes online or goes offline; the app hears it when they are friends or share a room. */
    public static void setOnline(int userId, boolean online) {
        AnyChatCoreSDK c;
        boolean friend, sharesRoom;
        synchronized (AnyChatServer.class) {
            User u = users.get(userId);
            if (u == null || u.online == online) {
                return;
            }
            u.online = online;
            c = client;
            User self = users.get(clientUserId);
            friend = self != null && self.friends.contains(userId);
            sharesRoom = self != null && shareRoom(self, u);
        }
        if (c != null && friend) {
            c.fireFriendStatus(userId, online ? 1 : 0);
        }
        if (c != null && sharesRoom) {
            c.fireUserAtRoom(userId, online);
        }
    }

    /** Makes two users friends (both ways); the app hears its friend list change. */
    public static void addFriend(int userId, int friendId) {
        changeFriend(userId, friendId, true);
    }

    public static void removeFriend(int userId, int friendId) {
        changeFriend(userId, friendId, false);
    }

    private static void changeFriend(int userId, int friendId, boolean add) {
        AnyChatCoreSDK c;
        int other;
        boolean otherOnline;
        synchronized (AnyChatServer.class) {
            User a = users.get(userId);
            User b = users.get(friendId);
            if (a == null || b == null) {
                return;
            }
            if (add) {
                a.friends.add(friendId);
                b.friends.add(userId);
            } else {
                a.friends.remove(friendId);
                b.friends.remove(userId);
            }
            c = client;
            if (c == null || (userId != clientUserId && friendId != clientUserId)) {
                return;
            }
            other = userId == clientUserId ? friendId : userId;
            otherOnline = users.get(other).online;
        }
        c.fireUserInfoUpdate(clientUserId, 0);
        if (add) {
            c.fireFriendStatus(other, otherOnline ? 1 : 0);
        }
    }

    /** A user enters a room; the app, when in it, hears it. */
    public static void enterRoom(int userId, int roomId) {
        moveInRoom(userId, roomId, true);
    }

    public static void leaveRoom(int userId, int roomId) {
        moveInRoom(userId, roomId, false);
    }

    private static void moveInRoom(int userId, int roomId, boolean enter) {
        AnyChatCoreSDK c;
        synchronized (AnyChatServer.class) {
            User u = users.get(userId);
            if (u == null) {
                return;
            }
            boolean changed = enter ? u.rooms.add(roomId) : u.rooms.remove(roomId);
            User self = users.get(clientUserId);
            c = changed && self != null && self.rooms.contains(roomId) ? client : null;
        }
        if (c != null) {
            c.fireUserAtRoom(userId, enter);
        }
    }

    /** fromUserId sends data to the app. */
    public static void sendBuffer(int fromUserId, byte[] data) {
        AnyChatCoreSDK c = loggedInClient();
        if (c != null) {
            c.fireTransBuffer(fromUserId, data.clone());
        }
    }

    /** fromUserId sends a video call event to the app. */
    public static void videoCall(int fromUserId, int eventType, int errorCode, int flags, int param, String userStr) {
        AnyChatCoreSDK c = loggedInClient();
        if (c != null) {
            c.fireVideoCall(eventType, fromUserId, errorCode, flags, param, userStr);
        }
    }

    /** fromUserId starts sending a file to the app: a task at 0%, whose id is returned. */
    public static synchronized int beginFile(int fromUserId) {
        int taskId = nextTaskId++;
        tasks.put(taskId, new Task(fromUserId));
        return taskId;
    }

    /** How far the file of the task has come, 0..99 (finishFile completes it). */
    public static synchronized void fileProgress(int taskId, int percent) {
        Task t = tasks.get(taskId);
        if (t != null && !t.cancelled) {
            t.progress = Math.max(0, Math.min(99, percent));
        }
    }

    /**
     * The file of the task has arrived whole: content is written as fileName in the SDK's receive
     * folder (java.io.tmpdir), the task is at 100%, and the app hears OnAnyChatTransFile with that
     * path and wParam/lParam. Nothing happens to a
     * cancelled task. Returns the file written, or null.
     */
    public static File finishFile(int taskId, String fileName, byte[] content, int wParam, int lParam) throws IOException {
        synchronized (AnyChatServer.class) {
            Task t = tasks.get(taskId);
            if (t == null || t.cancelled) {
                return null;
            }
        }
        File file = new File(System.getProperty("java.io.tmpdir"), fileName);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(content);
        } finally {
            out.close();
        }
        // 100% and the app's event together: whoever sees the task done finds the file event queued before it
        synchronized (AnyChatServer.class) {
            Task t = tasks.get(taskId);
            if (t == null || t.cancelled) {
                return null;
            }
            t.progress = 100;
            if (client != null) {
                client.fireTransFile(t.userId, fileName, file.getAbsolutePath(), content.length, wParam, lParam, taskId);
            }
        }
        return file;
    }

    /** beginFile and finishFile at once; returns the task id. */
    public static int sendFile(int fromUserId, String fileName, byte[] content, int wParam, int lParam) throws IOException {
        int taskId = beginFile(fromUserId);
        finishFile(taskId, fileName, content, wParam, lParam);
        return taskId;
    }

    public static synchronized boolean isCancelled(int taskId) {
        Task t = tasks.get(taskId);
        return t != null && t.cancelled;
    }

    /** The app's user id while it is logged in, else 0. */
    public static synchronized int getAppUserId() {
        return client != null ? clientUserId : 0;
    }

    public static synchronized boolean isInRoom(int userId, int roomId) {
        User u = users.get(userId);
        return u != null && u.rooms.contains(roomId);
    }

    public static synchronized boolean areFriends(int userId, int friendId) {
        User u = users.get(userId);
        return u != null && u.friends.contains(friendId);
    }

    public static synchronized List<SentBuffer> getSentBuffers() {
        return new ArrayList<>(sentBuffers);
    }

    public static synchronized List<CallControl> getCallControls() {
        return new ArrayList<>(callControls);
    }

    public static synchronized List<SentFile> getSentFiles() {
        return new ArrayList<>(sentFiles);
    }

    public static synchronized void setPeer(Peer p) {
        peer = p;
    }

    /** Forgets every user, task and record (the app's session too). */
    public static synchronized void reset() {
        users.clear();
        tasks.clear();
        sentBuffers.clear();
        callControls.clear();
        sentFiles.clear();
        nextUserId = 10001;
        nextTaskId = 1;
        client = null;
        clientUserId = 0;
        peer = null;
    }

    private static boolean shareRoom(User a, User b) {
        for (Integer room : a.rooms) {
            if (b.rooms.contains(room)) {
                return true;
            }
        }
        return false;
    }

    private static synchronized AnyChatCoreSDK loggedInClient() {
        return client;
    }

    // ---- the app's side (AnyChatCoreSDK) ----

    /** Logs the app in as name (made at its first login); returns its user id. */
    static synchronized int login(AnyChatCoreSDK c, String name) {
        User self = null;
        for (User u : users.values()) {
            if (u.name != null && u.name.equals(name)) {
                self = u;
                break;
            }
        }
        if (self == null) {
            self = new User(nextUserId++, name, true);
            users.put(self.id, self);
        }
        self.online = true;
        client = c;
        clientUserId = self.id;
        return self.id;
    }

    static synchronized void logout(AnyChatCoreSDK c) {
        if (client != c) {
            return;
        }
        User self = users.get(clientUserId);
        if (self != null) {
            self.online = false;
            self.rooms.clear();
        }
        client = null;
        clientUserId = 0;
    }

    /** The other online users in the room, with the count including the app. */
    static synchronized int[] roomUsers(int roomId) {
        List<Integer> ids = new ArrayList<>();
        for (User u : users.values()) {
            if (u.id != clientUserId && u.online && u.rooms.contains(roomId)) {
                ids.add(u.id);
            }
        }
        return toArray(ids);
    }

    static synchronized void appEnterRoom(int roomId) {
        User self = users.get(clientUserId);
        if (self != null) {
            self.rooms.add(roomId);
        }
    }

    /** roomId -1: every room. */
    static synchronized void appLeaveRoom(int roomId) {
        User self = users.get(clientUserId);
        if (self == null) {
            return;
        }
        if (roomId == -1) {
            self.rooms.clear();
        } else {
            self.rooms.remove(roomId);
        }
    }

    /** Whether userId is online in a room the app is in. */
    static synchronized boolean inAppRoom(int userId) {
        User self = users.get(clientUserId);
        User u = users.get(userId);
        return self != null && u != null && u.online && shareRoom(self, u);
    }

    static synchronized int[] friends() {
        User self = users.get(clientUserId);
        return self == null ? new int[0] : toArray(new ArrayList<>(self.friends));
    }

    static synchronized boolean isOnline(int userId) {
        User u = users.get(userId);
        return u != null && u.online;
    }

    static void recordBuffer(int toUserId, byte[] data) {
        final SentBuffer sent;
        final Peer p;
        synchronized (AnyChatServer.class) {
            sent = new SentBuffer(clientUserId, toUserId, data);
            sentBuffers.add(sent);
            p = peer;
        }
        if (p != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    p.onTransBuffer(sent);
                }
            });
        }
    }

    static void recordCall(int eventType, int toUserId, int errorCode, int flags, int param, String userStr) {
        final CallControl control;
        final Peer p;
        synchronized (AnyChatServer.class) {
            control = new CallControl(clientUserId, eventType, toUserId, errorCode, flags, param, userStr);
            callControls.add(control);
            p = peer;
        }
        if (p != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    p.onVideoCallControl(control);
                }
            });
        }
    }

    /** The app sends a file: its task (complete at once) id. */
    static int recordFile(int toUserId, String path, int wParam, int lParam) {
        final SentFile sent;
        final Peer p;
        synchronized (AnyChatServer.class) {
            int taskId = nextTaskId++;
            Task t = new Task(toUserId);
            t.progress = 100;
            tasks.put(taskId, t);
            sent = new SentFile(clientUserId, toUserId, path, wParam, lParam, taskId);
            sentFiles.add(sent);
            p = peer;
        }
        if (p != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    p.onTransFile(sent);
                }
            });
        }
        return sent.taskId;
    }

    /** False when there is no such task of that user. */
    static boolean cancelTask(final int userId, final int taskId) {
        final Peer p;
        synchronized (AnyChatServer.class) {
            Task t = tasks.get(taskId);
            if (t == null || t.userId != userId) {
                return false;
            }
            t.cancelled = true;
            p = peer;
        }
        if (p != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    p.onCancelTransTask(userId, taskId);
                }
            });
        }
        return true;
    }

    /** The task's progress, or -1 when there is no such task of that user. */
    static synchronized int taskProgress(int userId, int taskId) {
        Task t = tasks.get(taskId);
        return t == null || t.userId != userId ? -1 : t.progress;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static int[] toArray(List<Integer> ids) {
        int[] out = new int[ids.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ids.get(i);
        }
        return out;
    }
}
