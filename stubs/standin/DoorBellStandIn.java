/*
 * Stand-in for a door bell (the device on the far side of the AnyChat service), for runs and tests on this machine.
 * Each bell is an AnyChat user (com.bairuitech.anychat.AnyChatServer) known to the bell server (BellServer) by its
 * number. It waits in the binding room (1) while online and answers what the app sends it:
 * - to the server (user 0): "bind:<number>" -> the bell with that number answers with its number;
 *   "addfriend:<id>" / "delfriend:<id>" -> the app and that bell become friends / stop being friends;
 * - to the bell, {"command":{"type":..}}: NewImage / OldImage -> a snapshot file (a new one / the one taken at the
 *   last ring); LastedPicsNames, VideoNames -> {"command":{"type":..,"names":[..]}}; VideoThumbnail name -> the
 *   video's cover name.jpg (lParam 12); MediaFile name -> {"command":{"type":"MediaFile","name":..,"taskId":..}}, then
 *   the picture (lParam 10) at once, or the video (lParam 11) at once or, with stepTransfers, when told (progress,
 *   finish);
 * - video calls: a request is answered (reply 0 and start, with the session room the bell enters), or refused
 *   (rejectCalls, 100104) or busy (100103, while in a session); finishing ends the session and is echoed.
 * A test or run tells it to ring (a video call request carrying the trigger) and gives it pictures and videos.
 */
package standin;

import com.bairuitech.anychat.AnyChatDefine;
import com.bairuitech.anychat.AnyChatServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class DoorBellStandIn {

    /** The room bells wait in to be found by an app that binds. */
    public static final int BIND_ROOM = 1;
    public static final int ERROR_BUSY = 100103, ERROR_REFUSED = 100104;
    private static final int FILE_IMAGE = 10, FILE_VIDEO = 11, FILE_VIDEO_THUMBNAIL = 12, FILE_SNAPSHOT = 0;

    private static final Map<Integer, DoorBellStandIn> bellsById = new HashMap<>();
    private static int nextId = 20001, nextRoom = 5001;

    public final String number;
    public final int anychatId;
    /** Pictures on the bell: name -> content. */
    public final Map<String, byte[]> pictures = new LinkedHashMap<>();
    /** Videos on the bell: name (without extension) -> {cover, video}. */
    public final Map<String, byte[][]> videos = new LinkedHashMap<>();
    /** Video transfers wait for progress / finish instead of arriving at once. */
    public boolean stepTransfers;
    /** Call requests are refused. */
    public boolean rejectCalls;
    /** The room of the video session, 0 when there is none. */
    private int sessionRoom;
    private boolean ringing;
    private byte[] lastSnapshot;
    /** Waiting video transfers: task id -> {name}. */
    private final Map<Integer, String> pending = new HashMap<>();

    /** A new bell, online and known to the bell server under number. */
    public DoorBellStandIn(BellServer server, String number) {
        this.number = number;
        synchronized (DoorBellStandIn.class) {
            anychatId = nextId++;
            bellsById.put(anychatId, this);
        }
        server.addBell(number, anychatId);
        AnyChatServer.addUser(anychatId, number, true);
        AnyChatServer.enterRoom(anychatId, BIND_ROOM);
        AnyChatServer.setPeer(PEER);
    }

    /* ---------------- what a test or run tells the bell ---------------- */

    public void setOnline(boolean online) {
        AnyChatServer.setOnline(anychatId, online);
        if (online) {
            AnyChatServer.enterRoom(anychatId, BIND_ROOM);
        } else {
            AnyChatServer.leaveRoom(anychatId, BIND_ROOM);
        }
    }

    /** Someone pressed the bell: a snapshot is taken and the app is called, trigger telling why. */
    public void ring(String trigger) {
        lastSnapshot = snapshot();
        ringing = true;
        AnyChatServer.videoCall(anychatId, AnyChatDefine.BRAC_VIDEOCALL_EVENT_REQUEST, 0, 0, 0, trigger);
    }

    public boolean isRinging() {
        return ringing;
    }

    public boolean inSession() {
        return sessionRoom != 0;
    }

    public void addPicture(String name, byte[] content) {
        pictures.put(name, content);
    }

    public void addVideo(String name, byte[] cover, byte[] video) {
        videos.put(name, new byte[][]{cover, video});
    }

    /** A waiting video transfer has come this far (0..99). */
    public void progress(int taskId, int percent) {
        AnyChatServer.fileProgress(taskId, percent);
    }

    /** A waiting video transfer arrives whole. */
    public void finish(int taskId) throws IOException {
        String name = pending.remove(taskId);
        if (name != null) {
            AnyChatServer.finishFile(taskId, name, videos.get(name.replace(".mp4", ""))[1], 0, FILE_VIDEO);
        }
    }

    /** The video transfers waiting for progress / finish, by task id. */
    public Map<Integer, String> pendingTransfers() {
        return new HashMap<>(pending);
    }

    /** A picture of what the camera sees now: a small JPEG. */
    public static byte[] snapshot() {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        int light = (int) (System.currentTimeMillis() & 0xFF);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, (light << 16) | (x * 4 << 8) | y * 5);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /* ---------------- answering the app ---------------- */

    private void command(JSONObject command) throws JSONException, IOException {
        String type = command.optString("type");
        String name = command.optString("name");
        switch (type) {
            case "NewImage":
            case "OldImage": {
                byte[] picture = "OldImage".equals(type) && lastSnapshot != null ? lastSnapshot : snapshot();
                String file = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + ".jpg";
                AnyChatServer.sendFile(anychatId, file, picture, 0, FILE_SNAPSHOT);
                break;
            }
            case "LastedPicsNames":
                reply(type, new JSONArray(pictures.keySet()));
                break;
            case "VideoNames":
                reply(type, new JSONArray(videos.keySet()));
                break;
            case "VideoThumbnail":
                if (videos.containsKey(name)) {
                    AnyChatServer.sendFile(anychatId, name + ".jpg", videos.get(name)[0], 0, FILE_VIDEO_THUMBNAIL);
                }
                break;
            case "MediaFile": {
                boolean video = name.endsWith(".mp4") && videos.containsKey(name.replace(".mp4", ""));
                if (!video && !pictures.containsKey(name)) {
                    break;
                }
                int taskId = AnyChatServer.beginFile(anychatId);
                send(new JSONObject().put("command", new JSONObject().put("type", type).put("name", name).put("taskId", taskId)));
                if (!video) {
                    AnyChatServer.finishFile(taskId, name, pictures.get(name), 0, FILE_IMAGE);
                } else {
                    pending.put(taskId, name);
                    if (!stepTransfers) {
                        finish(taskId);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void call(AnyChatServer.CallControl control) {
        switch (control.eventType) {
            case AnyChatDefine.BRAC_VIDEOCALL_EVENT_REQUEST:
                if (sessionRoom != 0) {
                    AnyChatServer.videoCall(anychatId, AnyChatDefine.BRAC_VIDEOCALL_EVENT_REPLY, ERROR_BUSY, 0, 0, "");
                } else if (rejectCalls) {
                    AnyChatServer.videoCall(anychatId, AnyChatDefine.BRAC_VIDEOCALL_EVENT_REPLY, ERROR_REFUSED, 0, 0, "");
                } else {
                    ringing = false;
                    synchronized (DoorBellStandIn.class) {
                        sessionRoom = nextRoom++;
                    }
                    AnyChatServer.videoCall(anychatId, AnyChatDefine.BRAC_VIDEOCALL_EVENT_REPLY, 0, 0, 0, "");
                    AnyChatServer.enterRoom(anychatId, sessionRoom);
                    AnyChatServer.videoCall(anychatId, AnyChatDefine.BRAC_VIDEOCALL_EVENT_START, 0, 0, sessionRoom, "");
                }
                break;
            case AnyChatDefine.BRAC_VIDEOCALL_EVENT_FINISH:
                if (sessionRoom != 0 || ringing) {
                    if (sessionRoom != 0) {
                        AnyChatServer.leaveRoom(anychatId, sessionRoom);
                    }
                    sessionRoom = 0;
                    ringing = false;
                    AnyChatServer.videoCall(anychatId, AnyChatDefine.BRAC_VIDEOCALL_EVENT_FINISH, 0, 0, 0, "");
                }
                break;
            default:
                break;
        }
    }

    private void reply(String type, JSONArray names) throws JSONException {
        send(new JSONObject().put("command", new JSONObject().put("type", type).put("names", names)));
    }

    private void send(Object message) {
        AnyChatServer.sendBuffer(anychatId, message.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** What the server (user 0) does with "bind:", "addfriend:" and "delfriend:". */
    private static void toServer(int from, String text) {
        if (text.startsWith("bind:")) {
            for (DoorBellStandIn bell : bells()) {
                if (bell.number.equals(text.substring(5)) && AnyChatServer.isInRoom(bell.anychatId, BIND_ROOM)
                        && AnyChatServer.isInRoom(from, BIND_ROOM)) {
                    bell.send(bell.number);
                }
            }
        } else if (text.startsWith("addfriend:")) {
            AnyChatServer.addFriend(from, Integer.parseInt(text.substring(10)));
        } else if (text.startsWith("delfriend:")) {
            AnyChatServer.removeFriend(from, Integer.parseInt(text.substring(10)));
        }
    }

    private static synchronized DoorBellStandIn[] bells() {
        return bellsById.values().toArray(new DoorBellStandIn[0]);
    }

    private static synchronized DoorBellStandIn bell(int id) {
        return bellsById.get(id);
    }

    private static final AnyChatServer.Peer PEER = new AnyChatServer.Peer() {
        @Override
        public void onTransBuffer(AnyChatServer.SentBuffer buffer) {
            String text = new String(buffer.data, StandardCharsets.UTF_8);
            DoorBellStandIn bell = bell(buffer.toUserId);
            try {
                if (buffer.toUserId == 0) {
                    toServer(buffer.fromUserId, text);
                } else if (bell != null) {
                    JSONObject command = new JSONObject(text).optJSONObject("command");
                    if (command != null) {
                        bell.command(command);
                    }
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onVideoCallControl(AnyChatServer.CallControl control) {
            DoorBellStandIn bell = bell(control.toUserId);
            if (bell != null) {
                bell.call(control);
            }
        }

        @Override
        public void onTransFile(AnyChatServer.SentFile file) {
        }

        @Override
        public void onCancelTransTask(int userId, int taskId) {
            DoorBellStandIn bell = bell(userId);
            if (bell != null) {
                bell.pending.remove(taskId);
            }
        }
    };
}
