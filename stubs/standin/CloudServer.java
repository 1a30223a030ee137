/*
 * Stand-in for the app's cloud HTTP API (the server behind util/Manager/NetManager), for runs and tests on this
 * machine. It keeps its data in memory and answers POST /api/{method} (form fields as NetManager names them) in
 * the reply shapes the app's callers parse. SMS codes are not sent anywhere: the server keeps the code it issued,
 * and a test or a run reads it with smsCode(phone). What the cloud tells a user over MQTT (an invitation 9003, a
 * removal 9004, a login elsewhere 9005) goes to 2017/user/<uid> through the broker named by the system property
 * jishismart.mqtt, when it is set. Files it hands out (app download, gateway firmware, room and head pictures, its
 * stock pictures Public/img/room/N.png and Public/img/header/default.png) are served by GET from the same address,
 * which start() also sets as the picture host (jishismart.img); so is a plain page for the app's store tab (GET /store).
 *
 * Seeding and reading for tests and runs: addUser, user, addFamily, addMember, addRoom, room, addGateway, gateway,
 * gateways, addDevice, device, removeDevice, gatewayReport, addCamera, addRemote, addIr, addAlert, addDoorRecord, addRole,
 * addHealth, addOtt, setGatewaySoftware, setAppRelease, and the public collections below.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class CloudServer {

    public static class User {
        public int uid;
        public String phone, password, session = "", name = "", sex = "男", email = "null", headId = "default.png";
        public String qrId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        public String cameraUserId = "", cameraVerify1 = "0", cameraVerify2 = "0", session1 = "", session2 = "0";
    }

    public static class Family {
        public int id, ownerUid;
        public String name;
        public final List<Integer> members = new ArrayList<>();
        /** Raised on every change of rooms, gateways and devices, remotes, cameras: the app reloads when its copy is older. */
        public int roomVersion = 1, gatewayVersion = 1, remoteVersion = 1, cameraVersion = 1;
    }

    /** A device gang (mac, index), a camera (its id) or a remote (its id as mac) placed in a room. */
    public static class Placed {
        public String mac;
        public int index;
        public Integer position;

        Placed(String mac, int index) {
            this.mac = mac;
            this.index = index;
        }
    }

    public static class Room {
        public int id, familyId, isMain;
        public String name, img = "", defaultImg = "";
        public final List<Placed> equipment = new ArrayList<>(), irs = new ArrayList<>();
        public final List<Integer> cameras = new ArrayList<>();
    }

    public static class Device {
        public String type, name, mac;
        /** The door lock's password, null while none is set. */
        public String doorPass;
    }

    public static class Gateway {
        public int id, familyId;
        public String uuid, name, mac;
        public final List<Device> devices = new ArrayList<>();
    }

    public static class Camera {
        public int familyId, cameraId;
        public String name, pass;
    }

    public static class Ir {
        public int id, type;
        public String name, code, version;
        /** Custom keys: {id, name, code}. */
        public final List<String[]> keys = new ArrayList<>();
    }

    /** An IR remote centre and the appliance remotes it holds. */
    public static class Remote {
        public int id, familyId;
        public String uuid, mac, name;
        public final List<Ir> irs = new ArrayList<>();
    }

    public static class Invitation {
        public int id, familyId, uid, status;
        public long time;
    }

    public static class RemoveMessage {
        public int id, uid;
        public String familyName;
        public boolean read;
    }

    public static class Alert {
        public int id, familyId;
        public String uuid, mac, devType;
        public long time;
        public boolean read;
    }

    public static class DoorRecord {
        public int id, familyId;
        public String uuid, mac, record;
        public long time;
    }

    public static class Role {
        public int id, familyId;
        public String name;
        /** Each record: "time" (seconds) and the measured values, all as text. */
        public final List<JSONObject> records = new ArrayList<>();
    }

    public static class Ott {
        public int uid;
        public String mac, name;
    }

    /** A gateway firmware or an app build: version, minimum version (firmware), change log (app), file. */
    public static class Release {
        public String version, minVersion, log, fileName;
        public byte[] file;
    }

    /** The server's stock pictures (room pictures by number, the default head): a small grey PNG. */
    private static final String STOCK_PICTURE = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEUlEQVR4nGOYufsuHDEQxwEAi8EjEW7p/QcAAAAASUVORK5CYII=";

    private static CloudServer instance;

    private final HttpServer server;
    private final Random random = new Random();
    private int nextId = 1;
    private MqttClient mqtt;
    private String requestIp = "127.0.0.1";
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<Integer, Family> families = new LinkedHashMap<>();
    public final Map<Integer, Room> rooms = new LinkedHashMap<>();
    public final Map<String, Gateway> gateways = new LinkedHashMap<>();
    public final List<Camera> cameras = new ArrayList<>();
    public final List<Remote> remotes = new ArrayList<>();
    public final List<Invitation> invitations = new ArrayList<>();
    public final List<RemoveMessage> removeMessages = new ArrayList<>();
    public final List<Alert> alerts = new ArrayList<>();
    public final List<DoorRecord> doorRecords = new ArrayList<>();
    public final List<Role> roles = new ArrayList<>();
    public final List<Ott> otts = new ArrayList<>();
    /** Gateway firmware by type (4, 7) and app builds by type (4), as getGatewaySoftware / checkUpdate ask. */
    public final Map<Integer, Release> gatewaySoftware = new HashMap<>(), appReleases = new HashMap<>();
    /** Files served by GET, by path ("download/...", "Public/img/room/..."). */
    public final Map<String, byte[]> files = new HashMap<>();
    /** SMS session (as the app makes it) -> {phone, code}; validated sessions are marked. */
    private final Map<String, String[]> smsSessions = new HashMap<>();
    private final Map<String, String> lastCode = new HashMap<>();
    private final Map<String, Boolean> validatedPhones = new HashMap<>();

    private CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.createContext("/", this::serveFile);
        server.start();
        // what the cloud offers at start: firmware for both gateway kinds and one app build; tests raise them
        for (int type : new int[]{4, 7}) {
            setGatewaySoftware(type, "1.2.3", "1.0.0", ("gateway firmware " + type + " 1.2.3").getBytes(StandardCharsets.UTF_8));
        }
        setAppRelease(4, "1.0", "", "app build 4 1.0".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts the server once on a free local port and points the app at it (system properties jishismart.api, and
     * jishismart.img for the pictures it serves).
     */
    public static synchronized CloudServer start() throws IOException {
        if (instance == null) {
            instance = new CloudServer();
        }
        System.setProperty("jishismart.api", instance.baseUrl());
        System.setProperty("jishismart.img", instance.baseUrl());
        return instance;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The last SMS code the server issued for this phone, as the phone's owner would read it. */
    public synchronized String smsCode(String phone) {
        return lastCode.get(phone);
    }

    /* ---------------- seeding and reading ---------------- */

    /** Creates an account, as registering would. */
    public synchronized User addUser(String phone, String password) {
        User user = new User();
        user.uid = nextId++;
        user.phone = phone;
        user.password = password;
        user.name = phone;
        users.put(phone, user);
        return user;
    }

    public synchronized User user(String phone) {
        return users.get(phone);
    }

    /** A family owned by owner, with its main room. */
    public synchronized Family addFamily(User owner, String name) {
        Family family = new Family();
        family.id = nextId++;
        family.ownerUid = owner.uid;
        family.name = name;
        families.put(family.id, family);
        Room room = addRoom(family, "默认房间", 1);
        room.isMain = 1;
        return family;
    }

    public synchronized void addMember(Family family, User user) {
        if (!family.members.contains(user.uid)) {
            family.members.add(user.uid);
        }
    }

    /** A room whose default picture is picture number img (as addRoom sends it). */
    public synchronized Room addRoom(Family family, String name, int img) {
        Room room = new Room();
        room.id = nextId++;
        room.familyId = family.id;
        room.name = name;
        room.img = room.defaultImg = img + ".png";
        rooms.put(room.id, room);
        family.roomVersion++;
        return room;
    }

    public synchronized Room room(Family family, String name) {
        for (Room room : rooms.values()) {
            if (room.familyId == family.id && room.name.equals(name)) {
                return room;
            }
        }
        return null;
    }

    public synchronized Gateway addGateway(Family family, String uuid, String name, String mac) {
        Gateway gateway = new Gateway();
        gateway.id = nextId++;
        gateway.familyId = family.id;
        gateway.uuid = uuid;
        gateway.name = name;
        gateway.mac = mac;
        gateways.put(uuid, gateway);
        family.gatewayVersion++;
        family.roomVersion++;
        return gateway;
    }

    public synchronized Gateway gateway(String uuid) {
        return gateways.get(uuid);
    }

    /** Every gateway the cloud knows, in the order they were added. */
    public synchronized List<Gateway> gateways() {
        return new ArrayList<>(gateways.values());
    }

    /**
     * A device joined to a gateway (as the gateway reports a new device); a name per gang joined by ",". roomIds
     * (optional, as the app's add request names them: room_id, or room_id1..3 for a 2- or 3-gang switch) puts gang
     * i in room roomIds[i]; a null leaves that gang unplaced.
     */
    public synchronized Device addDevice(String uuid, String type, String name, String mac, Integer... roomIds) {
        Gateway gateway = gateways.get(uuid);
        Device device = new Device();
        device.type = type;
        device.name = name;
        device.mac = mac;
        gateway.devices.add(device);
        for (int i = 0; i < roomIds.length; i++) {
            Room room = roomIds[i] == null ? null : rooms.get(roomIds[i]);
            if (room != null) {
                room.equipment.add(new Placed(mac, i));
            }
        }
        changed(gateway.familyId, 2);
        return device;
    }

    public synchronized Device device(String mac) {
        for (Gateway gateway : gateways.values()) {
            for (Device device : gateway.devices) {
                if (device.mac.equals(mac)) {
                    return device;
                }
            }
        }
        return null;
    }

    /** A device left its gateway (as the gateway reports a removal): it leaves its room too. */
    public synchronized void removeDevice(String uuid, String mac) {
        Gateway gateway = gateways.get(uuid);
        gateway.devices.removeIf(d -> d.mac.equals(mac));
        for (Room room : rooms.values()) {
            room.equipment.removeIf(p -> p.mac.equals(mac));
        }
        changed(gateway.familyId, 2);
    }

    /**
     * What a gateway reports to the cloud (GatewayStandIn.cloud): 2007 a device joined (placed in the rooms its
     * add request named), 2008 a device left, 3003 with res 0 the gateway was reset and its family loses it, 1012
     * an armed sensor's alarm (an alert of its family).
     */
    public synchronized void gatewayReport(String uuid, JSONObject report) {
        Gateway gateway = gateways.get(uuid);
        if (gateway == null) {
            return;
        }
        JSONObject info = report.optJSONObject("sensor_info");
        int cmd = report.optInt("cmd");
        if (cmd == 2007 && info != null && device(info.optString("mac")) == null) {
            Integer[] roomIds = new Integer[4];
            String[] names = {"room_id", "room_id1", "room_id2", "room_id3"};
            for (int i = 0; i < names.length; i++) {
                roomIds[i] = report.has(names[i]) ? report.optInt(names[i]) : null;
            }
            Integer[] placed = report.has("room_id") ? new Integer[]{roomIds[0]} : Arrays.copyOfRange(roomIds, 1, 4);
            addDevice(uuid, info.optString("dev_type"), info.optString("name"), info.optString("mac"), placed);
        } else if (cmd == 2008 && report.optInt("res") == 0) {
            removeDevice(uuid, report.optString("mac"));
        } else if (cmd == 3003 && report.optInt("res") == 0) {
            for (Device device : new ArrayList<>(gateway.devices)) {
                removeDevice(uuid, device.mac);
            }
            gateways.remove(uuid);
            changed(gateway.familyId, 2);
        } else if (cmd == 1012) {
            addAlert(uuid, report.optJSONObject("sensor_data").optString("mac"), report.optJSONObject("sensor_data").optString("dev_type"));
        }
    }

    public synchronized Camera addCamera(Family family, int cameraId, String name, String pass) {
        Camera camera = new Camera();
        camera.familyId = family.id;
        camera.cameraId = cameraId;
        camera.name = name;
        camera.pass = pass;
        cameras.add(camera);
        changed(family.id, 4);
        return camera;
    }

    /** An IR remote centre; its uuid (its MQTT name) is made from its mac. */
    public synchronized Remote addRemote(Family family, String name, String mac) {
        Remote remote = new Remote();
        remote.id = nextId++;
        remote.familyId = family.id;
        remote.name = name;
        remote.mac = mac;
        remote.uuid = mac.replace(":", "").toLowerCase();
        remotes.add(remote);
        changed(family.id, 3);
        return remote;
    }

    /** An appliance remote on a centre; code as the app stores it (Base64 of the zipped key codes, or ""). */
    public synchronized Ir addIr(Remote remote, String name, String code, int type, String version) {
        Ir ir = new Ir();
        ir.id = nextId++;
        ir.name = name;
        ir.code = code;
        ir.type = type;
        ir.version = version;
        remote.irs.add(ir);
        changed(remote.familyId, 3);
        return ir;
    }

    /** A sensor alarm the gateway uuid reported for device mac, now. */
    public synchronized Alert addAlert(String uuid, String mac, String devType) {
        Alert alert = new Alert();
        alert.id = nextId++;
        alert.familyId = gateways.get(uuid).familyId;
        alert.uuid = uuid;
        alert.mac = mac;
        alert.devType = devType;
        alert.time = System.currentTimeMillis() / 1000;
        alerts.add(alert);
        return alert;
    }

    /** A door-lock opening the gateway uuid reported for lock mac, now; record is the lock's hex record. */
    public synchronized DoorRecord addDoorRecord(String uuid, String mac, String record) {
        DoorRecord door = new DoorRecord();
        door.id = nextId++;
        door.familyId = gateways.get(uuid).familyId;
        door.uuid = uuid;
        door.mac = mac;
        door.record = record;
        door.time = System.currentTimeMillis() / 1000;
        doorRecords.add(door);
        return door;
    }

    public synchronized Role addRole(Family family, String name) {
        Role role = new Role();
        role.id = nextId++;
        role.familyId = family.id;
        role.name = name;
        roles.add(role);
        return role;
    }

    /**
     * A health measurement of role at time (seconds), keyValues: name, value, ... with the names getHealth
     * answers (weight, ear_temperature, height_blood_pressure, low_blood_pressure, pulse, blood_sugar, fat_rate,
     * water, muscle, visceral).
     */
    public synchronized JSONObject addHealth(Role role, long time, Object... keyValues) {
        JSONObject record = new JSONObject();
        try {
            record.put("time", String.valueOf(time));
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                record.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        role.records.add(record);
        return record;
    }

    /** Binds an OTT box to a user, as naming it from the app would. */
    public synchronized Ott addOtt(User user, String mac, String name) {
        otts.removeIf(o -> o.uid == user.uid && o.mac.equals(mac));
        Ott ott = new Ott();
        ott.uid = user.uid;
        ott.mac = mac;
        ott.name = name;
        otts.add(ott);
        return ott;
    }

    /** The gateway firmware getGatewaySoftware(type) offers; the file is served at the url it answers. */
    public synchronized Release setGatewaySoftware(int type, String version, String minVersion, byte[] file) {
        Release release = release("download/gateway_" + type + "_" + version + ".bin", version, file);
        release.minVersion = minVersion;
        gatewaySoftware.put(type, release);
        return release;
    }

    /** The app build checkUpdate(type) offers; the file is served at the url it answers. */
    public synchronized Release setAppRelease(int type, String version, String log, byte[] file) {
        Release release = release("download/app_" + type + "_" + version + ".apk", version, file);
        release.log = log;
        appReleases.put(type, release);
        return release;
    }

    private Release release(String fileName, String version, byte[] file) {
        Release release = new Release();
        release.fileName = fileName;
        release.version = version;
        release.file = file;
        files.put(fileName, file);
        return release;
    }

    /* ---------------- HTTP ---------------- */

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> form = parseForm(exchange.getRequestBody());
        String reply;
        try {
            synchronized (this) {
                requestIp = exchange.getRemoteAddress().getAddress().getHostAddress();
                reply = answer(method, form);
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            reply = null;
        }
        byte[] body = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        byte[] file;
        // the app puts a path that starts with "/" behind its download host (which ends with "/")
        java.net.URI uri = exchange.getRequestURI(); // "//download/x" reads as authority "download", path "/x"
        String path = ((uri.getAuthority() == null ? "" : uri.getAuthority()) + uri.getPath()).replaceFirst("^/+", "");
        synchronized (this) {
            file = files.get(path);
        }
        if (file == null && path.matches("Public/img/(room/\\d+\\.png|header/default\\.png)")) {
            file = Base64.getDecoder().decode(STOCK_PICTURE);
        }
        boolean store = file == null && path.equals("store");
        if (store) { // the store tab's page: a plain one
            file = "<html><head><meta charset=\"utf-8\"><title>商城</title></head><body><h1>商城</h1></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", store ? "text/html; charset=utf-8" : "application/octet-stream");
        exchange.sendResponseHeaders(file == null ? 404 : 200, file == null || file.length == 0 ? -1 : file.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (file != null) {
                out.write(file);
            }
        }
    }

    /** The whole body of a request. */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    /** The fields of a url-encoded form body (the stand-in servers all read their requests so). */
    static Map<String, String> parseForm(InputStream in) throws IOException {
        return parseForm(new String(readAll(in), StandardCharsets.UTF_8));
    }

    /** The fields of a url-encoded query or form; none for null. */
    static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (text == null) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /* ---------------- helpers ---------------- */

    private static JSONObject ok(boolean success, String info) throws JSONException {
        return new JSONObject().put("success", success).put("info", info);
    }

    /** keyValues: name, value, name, value, ... */
    private static JSONObject obj(Object... keyValues) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        return json;
    }

    private static int num(Map<String, String> f, String name) {
        return Integer.parseInt(f.get(name));
    }

    private User userById(int uid) {
        for (User user : users.values()) {
            if (user.uid == uid) {
                return user;
            }
        }
        return null;
    }

    private Gateway gatewayById(int id) {
        for (Gateway gateway : gateways.values()) {
            if (gateway.id == id) {
                return gateway;
            }
        }
        return null;
    }

    private Remote remoteOf(int irId) {
        for (Remote remote : remotes) {
            for (Ir ir : remote.irs) {
                if (ir.id == irId) {
                    return remote;
                }
            }
        }
        return null;
    }

    private Ir ir(int irId) {
        Remote remote = remoteOf(irId);
        for (Ir ir : remote == null ? new ArrayList<Ir>() : remote.irs) {
            if (ir.id == irId) {
                return ir;
            }
        }
        return null;
    }

    private String[] customKey(int id) {
        for (Remote remote : remotes) {
            for (Ir ir : remote.irs) {
                for (String[] key : ir.keys) {
                    if (key[0].equals(String.valueOf(id))) {
                        return key;
                    }
                }
            }
        }
        return null;
    }

    private List<Camera> camerasById(int cameraId) {
        List<Camera> list = new ArrayList<>();
        for (Camera camera : cameras) {
            if (camera.cameraId == cameraId) {
                list.add(camera);
            }
        }
        return list;
    }

    /**
     * Raises the family's versions for a change of type 1 rooms, 2 gateways and devices, 3 remotes, 4 cameras
     * (every type also changes the rooms' contents), so the app's cached copy counts as old.
     */
    private void changed(int familyId, int type) {
        Family family = families.get(familyId);
        if (family == null) {
            return;
        }
        family.roomVersion++;
        if (type == 2) {
            family.gatewayVersion++;
        } else if (type == 3) {
            family.remoteVersion++;
        } else if (type == 4) {
            family.cameraVersion++;
        }
    }

    /** Tells user uid something on 2017/user/<uid>, when a broker is set. */
    private void publish(int uid, JSONObject message) throws JSONException {
        String broker = System.getProperty("jishismart.mqtt");
        if (broker == null) {
            return;
        }
        message.put("time", System.currentTimeMillis() / 1000);
        try {
            if (mqtt == null || !mqtt.isConnected() || !broker.equals(mqtt.getServerURI())) {
                mqtt = new MqttClient(broker, "cloud_" + UUID.randomUUID(), new MemoryPersistence());
                MqttConnectOptions options = new MqttConnectOptions();
                options.setCleanSession(true);
                options.setConnectionTimeout(5);
                options.setUserName("admin");
                options.setPassword("password".toCharArray());
                mqtt.connect(options);
            }
            mqtt.publish("2017/user/" + uid, message.toString().getBytes(StandardCharsets.UTF_8), 2, false);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONArray positions(List<Placed> list, String idName) throws JSONException {
        JSONArray array = new JSONArray();
        for (Placed placed : list) {
            JSONObject item = new JSONObject().put(idName, placed.mac)
                    .put("position", String.valueOf(placed.position == null ? -1 : placed.position));
            array.put(idName.equals("mac") ? item.put("index", placed.index) : item);
        }
        return array;
    }

    /** Places each item in the room, taking it out of the family's other rooms first. */
    private void place(Room target, JSONArray devMacs, JSONArray irIds, JSONArray cameraIds) throws JSONException {
        for (Room room : rooms.values()) {
            if (room.familyId != target.familyId) {
                continue;
            }
            for (int i = 0; devMacs != null && i < devMacs.length(); i++) {
                String item = devMacs.getString(i);
                int cut = item.lastIndexOf('_');
                String mac = item.substring(0, cut);
                int index = Integer.parseInt(item.substring(cut + 1));
                room.equipment.removeIf(p -> p.mac.equals(mac) && p.index == index);
                if (room == target) {
                    room.equipment.add(new Placed(mac, index));
                }
            }
            for (int i = 0; irIds != null && i < irIds.length(); i++) {
                String id = irIds.getString(i);
                room.irs.removeIf(p -> p.mac.equals(id));
                if (room == target) {
                    room.irs.add(new Placed(id, 0));
                }
            }
            for (int i = 0; cameraIds != null && i < cameraIds.length(); i++) {
                Integer id = cameraIds.getInt(i);
                room.cameras.remove(id);
                if (room == target) {
                    room.cameras.add(id);
                }
            }
        }
    }

    /** Takes the listed items out of the rooms named in the groups [{room_id, dev_mac|ir_id:[...]}]. */
    private void unplace(JSONArray groups, String listName) throws JSONException {
        for (int g = 0; groups != null && g < groups.length(); g++) {
            JSONObject group = groups.getJSONObject(g);
            Room room = rooms.get(group.getInt("room_id"));
            JSONArray items = group.getJSONArray(listName);
            for (int i = 0; room != null && i < items.length(); i++) {
                String item = items.getString(i);
                if (listName.equals("ir_id")) {
                    room.irs.removeIf(p -> p.mac.equals(item));
                } else {
                    int cut = item.lastIndexOf('_');
                    room.equipment.removeIf(p -> p.mac.equals(item.substring(0, cut))
                            && p.index == Integer.parseInt(item.substring(cut + 1)));
                }
            }
            if (room != null) {
                changed(room.familyId, 1);
            }
        }
    }

    /** The reply body for one API call, or null for a method the server doesn't know (HTTP 404). */
    private String answer(String method, Map<String, String> f) throws JSONException {
        User user;
        switch (method) {
            case "sendShortMessageByReg":
            case "sendShortMessageByForget":
            case "sendShortMessageByDoorLock": {
                String phone = f.get("phone");
                boolean registered = users.containsKey(phone);
                if (method.endsWith("Reg") == registered) {
                    return new JSONObject().put("result", 0).put("info", registered ? "该手机号已注册" : "该手机号未注册").toString();
                }
                String code = String.format("%06d", random.nextInt(1000000));
                smsSessions.put(f.get("session"), new String[]{phone, code});
                lastCode.put(phone, code);
                return new JSONObject().put("result", 1).put("info", "验证码已发送").toString();
            }
            case "validateShortMessage": {
                String[] sent = smsSessions.get(f.get("session"));
                if (sent == null || !sent[0].equals(f.get("phone")) || !sent[1].equals(f.get("code"))) {
                    return new JSONObject().put("result", 0).put("info", "验证码错误").toString();
                }
                validatedPhones.put(sent[0], true);
                return new JSONObject().put("result", 1).put("info", "验证成功").toString();
            }
            case "register": {
                String phone = f.get("username");
                if (users.containsKey(phone)) {
                    return "该手机号已注册";
                }
                if (validatedPhones.remove(phone) == null) {
                    return "请先验证手机号";
                }
                addUser(phone, f.get("password"));
                return "success";
            }
            case "resetPass":
                user = users.get(f.get("phone"));
                if (user == null || validatedPhones.remove(user.phone) == null) {
                    return "fail";
                }
                user.password = f.get("pass");
                return "success";
            case "login":
            case "autoLogin": {
                user = users.get(f.get("username"));
                if (user == null) {
                    return ok(false, "用户不存在").toString();
                }
                if (method.equals("login") ? !user.password.equals(f.get("password"))
                        : user.session.isEmpty() || !user.session.equals(f.get("cookie"))) {
                    return ok(false, method.equals("login") ? "密码错误" : "登录已失效，请重新登录").toString();
                }
                if (method.equals("login")) {
                    if (!user.session.isEmpty()) {
                        // signed in elsewhere before: that app signs out when it hears of this login
                        publish(user.uid, obj("cmd", 9005, "uid", user.uid, "ip", requestIp, "imei", ""));
                    }
                    user.session = UUID.randomUUID().toString();
                }
                return ok(true, "登录成功").put("session_id", user.session).put("uid", user.uid)
                        .put("phone", user.phone).put("qr_id", user.qrId).put("email", user.email)
                        .put("sex", user.sex).put("head_id", user.headId).put("name", user.name)
                        .put("camera_userid", user.cameraUserId).put("camera_verify1", user.cameraVerify1)
                        .put("camera_verify2", user.cameraVerify2).put("session1", user.session1)
                        .put("session2", user.session2).put("ip", requestIp).toString();
            }
            case "editPassword":
                user = users.get(f.get("username"));
                if (user == null || !user.password.equals(f.get("oldpass"))) {
                    return "原密码错误";
                }
                user.password = f.get("newpass");
                return "success";
            case "editInfo":
                user = userById(Integer.parseInt(f.get("uid")));
                if (user == null) {
                    return "fail";
                }
                if (f.containsKey("email")) {
                    for (User other : users.values()) {
                        if (other != user && f.get("email").equals(other.email)) {
                            return "邮箱已经存在！";
                        }
                    }
                    user.email = f.get("email");
                }
                user.sex = f.get("sex");
                user.name = f.get("name");
                return "success";
            case "editHead":
                user = userById(Integer.parseInt(f.get("uid")));
                if (user == null) {
                    return "fail";
                }
                user.headId = user.uid + "_" + nextId++ + ".jpg";
                files.put("Public/img/header/" + user.headId, Base64.getMimeDecoder().decode(f.get("head_pic")));
                return "success";
            case "saveCameraInfo":
                user = userById(Integer.parseInt(f.get("uid")));
                if (user == null) {
                    return "fail";
                }
                user.cameraUserId = f.get("camera_userid");
                user.cameraVerify1 = f.get("camera_verify1");
                user.cameraVerify2 = f.get("camera_verify2");
                user.session1 = f.get("session1");
                user.session2 = f.get("session2");
                return "success";

            /* ---------------- families, members, messages ---------------- */
            case "getFamily": {
                int uid = num(f, "uid");
                JSONArray mine = new JSONArray(), others = new JSONArray();
                for (Family family : families.values()) {
                    JSONObject item = obj("id", family.id, "name", family.name, "gateway_version", family.gatewayVersion,
                            "remote_version", family.remoteVersion, "camera_version", family.cameraVersion,
                            "room_version", family.roomVersion);
                    if (family.ownerUid == uid) {
                        mine.put(item);
                    } else if (family.members.contains(uid)) {
                        User owner = userById(family.ownerUid);
                        others.put(item.put("pid", owner.uid).put("phone", owner.phone).put("qr_id", owner.qrId)
                                .put("pname", owner.name).put("head_id", owner.headId).put("camera_userid", owner.cameraUserId)
                                .put("camera_verify1", owner.cameraVerify1).put("camera_verify2", owner.cameraVerify2));
                    }
                }
                return obj("my_family_list", mine, "other_family_list", others).toString();
            }
            case "getFamilyMember": {
                Family family = families.get(num(f, "familyId"));
                if (family == null) {
                    return "fail";
                }
                JSONArray list = new JSONArray();
                for (int uid : family.members) {
                    User member = userById(uid);
                    list.put(obj("id", member.uid, "phone", member.phone, "head_id", member.headId, "name", member.name,
                            "sex", member.sex));
                }
                return obj("children_list", list).toString();
            }
            case "editFamilyName": {
                Family family = families.get(num(f, "familyId"));
                if (family == null) {
                    return "fail";
                }
                family.name = f.get("name");
                return "success";
            }
            case "removeChildren": {
                Family family = families.get(num(f, "familyId"));
                Integer child = num(f, "childrenId");
                if (family == null || !family.members.remove(child)) {
                    return family != null && family.ownerUid == child ? "不能移除家庭创建者" : "fail";
                }
                RemoveMessage message = new RemoveMessage();
                message.id = nextId++;
                message.uid = child;
                message.familyName = family.name;
                removeMessages.add(message);
                publish(child, obj("cmd", 9004, "family_id", family.id, "family_name", family.name));
                return "success";
            }
            case "exit": {
                Family family = families.get(num(f, "familyId"));
                Integer uid = num(f, "uid");
                if (family != null && family.ownerUid == uid) {
                    return "家庭创建者不能退出家庭";
                }
                return family != null && family.members.remove(uid) ? "success" : "fail";
            }
            case "transferFamily": {
                Family family = families.get(num(f, "familyId"));
                User owner = users.get(f.get("phone")), heir = users.get(f.get("newPhone"));
                if (family == null || owner == null || family.ownerUid != owner.uid) {
                    return ok(false, "只有家庭创建者可以转让家庭").toString();
                }
                if (heir == null || !family.members.contains(heir.uid)) {
                    return ok(false, "该用户不是家庭成员").toString();
                }
                family.members.remove((Integer) heir.uid);
                family.members.add(owner.uid);
                family.ownerUid = heir.uid;
                return ok(true, "转让成功").toString();
            }
            case "invite": {
                Family family = families.get(num(f, "familyId"));
                user = users.get(f.get("username"));
                if (family == null) {
                    return "fail";
                }
                if (user == null) {
                    return "该用户未注册";
                }
                if (family.ownerUid == user.uid || family.members.contains(user.uid)) {
                    return "该用户已是家庭成员";
                }
                Invitation invitation = new Invitation();
                invitation.id = nextId++;
                invitation.familyId = family.id;
                invitation.uid = user.uid;
                invitation.time = System.currentTimeMillis() / 1000;
                invitations.add(invitation);
                User owner = userById(family.ownerUid);
                publish(user.uid, obj("cmd", 9003, "parent_phone", owner.phone, "parent_name", owner.name,
                        "family_name", family.name, "id", invitation.id));
                return "success";
            }
            case "getInvite": {
                JSONArray list = new JSONArray();
                for (Invitation invitation : invitations) {
                    Family family = families.get(invitation.familyId);
                    if (invitation.uid == num(f, "uid") && family != null) {
                        User owner = userById(family.ownerUid);
                        list.put(obj("id", invitation.id, "family_id", String.valueOf(family.id), "family_name", family.name,
                                "parent_head", owner.headId, "parent_name", owner.name, "parent_number", owner.phone,
                                "status", String.valueOf(invitation.status), "time", invitation.time));
                    }
                }
                return obj("receive_family", list).toString();
            }
            case "setInviteStatus":
                for (Invitation invitation : invitations) {
                    if (invitation.id == num(f, "id") && invitation.status == 0 && families.containsKey(invitation.familyId)) {
                        invitation.status = num(f, "status");
                        if (invitation.status == 1) {
                            addMember(families.get(invitation.familyId), userById(invitation.uid));
                        }
                        return "success";
                    }
                }
                return "fail";
            case "deleteInvite":
                return invitations.removeIf(i -> i.id == num(f, "id")) ? "success" : "fail";
            case "getRemoveMessage": {
                JSONArray list = new JSONArray();
                for (RemoveMessage message : removeMessages) {
                    if (message.uid == num(f, "uid")) {
                        message.read = true;
                        list.put(obj("id", message.id, "family_name", message.familyName));
                    }
                }
                return obj("remove_family", list).toString();
            }
            case "deleteRemoveMessage":
                return removeMessages.removeIf(m -> m.id == num(f, "id")) ? "success" : "fail";
            case "getUnreadMessageCount": {
                int count = 0;
                for (Invitation invitation : invitations) {
                    count += invitation.uid == num(f, "uid") && invitation.status == 0 ? 1 : 0;
                }
                for (RemoveMessage message : removeMessages) {
                    count += message.uid == num(f, "uid") && !message.read ? 1 : 0;
                }
                return String.valueOf(count);
            }

            /* ---------------- rooms ---------------- */
            case "getRoom": {
                int familyId = num(f, "familyId");
                JSONArray list = new JSONArray();
                for (Room room : rooms.values()) {
                    if (room.familyId == familyId) {
                        JSONArray roomCameras = new JSONArray();
                        for (int id : room.cameras) {
                            roomCameras.put(obj("id", id));
                        }
                        list.put(obj("id", room.id, "room_name", room.name, "is_main", room.isMain, "room_img", room.img,
                                "equipment", positions(room.equipment, "mac"), "camera", roomCameras,
                                "ir", positions(room.irs, "id")));
                    }
                }
                return obj("room_list", list).toString();
            }
            case "addRoom": {
                Family family = families.get(num(f, "familyId"));
                if (family == null) {
                    return ok(false, "家庭不存在").toString();
                }
                if (room(family, f.get("roomName")) != null) {
                    return ok(false, "房间名称已存在").toString();
                }
                return ok(true, "添加成功").put("id", addRoom(family, f.get("roomName"), num(f, "img")).id).toString();
            }
            case "editRoomName": {
                Room room = rooms.get(num(f, "roomId"));
                if (room == null) {
                    return ok(false, "房间不存在").toString();
                }
                room.name = f.get("roomName");
                changed(room.familyId, 1);
                return ok(true, "修改成功").toString();
            }
            case "deleteRoom": {
                Room room = rooms.get(num(f, "roomId"));
                if (room == null || room.familyId != num(f, "familyId") || room.isMain == 1) {
                    return "fail";
                }
                rooms.remove(room.id);
                changed(room.familyId, 1);
                return "success";
            }
            case "editRoomPic": {
                Room room = rooms.get(num(f, "roomId"));
                if (room == null) {
                    return "fail";
                }
                room.img = room.id + "_" + nextId++ + ".jpg";
                files.put("Public/img/room/" + room.img, Base64.getMimeDecoder().decode(f.get("img")));
                changed(room.familyId, 1);
                return obj("img_url", room.img).toString();
            }
            case "restRoomPic": {
                Room room = rooms.get(num(f, "roomId"));
                if (room == null) {
                    return ok(false, "房间不存在").toString();
                }
                room.img = room.defaultImg;
                changed(room.familyId, 1);
                return ok(true, "已恢复默认图片").toString();
            }
            case "saveRoomDev": {
                JSONObject data = new JSONObject(f.get("data"));
                Room room = rooms.get(data.getInt("room_id"));
                if (room == null) {
                    return "fail";
                }
                place(room, data.optJSONArray("dev_mac"), data.optJSONArray("ir_id"), data.optJSONArray("camera_id"));
                changed(room.familyId, 1);
                return "success";
            }
            case "removeRoomDev":
                unplace(new JSONObject(f.get("data")).optJSONArray("room"), "dev_mac");
                return "success";
            case "removeRoomIr":
                unplace(new JSONObject(f.get("data")).optJSONArray("ir"), "ir_id");
                return "success";
            case "removeRoomCamera": {
                Room room = rooms.get(num(f, "roomId"));
                if (room == null || !room.cameras.remove((Integer) num(f, "cameraId"))) {
                    return "fail";
                }
                changed(room.familyId, 1);
                return "success";
            }
            case "editDevicePosition": {
                JSONObject data = new JSONObject(f.get("data"));
                Room room = rooms.get(data.getInt("room_id"));
                if (room == null) {
                    return ok(false, "房间不存在").toString();
                }
                JSONArray equipment = data.getJSONArray("equipment"), irs = data.getJSONArray("ir");
                for (int i = 0; i < equipment.length(); i++) {
                    String item = equipment.getJSONObject(i).getString("mac");
                    int cut = item.lastIndexOf('_');
                    for (Placed placed : room.equipment) {
                        if (placed.mac.equals(item.substring(0, cut)) && placed.index == Integer.parseInt(item.substring(cut + 1))) {
                            placed.position = equipment.getJSONObject(i).getInt("position");
                        }
                    }
                }
                for (int i = 0; i < irs.length(); i++) {
                    for (Placed placed : room.irs) {
                        if (placed.mac.equals(irs.getJSONObject(i).getString("ir_id"))) {
                            placed.position = irs.getJSONObject(i).getInt("position");
                        }
                    }
                }
                changed(room.familyId, 1);
                return ok(true, "保存成功").put("equipment", positions(room.equipment, "mac"))
                        .put("ir", positions(room.irs, "id")).toString();
            }

            /* ---------------- gateways, devices, records ---------------- */
            case "getGateway": {
                JSONArray list = new JSONArray();
                for (Gateway gateway : gateways.values()) {
                    if (gateway.familyId == num(f, "familyId")) {
                        JSONArray equipment = new JSONArray();
                        for (Device device : gateway.devices) {
                            equipment.put(obj("type", device.type, "name", device.name, "mac", device.mac,
                                    "pass", String.valueOf(device.doorPass != null)));
                        }
                        list.put(obj("id", gateway.id, "name", gateway.name, "uuid", gateway.uuid, "equipment", equipment));
                    }
                }
                return obj("gateway_list", list).toString();
            }
            case "addGateway": {
                if (gateways.containsKey(f.get("uuid"))) {
                    return ok(false, "该网关已被添加").toString();
                }
                boolean newFamily = f.containsKey("familyName");
                Family family = newFamily ? addFamily(userById(num(f, "uid")), f.get("familyName")) : families.get(num(f, "familyId"));
                if (family == null) {
                    return ok(false, "家庭不存在").toString();
                }
                JSONObject reply = ok(true, "添加成功").put("gw_id", String.valueOf(
                        addGateway(family, f.get("uuid"), f.get("gatewayName"), f.get("mac")).id));
                return (newFamily ? reply.put("family_id", String.valueOf(family.id)) : reply).toString();
            }
            case "checkGateway":
                return obj("gateway_family", gateways.containsKey(f.get("uuid"))).toString();
            case "removeGateway": {
                Gateway gateway = gateways.get(f.get("uuid"));
                if (gateway == null || gateway.familyId != num(f, "familyId")) {
                    return ok(false, "网关不存在").toString();
                }
                for (Device device : new ArrayList<>(gateway.devices)) {
                    removeDevice(gateway.uuid, device.mac);
                }
                gateways.remove(gateway.uuid);
                changed(gateway.familyId, 2);
                return ok(true, "删除成功").toString();
            }
            case "editGatewayName": {
                Gateway gateway = gatewayById(num(f, "gatewayId"));
                if (gateway == null) {
                    return "fail";
                }
                gateway.name = f.get("gatewayName");
                changed(gateway.familyId, 2);
                return "success";
            }
            case "getGatewaySoftware": {
                Release release = gatewaySoftware.get(num(f, "type"));
                if (release == null) {
                    return "fail";
                }
                return obj("url", baseUrl() + release.fileName, "new_version", release.version,
                        "min_version", release.minVersion, "md5", md5(release.file)).toString();
            }
            case "checkUpdate": {
                Release release = appReleases.get(num(f, "type"));
                if (release == null) {
                    return ok(false, "暂无新版本").toString();
                }
                return ok(true, "").put("version", release.version).put("log", release.log)
                        .put("url", "/" + release.fileName).toString(); // a path on the download host
            }
            case "getMqttServer":
                return obj("id", 1).toString();
            case "checkDevice":
                return obj("exist", device(f.get("mac")) != null).toString();
            case "modifyDeviceName": {
                Device device = device(f.get("mac"));
                if (device == null) {
                    return "fail";
                }
                device.name = f.get("name");
                for (Gateway gateway : gateways.values()) {
                    if (gateway.devices.contains(device)) {
                        changed(gateway.familyId, 2);
                    }
                }
                return "success";
            }
            case "editDoorPass": {
                Device device = device(f.get("mac"));
                if (device == null) {
                    return ok(false, "设备不存在").toString();
                }
                device.doorPass = f.get("pass");
                for (Gateway gateway : gateways.values()) {
                    if (gateway.devices.contains(device)) {
                        changed(gateway.familyId, 2);
                    }
                }
                return ok(true, "密码设置成功").toString();
            }
            case "checkDoorPass": {
                Device device = device(f.get("mac"));
                if (device == null || device.doorPass == null) {
                    return ok(false, "未设置开锁密码").toString();
                }
                boolean right = device.doorPass.equals(f.get("pass"));
                return ok(right, right ? "密码正确" : "密码错误").toString();
            }
            case "getDoor": {
                List<String> uuids = Arrays.asList(f.get("gateUid").split(","));
                JSONArray list = new JSONArray();
                int skip = num(f, "index");
                for (int i = doorRecords.size() - 1; i >= 0 && list.length() < num(f, "count"); i--) {
                    DoorRecord door = doorRecords.get(i);
                    if (uuids.contains(door.uuid) && skip-- <= 0) {
                        list.put(obj("id", String.valueOf(door.id), "family_id", String.valueOf(door.familyId),
                                "mac", door.mac, "time", String.valueOf(door.time), "record", door.record));
                    }
                }
                return obj("door_info", list).toString();
            }
            case "deleteOpeninfo": {
                boolean done = doorRecords.removeIf(d -> d.id == num(f, "id"));
                return obj("success", done ? 1 : 0, "info", done ? "删除成功" : "记录不存在").toString();
            }
            case "deleteAllOpeninfo": {
                boolean done = Boolean.parseBoolean(f.get("isAll"))
                        ? doorRecords.removeIf(d -> d.familyId == num(f, "familyId"))
                        : doorRecords.removeIf(d -> d.id == num(f, "id"));
                return obj("success", done ? 1 : 0, "info", done ? "删除成功" : "记录不存在").toString();
            }
            case "getAlert": {
                if (!families.containsKey(num(f, "familyId"))) {
                    return "fail";
                }
                JSONArray list = new JSONArray();
                int skip = num(f, "index");
                for (int i = alerts.size() - 1; i >= 0 && list.length() < num(f, "count"); i--) {
                    Alert alert = alerts.get(i);
                    if (alert.familyId == num(f, "familyId") && skip-- <= 0) {
                        alert.read = true;
                        list.put(obj("id", alert.id, "uuid", alert.uuid, "mac", alert.mac, "time", alert.time,
                                "dev_type", alert.devType));
                    }
                }
                return obj("alert_list", list).toString();
            }
            case "clearAlert":
                alerts.removeIf(a -> a.familyId == num(f, "familyId"));
                return families.containsKey(num(f, "familyId")) ? "success" : "fail";
            case "deleteAlert":
                return alerts.removeIf(a -> a.id == num(f, "alertId")) ? "success" : "fail";
            case "getUnreadAlertCount": {
                int count = 0;
                for (Alert alert : alerts) {
                    count += alert.familyId == num(f, "familyId") && !alert.read ? 1 : 0;
                }
                return String.valueOf(count);
            }

            /* ---------------- cameras ---------------- */
            case "getCamera": {
                if (!families.containsKey(num(f, "familyId"))) {
                    return "fail";
                }
                JSONArray list = new JSONArray();
                for (Camera camera : cameras) {
                    if (camera.familyId == num(f, "familyId")) {
                        list.put(obj("id", camera.cameraId, "name", camera.name, "pass", camera.pass));
                    }
                }
                return obj("camera_list", list).toString();
            }
            case "addCamera": {
                Family family = families.get(num(f, "familyId"));
                if (family == null) {
                    return "fail";
                }
                for (Camera camera : camerasById(num(f, "cameraId"))) {
                    if (camera.familyId == family.id) {
                        return "该摄像机已添加";
                    }
                }
                addCamera(family, num(f, "cameraId"), f.get("cameraName"), f.get("cameraPass"));
                Room room = rooms.get(num(f, "roomId"));
                if (room != null && room.familyId == family.id) {
                    place(room, null, null, new JSONArray().put(num(f, "cameraId")));
                }
                return "success";
            }
            case "editCameraName":
            case "editCameraPass": {
                List<Camera> found = camerasById(num(f, "cid"));
                if (found.isEmpty() || method.equals("editCameraPass") && found.get(0).pass.equals(f.get("pass"))) {
                    return "fail";
                }
                for (Camera camera : found) {
                    if (method.equals("editCameraName")) {
                        camera.name = f.get("name");
                    } else {
                        camera.pass = f.get("pass");
                    }
                    changed(camera.familyId, 4);
                }
                return "success";
            }
            case "deleteCamera": {
                Integer cid = num(f, "cid");
                if (!cameras.removeIf(c -> c.cameraId == cid && c.familyId == num(f, "familyId"))) {
                    return "fail";
                }
                for (Room room : rooms.values()) {
                    if (room.familyId == num(f, "familyId")) {
                        room.cameras.remove(cid);
                    }
                }
                changed(num(f, "familyId"), 4);
                return "success";
            }

            /* ---------------- IR centres and remotes ---------------- */
            case "getYKIR": {
                JSONArray list = new JSONArray();
                for (Remote remote : remotes) {
                    if (remote.familyId == num(f, "familyId")) {
                        JSONArray irs = new JSONArray();
                        for (Ir ir : remote.irs) {
                            irs.put(obj("id", ir.id, "name", ir.name, "code", ir.code, "type", ir.type, "version", ir.version));
                        }
                        list.put(obj("id", remote.id, "uuid", remote.uuid, "mac", remote.mac, "name", remote.name, "ir_list", irs));
                    }
                }
                return obj("remote_list", list).toString();
            }
            case "addYKIR": {
                Family family = families.get(num(f, "family_id"));
                if (family == null) {
                    return ok(false, "家庭不存在").toString();
                }
                for (Remote remote : remotes) {
                    if (remote.mac.equals(f.get("mac"))) {
                        return ok(false, "该遥控中心已被添加").toString();
                    }
                }
                Remote remote = addRemote(family, f.get("name"), f.get("mac"));
                return ok(true, "添加成功").put("remote_id", String.valueOf(remote.id)).put("remote_uuid", remote.uuid).toString();
            }
            case "editYKIRName":
                for (Remote remote : remotes) {
                    if (remote.id == num(f, "id")) {
                        remote.name = f.get("name");
                        changed(remote.familyId, 3);
                        return "success";
                    }
                }
                return "fail";
            case "deleteYKIR":
                for (Iterator<Remote> it = remotes.iterator(); it.hasNext(); ) {
                    Remote remote = it.next();
                    if (remote.id == num(f, "id") && remote.familyId == num(f, "familyId")) {
                        it.remove();
                        for (Ir ir : remote.irs) {
                            for (Room room : rooms.values()) {
                                room.irs.removeIf(p -> p.mac.equals(String.valueOf(ir.id)));
                            }
                        }
                        changed(remote.familyId, 3);
                        return "success";
                    }
                }
                return "fail";
            case "addYK":
                for (Remote remote : remotes) {
                    if (remote.uuid.equals(f.get("uuid"))) {
                        Ir ir = addIr(remote, f.get("name"), f.get("code"), Integer.parseInt(f.get("type")), f.get("version"));
                        Room room = rooms.get(num(f, "roomId"));
                        if (room != null && room.familyId == remote.familyId) {
                            place(room, null, new JSONArray().put(ir.id), null);
                        }
                        return ok(true, "添加成功").put("id", String.valueOf(ir.id)).toString();
                    }
                }
                return ok(false, "遥控中心不存在").toString();
            case "editYKCode":
            case "editIrName":
            case "deleteIr": {
                Ir ir = ir(num(f, "id"));
                if (ir == null) {
                    return method.equals("editYKCode") ? ok(false, "遥控器不存在").toString() : "fail";
                }
                Remote remote = remoteOf(ir.id);
                changed(remote.familyId, 3);
                if (method.equals("editYKCode")) {
                    ir.code = f.get("code");
                    return ok(true, "保存成功").toString();
                } else if (method.equals("editIrName")) {
                    ir.name = f.get("name");
                } else {
                    remote.irs.remove(ir);
                    for (Room room : rooms.values()) {
                        room.irs.removeIf(p -> p.mac.equals(String.valueOf(ir.id)));
                    }
                }
                return "success";
            }
            case "getCustomIr":
            case "addCustomIr": {
                Ir ir = ir(num(f, "ir_id"));
                if (ir == null) {
                    return ok(false, "遥控器不存在").toString();
                }
                if (method.equals("addCustomIr")) {
                    String id = String.valueOf(nextId++);
                    ir.keys.add(new String[]{id, f.get("name"), f.get("code")});
                    return ok(true, "添加成功").put("id", id).toString();
                }
                JSONArray list = new JSONArray();
                for (String[] key : ir.keys) {
                    list.put(obj("id", key[0], "name", key[1], "code", key[2]));
                }
                return ok(true, "").put("code_list", list).toString();
            }
            case "editCustomIr":
            case "deleteCustomIr": {
                String[] key = customKey(num(f, "id"));
                if (key == null) {
                    return ok(false, "按键不存在").toString();
                }
                if (method.equals("editCustomIr")) {
                    key[1] = f.get("name");
                    key[2] = f.get("code");
                    return ok(true, "修改成功").toString();
                }
                for (Remote remote : remotes) {
                    for (Ir ir : remote.irs) {
                        ir.keys.remove(key);
                    }
                }
                return ok(true, "删除成功").toString();
            }

            /* ---------------- health, OTT ---------------- */
            case "getFamilyRoles": {
                JSONArray list = new JSONArray();
                for (Role role : roles) {
                    if (role.familyId == num(f, "familyId")) {
                        list.put(obj("id", role.id, "role_name", role.name));
                    }
                }
                return obj("role", list).toString();
            }
            case "getHealth": {
                // type 1 weight, 2 ear temperature, 3 blood pressure, 4 blood sugar, 5 body fat
                String key = new String[]{"", "weight", "ear_temperature", "height_blood_pressure", "blood_sugar", "fat_rate"}[num(f, "type")];
                JSONArray list = new JSONArray();
                for (Role role : roles) {
                    for (JSONObject record : role.id == num(f, "roleId") ? role.records : new ArrayList<JSONObject>()) {
                        if (record.has(key)) {
                            list.put(record);
                        }
                    }
                }
                return obj("healthy", list).toString();
            }
            case "getBindOTT": {
                JSONArray list = new JSONArray();
                for (Ott ott : otts) {
                    if (ott.uid == num(f, "uid")) {
                        list.put(obj("name", ott.name, "mac", ott.mac));
                    }
                }
                return obj("ott", list).toString();
            }
            case "addOTTName":
            case "editOTT": {
                user = userById(num(f, "uid"));
                String name = f.get("name");
                for (Ott ott : otts) {
                    if (name == null && ott.mac.equals(f.get("mac"))) {
                        name = ott.name;
                    }
                }
                if (user == null || name == null) {
                    return obj("success", false).toString();
                }
                addOtt(user, f.get("mac"), name);
                return obj("success", true).toString();
            }
            default:
                return null;
        }
    }
}
