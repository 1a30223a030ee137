/*
 * Stand-in for the Zigbee gateway (a device) that the app drives over MQTT through util/Manager/MqttManager,
 * WidgetMqttManager and ShortCutService: it listens on 2017/rf/<uuid>/todev for each gateway uuid it is given and
 * answers on 2017/rf/<uuid>/toapp in the shapes those classes read. It keeps, per gateway, its Zigbee devices and
 * their states, its scenes, timers and linkages, and computes every answer from the message the app sent or from
 * that state. Its presence stays on its /toapp topic as a retained message (1001 status while online, 1003 once
 * offline or stopped), so a client that subscribes later (ShortCutService, the widget) learns at once whether the
 * gateway is online. A test or a run plays the devices with the public methods (a device joining, a sensor report, a device
 * out of reach, the gateway going offline or online, a key press on a key4 pad, a door lock opened by a user) and seeds
 * the scenes and linkages a gateway already keeps.
 */
package standin;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

public class GatewayStandIn implements MqttCallback {

    /** One Zigbee device joined to a gateway. */
    public static class Device {
        public final String mac, type;
        /** false: the device is out of reach (reported with network_status 0, set_dat answered with res -1). */
        public boolean reachable = true;
        /** The fields the device reports (switch, power_switch, door_value, relay, key4_id, ...). */
        public final JSONObject state = new JSONObject();
        /** energy_sw: the load it powers while its relay is on, in tenths of a watt, and the mains voltage (tenths of a volt). */
        public int load, voltage = 2200;
        /** door_lock_1: the user names the app added (addDoorAlertUser). */
        public final List<String> lockUsers = new ArrayList<>();

        Device(String mac, String type) {
            this.mac = mac;
            this.type = type;
        }
    }

    /** One gateway and everything it keeps. */
    public static class Gateway {
        public final String uuid;
        public boolean online = true, updating;
        public String fwVer = "v1.2.3", zbVer = "1.0.6", mac, routerMac;
        /** 2 makes the app show its "gateway has no network" dialog. */
        public int auth = 1;
        public Integer bindIp;
        /** The version an update (3002) installs; null keeps fwVer. */
        public String offeredFirmware;
        public final Map<String, Device> devices = new LinkedHashMap<>();
        public final List<JSONObject> scenes = new ArrayList<>();
        public final List<JSONObject> timers = new ArrayList<>();
        public final List<JSONObject> linkages = new ArrayList<>();
        /** Devices in pairing mode near the gateway (mac -> dev_type), not joined yet. */
        final Map<String, String> pairing = new HashMap<>();
        /** Add requests (2003) waiting for their device, by mac. */
        final Map<String, JSONObject> pendingAdds = new HashMap<>();
        int nextSceneId = 1, nextTimerId = 1, nextLinkageId = 1, nextKey4Id = 1;

        Gateway(String uuid) {
            this.uuid = uuid;
            String hex = String.format("%012x", Math.abs((long) uuid.hashCode()) * 7919L).toUpperCase();
            hex = hex.substring(hex.length() - 12);
            mac = hex.substring(0, 2) + ":" + hex.substring(2, 4) + ":" + hex.substring(4, 6) + ":" + hex.substring(6, 8) + ":" + hex.substring(8, 10) + ":" + hex.substring(10, 12);
            routerMac = "02" + mac.substring(2);
        }
    }

    private static final String TOPIC_PREFIXION = "2017/rf/";
    private static final List<String> ENVELOPE = Arrays.asList("cmd", "model", "seq", "uuid", "time", "uid");

    private final MqttClient client;
    private final Map<String, Gateway> gateways = new LinkedHashMap<>();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "GatewayStandIn");
        t.setDaemon(true);
        return t;
    });
    /** How long a 2003 add request waits for its device before answering "timeout". */
    public long joinTimeoutMillis = 60000;
    /** How long a restart (3000) or an update (3002) keeps the gateway offline. */
    public long restartMillis = 1000, updateMillis = 2000;
    /**
     * Where the gateway's reports to the cloud go, with the gateway's uuid: 2007 (a device joined, with the room ids
     * the app's add request gave), 2008 (a device removed, with its mac), 3003 (the gateway reset) and 1012 with the
     * dev_type (an armed sensor's alarm). A run or a test
     * links it to the cloud stand-in; null: nobody listens.
     */
    public BiConsumer<String, JSONObject> cloud;

    /** Connects to the broker in system property jishismart.mqtt and serves the given gateways. */
    public static GatewayStandIn start(String... uuids) throws MqttException, JSONException {
        return new GatewayStandIn(System.getProperty("jishismart.mqtt"), uuids);
    }

    public GatewayStandIn(String broker, String... uuids) throws MqttException, JSONException {
        client = new MqttClient(broker, "gateway-standin-" + UUID.randomUUID(), new MemoryPersistence());
        client.setCallback(this);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        client.connect(options);
        for (String uuid : uuids) {
            addGateway(uuid);
        }
    }

    /** Leaves a retained 1003 for each gateway (as a gateway's lost connection would) and disconnects. */
    public void stop() {
        worker.shutdownNow();
        synchronized (this) {
            for (Gateway g : gateways.values()) {
                try {
                    publish(g, message(g, 1003, 23), true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            client.disconnect();
            client.close();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // What a test or a run calls to play the gateway and its devices

    /** Powers up one more gateway. */
    public synchronized Gateway addGateway(String uuid) throws MqttException, JSONException {
        Gateway g = gateways.get(uuid);
        if (g == null) {
            g = new Gateway(uuid);
            gateways.put(uuid, g);
            client.subscribe(TOPIC_PREFIXION + uuid + "/todev", 1);
            publish(g, status(g, 23), true);
        }
        return g;
    }

    public synchronized Gateway gateway(String uuid) {
        return gateways.get(uuid);
    }

    public synchronized Device device(String uuid, String mac) {
        Gateway g = gateways.get(uuid);
        return g == null ? null : g.devices.get(mac);
    }

    /** A copy of the fields a device reports, e.g. state(uuid, mac).getInt("switch"). */
    public synchronized JSONObject state(String uuid, String mac) throws JSONException {
        Device d = device(uuid, mac);
        return d == null ? null : new JSONObject(d.state.toString());
    }

    /** A device already joined to the gateway (as the cloud lists it); nothing is reported. */
    public synchronized Device addDevice(String uuid, String mac, String type) throws JSONException {
        return join(gateways.get(uuid), mac, type);
    }

    /**
     * A device put into pairing mode near the gateway. If the app asked to add it (2003) it joins now and the
     * gateway reports the result; otherwise it joins when the app asks.
     */
    public synchronized void pairDevice(String uuid, String mac, String type) throws JSONException {
        Gateway g = gateways.get(uuid);
        JSONObject request = g.pendingAdds.remove(mac);
        if (request != null) {
            joinRequested(g, request, type);
        } else {
            g.pairing.put(mac, type);
        }
    }

    /** A device reports a new value, e.g. report(uuid, doorMac, "door_value", 1); the app gets it as a 1012. */
    public synchronized void report(String uuid, String mac, String field, int value) throws JSONException {
        Gateway g = gateways.get(uuid);
        Device d = g.devices.get(mac);
        d.state.put(field, value);
        changed(g, d, 0);
        String armedBy = "door".equals(d.type) ? "alert" : "pir".equals(d.type) ? "work_status" : "";//gas, smoke, water: always armed
        if (value == 1 && field.equals(d.type + "_value") && d.state.optInt(armedBy, 1) == 1) {
            JSONObject alarm = sensorMessage(g, 1012, 23, sensor(d));
            alarm.getJSONObject("sensor_data").put("dev_type", d.type);
            toCloud(g, alarm);
        }
    }

    /** energy_sw: the load it powers while on (tenths of a watt), read back with the next para_read. */
    public synchronized void setLoad(String uuid, String mac, int tenthsOfWatt) {
        device(uuid, mac).load = tenthsOfWatt;
    }

    /** A device going out of reach of the gateway (false) or back (true); reported as network_status. */
    public synchronized void setReachable(String uuid, String mac, boolean reachable) throws JSONException {
        Gateway g = gateways.get(uuid);
        Device d = g.devices.get(mac);
        d.reachable = reachable;
        if (g.online) {
            sendDevice(g, d, 23);
        }
    }

    /** The gateway loses its connection: the app gets 1003 and the gateway answers nothing until goOnline. */
    public synchronized void goOffline(String uuid) throws JSONException {
        Gateway g = gateways.get(uuid);
        g.online = false;
        publish(g, message(g, 1003, 23), true);
    }

    /** The gateway is back: it announces itself with its status (1001). */
    public synchronized void goOnline(String uuid) throws JSONException {
        Gateway g = gateways.get(uuid);
        g.online = true;
        publish(g, status(g, 23), true);
    }

    /** A button (0..3) of a key4 pad is pressed: it toggles the device or runs the scene bound to it. */
    public synchronized boolean pressKey4(String uuid, String mac, int button) throws JSONException {
        Gateway g = gateways.get(uuid);
        JSONObject bind = g.devices.get(mac).state.optJSONObject("key4_" + button);
        if (bind == null || !g.online) {
            return false;
        }
        if (bind.has("scene_id")) {
            return runScene(g, bind.getInt("scene_id"), 0);
        }
        Device target = g.devices.get(bind.getString("mac"));
        if (target == null || !target.reachable) {
            return false;
        }
        String field = field(target.type, bind.optInt("index"));
        JSONObject set = new JSONObject();
        if ("curtain".equals(target.type)) {
            int open = target.state.optInt("touch") == 1 ? 0 : 1;
            set.put("touch", open);
            set.put("touch_1", 1 - open);
        } else {
            set.put(field, target.state.optInt(field) == 1 ? 0 : 1);
        }
        apply(target, set);
        changed(g, target, 0);
        return true;
    }

    /** A scene the gateway already keeps, as a 2016 leaves it: devDat holds {mac, dev_type, field: value} per device. Returns its id. */
    public synchronized int addScene(String uuid, String name, JSONArray devDat) throws JSONException {
        Gateway g = gateways.get(uuid);
        JSONObject scene = new JSONObject();
        scene.put("scene_id", g.nextSceneId++);
        scene.put("scene_name", name);
        scene.put("dev_dat", devDat);
        g.scenes.add(scene);
        return scene.getInt("scene_id");
    }

    /** A linkage the gateway already keeps, as a 2026 leaves it (the app's message without its envelope). Returns its id. */
    public synchronized int addLinkage(String uuid, JSONObject linkage) throws JSONException {
        Gateway g = gateways.get(uuid);
        linkage.put("linkage_id", g.nextLinkageId++);
        g.linkages.add(linkage);
        return linkage.getInt("linkage_id");
    }

    /** A door lock opened at the door by one of its users; the report carries the lock's record of that user. */
    public synchronized void openLock(String uuid, String mac, String user) throws Exception {
        Gateway g = gateways.get(uuid);
        Device d = g.devices.get(mac);
        d.state.put("door_value", 1);
        JSONObject report = sensor(d);
        report.put("record", userRecord(user));
        send(g, sensorMessage(g, 1012, 23, report));
        linkages(g, d, 1);
    }

    // ---------------------------------------------------------------------------------------------
    // The app's messages

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        final String uuid = topic.substring(TOPIC_PREFIXION.length(), topic.lastIndexOf('/'));
        final String payload = mqttMessage.toString();
        worker.execute(() -> {
            try {
                handle(uuid, new JSONObject(payload));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private synchronized void handle(String uuid, JSONObject m) throws Exception {
        Gateway g = gateways.get(uuid);
        if (g == null || !g.online) {
            return;
        }
        int cmd = m.getInt("cmd");
        int seq = m.optInt("seq");
        JSONObject reply;
        switch (cmd) {
            case 1001://网关状态
                send(g, status(g, seq));
                break;
            case 1005://所有设备状态
                JSONArray list = new JSONArray();
                for (Device d : g.devices.values()) {
                    list.put(sensor(d));
                }
                reply = message(g, 1005, seq);
                reply.put("sensor_data", list);
                send(g, reply);
                break;
            case 2001://操作设备
                setDevice(g, m.getJSONObject("set_dat"), seq);
                break;
            case 2003://添加设备
                addRequested(g, m);
                break;
            case 2004://删除设备
                deleteDevice(g, m, seq);
                break;
            case 2015://修改情景
            case 2016://添加情景
                saveScene(g, m, cmd, seq);
                break;
            case 2017://执行情景
                reply = message(g, 2017, seq);
                reply.put("scene_id", m.getInt("scene_id"));
                boolean found = scene(g, m.getInt("scene_id")) != null;
                reply.put("res", found ? 0 : -1);
                send(g, reply);
                if (found) {
                    runScene(g, m.getInt("scene_id"), 0);
                }
                break;
            case 2018://删除情景
                JSONObject scene = scene(g, m.getInt("scene_id"));
                g.scenes.remove(scene);
                reply = message(g, 2018, seq);
                reply.put("remove_res", scene != null ? 0 : -1);
                reply.put("scene_id", m.getInt("scene_id"));
                send(g, reply);
                break;
            case 2019://获取情景
            case 2022://获取定时
            case 2025://获取联动
                sendList(g, cmd, seq);
                break;
            case 2020://添加定时
                addTimer(g, m, seq);
                break;
            case 2021://删除定时
                JSONObject timer = byId(g.timers, "timer_id", m.getInt("timer_id"));
                g.timers.remove(timer);
                reply = message(g, 2021, seq);
                reply.put("remove_res", timer != null ? 0 : -1);
                reply.put("timer_id", m.getInt("timer_id"));
                send(g, reply);
                break;
            case 2024://删除联动
                JSONObject linkage = byId(g.linkages, "linkage_id", m.getInt("linkage_id"));
                g.linkages.remove(linkage);
                reply = message(g, 2024, seq);
                reply.put("remove_res", linkage != null ? 0 : -1);
                reply.put("linkage_id", m.getInt("linkage_id"));
                send(g, reply);
                sendList(g, 2025, seq);
                break;
            case 2026://添加联动
                addLinkage(g, m, seq);
                break;
            case 3000://重启网关
                reply = message(g, 3000, seq);
                reply.put("res", 1);
                send(g, reply);
                goOffline(uuid);
                later(() -> goOnline(uuid), restartMillis);
                break;
            case 3001://删除（复位）网关
                reply = message(g, 3003, seq);
                if (m.optInt("gw_reset") == 1) {
                    g.devices.clear();
                    g.scenes.clear();
                    g.timers.clear();
                    g.linkages.clear();
                    g.pairing.clear();
                    g.pendingAdds.clear();
                    reply.put("res", 0);
                    toCloud(g, reply);
                } else {
                    reply.put("res", -1);
                }
                send(g, reply);
                break;
            case 3002://升级网关
                update(g, m, seq);
                break;
            case 4003://设置随意贴
                setKey4(g, m, seq);
                break;
            default:
                break;
        }
    }

    private void setDevice(Gateway g, JSONObject set, int seq) throws Exception {
        Device d = g.devices.get(set.getString("mac"));
        JSONObject reply = message(g, 2001, seq);
        if (d == null || !d.reachable) {
            reply.put("res", -1);
            send(g, reply);
            return;
        }
        reply.put("res", 0);
        send(g, reply);
        if (set.has("tran")) {//门锁透传
            String tran = set.getString("tran");
            if (tran.startsWith("F5") && "19".equals(tran.substring(8, 10))) {//添加用户
                d.lockUsers.add(gb2312(tran.substring(10)));
            }
            return;
        }
        if (set.optInt("para_read") == 1) {//读取插座电量参数
            JSONObject readings = sensor(d);
            readings.put("current", d.state.optInt("relay") == 1 ? d.load * 10000 / d.voltage : 0);
            readings.put("voltage", d.voltage);
            readings.put("power", d.state.optInt("relay") == 1 ? d.load : 0);
            send(g, sensorMessage(g, 2005, seq, readings));
            return;
        }
        apply(d, set);
        changed(g, d, 0);
    }

    /** Sets the fields of a set_dat / scene / timer / linkage entry on the device. */
    private void apply(Device d, JSONObject set) throws JSONException {
        Iterator<String> keys = set.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if ("mac".equals(key) || "dev_type".equals(key)) {
                continue;
            }
            if ("lock".equals(key)) {//开锁
                if (set.getInt(key) == 1) {
                    d.state.put("door_value", 1);
                }
            } else {
                d.state.put(key, set.get(key));
            }
        }
    }

    /** Reports a device's new state (1012) and runs the linkages it sets off (depth 1: a linkage's own action sets off none). */
    private void changed(Gateway g, Device d, int depth) throws JSONException {
        sendDevice(g, d, 23);
        if (depth == 0) {
            linkages(g, d, depth + 1);
        }
    }

    private void sendDevice(Gateway g, Device d, int seq) throws JSONException {
        send(g, sensorMessage(g, 1012, seq, sensor(d)));
    }

    private void addRequested(Gateway g, JSONObject m) throws JSONException {
        String mac = m.getString("mac");
        JSONObject open = message(g, 2006, m.optInt("seq"));//开启入网
        send(g, open);
        Device existing = g.devices.get(mac);
        if (existing != null) {
            JSONObject reply = message(g, 2003, m.optInt("seq"));
            reply.put("sensor_add_res", "repeat");
            send(g, reply);
            send(g, added(g, m, existing));
            return;
        }
        String type = g.pairing.remove(mac);
        if (type != null) {
            joinRequested(g, m, type);
            return;
        }
        g.pendingAdds.put(mac, m);
        later(() -> {
            if (g.pendingAdds.remove(mac) == m) {
                JSONObject reply = message(g, 2003, m.optInt("seq"));
                reply.put("sensor_add_res", "timeout");
                send(g, reply);
            }
        }, joinTimeoutMillis);
    }

    private void joinRequested(Gateway g, JSONObject request, String type) throws JSONException {
        Device d = join(g, request.getString("mac"), type);
        JSONObject reply = message(g, 2003, request.optInt("seq"));
        reply.put("sensor_add_res", "success");
        send(g, reply);
        send(g, added(g, request, d));
    }

    private JSONObject added(Gateway g, JSONObject request, Device d) throws JSONException {
        JSONObject reply = message(g, 2007, request.optInt("seq"));
        reply.put("res", 0);
        JSONObject info = new JSONObject();
        info.put("name", request.getString("name"));
        info.put("mac", d.mac);
        info.put("dev_type", d.type);
        reply.put("sensor_info", info);
        JSONObject report = new JSONObject(reply.toString());
        for (String room : new String[]{"room_id", "room_id1", "room_id2", "room_id3"}) {
            if (request.has(room)) {
                report.put(room, request.getInt(room));
            }
        }
        toCloud(g, report);
        return reply;
    }

    private Device join(Gateway g, String mac, String type) throws JSONException {
        Device d = new Device(mac, type);
        JSONObject s = d.state;
        switch (type) {
            case "light_sw_3"://三路: switch, switch_1, switch_2; 二路: switch, switch_1
                s.put("switch_2", 0);
            case "light_sw_2":
                s.put("switch_1", 0);
            case "light_sw_1":
                s.put("switch", 0);
                break;
            case "power_sw":
                s.put("power_switch", 0);
                break;
            case "door_lock_1":
                s.put("door_value", 0);
                break;
            case "curtain":
                s.put("touch", 0);
                s.put("touch_1", 1);
                break;
            case "energy_sw":
                s.put("relay", 0);
                s.put("key_enable", 1);
                s.put("switch_attr", 0);
                break;
            case "pir":
                s.put("work_status", 1);
                s.put("pir_value", 0);
                break;
            case "door":
                s.put("alert", 1);
                s.put("door_value", 0);
                break;
            case "gas":
            case "smoke":
            case "water":
                s.put(type + "_value", 0);
                break;
            case "key4":
                s.put("key4_id", g.nextKey4Id++);
                break;
            default:
                break;
        }
        g.devices.put(mac, d);
        return d;
    }

    private void deleteDevice(Gateway g, JSONObject m, int seq) throws JSONException {
        String mac = m.getJSONObject("sensor_remove").getString("mac");
        Device d = g.devices.remove(mac);
        JSONObject reply = message(g, 2004, seq);
        reply.put("remove_res", d != null ? "success" : "fail");
        reply.put("mac", mac);
        send(g, reply);
        JSONObject server = message(g, 2008, seq);
        server.put("res", d != null ? 0 : -1);
        send(g, server);
        if (d != null) {
            JSONObject report = new JSONObject(server.toString());
            report.put("mac", mac);
            toCloud(g, report);
        }
    }

    private void saveScene(Gateway g, JSONObject m, int cmd, int seq) throws JSONException {
        JSONObject reply = message(g, cmd, seq);
        JSONObject scene = cmd == 2015 ? scene(g, m.getInt("scene_id")) : new JSONObject();
        String name = m.has("scene_name") ? m.getString("scene_name") : scene == null ? null : scene.getString("scene_name");
        if (scene == null || name == null) {
            reply.put("res", -1);
            send(g, reply);
            return;
        }
        for (JSONObject other : g.scenes) {
            if (other != scene && baseName(other.getString("scene_name")).equals(baseName(name))) {
                reply.put("res", -2);//名称重复
                send(g, reply);
                return;
            }
        }
        if (cmd == 2016) {
            scene.put("scene_id", g.nextSceneId++);
            g.scenes.add(scene);
        }
        scene.put("scene_name", name);
        scene.put("dev_dat", m.getJSONArray("set_dat"));
        reply.put("res", 0);
        reply.put("scene_id", scene.getInt("scene_id"));
        send(g, reply);
        sendList(g, 2019, seq);
    }

    /** The app keeps a scene's picture number after the last "_" of its name. */
    private static String baseName(String sceneName) {
        return sceneName.contains("_") ? sceneName.substring(0, sceneName.lastIndexOf('_')) : sceneName;
    }

    private JSONObject scene(Gateway g, int id) throws JSONException {
        return byId(g.scenes, "scene_id", id);
    }

    private boolean runScene(Gateway g, int id, int depth) throws JSONException {
        JSONObject scene = scene(g, id);
        if (scene == null) {
            return false;
        }
        JSONArray devs = scene.getJSONArray("dev_dat");
        for (int i = 0; i < devs.length(); i++) {
            Device d = g.devices.get(devs.getJSONObject(i).getString("mac"));
            if (d != null && d.reachable) {
                apply(d, devs.getJSONObject(i));
                changed(g, d, depth);
            }
        }
        return true;
    }

    private void addTimer(Gateway g, JSONObject m, int seq) throws JSONException {
        JSONObject reply = message(g, 2020, seq);
        boolean valid = m.has("scene_id") ? scene(g, m.getInt("scene_id")) != null : g.devices.containsKey(m.optString("mac"));
        if (!valid) {
            reply.put("res", -1);
            send(g, reply);
            return;
        }
        JSONObject timer = withoutEnvelope(m);
        timer.put("timer_id", g.nextTimerId++);
        g.timers.add(timer);
        reply.put("res", 0);
        reply.put("timer_id", timer.getInt("timer_id"));
        send(g, reply);
        sendList(g, 2022, seq);
    }

    /** Plays the clock reaching a timer's execute_time: runs its scene or sets its device. */
    public synchronized boolean fireTimer(String uuid, int timerId) throws JSONException {
        Gateway g = gateways.get(uuid);
        JSONObject timer = byId(g.timers, "timer_id", timerId);
        if (timer == null || !g.online) {
            return false;
        }
        return act(g, timer, 0);
    }

    private void addLinkage(Gateway g, JSONObject m, int seq) throws JSONException {
        JSONObject reply = message(g, 2026, seq);
        for (JSONObject other : g.linkages) {
            if (other.getString("linkage_name").equals(m.getString("linkage_name"))) {
                reply.put("res", -2);//名称重复
                send(g, reply);
                return;
            }
        }
        JSONObject linkage = withoutEnvelope(m);
        linkage.put("linkage_id", g.nextLinkageId++);
        g.linkages.add(linkage);
        reply.put("res", 0);
        reply.put("linkage_id", linkage.getInt("linkage_id"));
        send(g, reply);
        sendList(g, 2025, seq);
    }

    /**
     * The gateway's scenes (2019), timers (2022) or linkages (2025). It also sends the list after an addition or a change,
     * and the linkages after a deletion, since the app asks only once and drops all of a gateway's linkages on a 2024.
     */
    private void sendList(Gateway g, int cmd, int seq) throws JSONException {
        JSONObject reply = message(g, cmd, seq);
        if (cmd == 2019) {
            reply.put("scene_dat", new JSONArray(g.scenes));
        } else if (cmd == 2022) {
            reply.put("timer_dat", new JSONArray(g.timers));
        } else {
            reply.put("linkage_set", new JSONArray(g.linkages));
        }
        send(g, reply);
    }

    /** Runs every linkage whose condition the device's state now meets, within its days and hours. */
    private void linkages(Gateway g, Device d, int depth) throws JSONException {
        Calendar now = Calendar.getInstance();
        String time = String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        for (JSONObject linkage : new ArrayList<>(g.linkages)) {
            JSONObject condition = linkage.getJSONArray("condition_dev").getJSONObject(0);
            if (!condition.getString("mac").equals(d.mac)) {
                continue;
            }
            boolean met = true;
            Iterator<String> keys = condition.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!"mac".equals(key) && !"dev_type".equals(key) && d.state.optInt(key, -1) != condition.getInt(key)) {
                    met = false;
                }
            }
            String days = linkage.getString("linkage_day");//周日到周六
            int day = now.get(Calendar.DAY_OF_WEEK) - 1;
            if (!met || day >= days.length() || days.charAt(day) != '1') {
                continue;
            }
            if (linkage.optInt("is_allday") != 1 && (time.compareTo(linkage.getString("start_time")) < 0 || time.compareTo(linkage.getString("end_time")) > 0)) {
                continue;
            }
            act(g, linkage, depth);
        }
    }

    /** A timer's or linkage's action: its scenes, or its device's fields. */
    private boolean act(Gateway g, JSONObject action, int depth) throws JSONException {
        Object scenes = action.opt("scene_id");
        if (scenes instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) scenes).length(); i++) {
                runScene(g, ((JSONArray) scenes).getInt(i), depth);
            }
            return true;
        } else if (scenes != null) {
            return runScene(g, action.getInt("scene_id"), depth);
        }
        Device d = g.devices.get(action.getString("mac"));
        if (d == null || !d.reachable) {
            return false;
        }
        JSONObject set = new JSONObject();
        Iterator<String> keys = action.keys();
        List<String> own = Arrays.asList("timer_id", "execute_time", "repeat_day", "linkage_id", "linkage_name", "is_allday",
                "condition_dev", "start_time", "end_time", "linkage_day");
        while (keys.hasNext()) {
            String key = keys.next();
            if (!own.contains(key)) {
                set.put(key, action.get(key));
            }
        }
        apply(d, set);
        changed(g, d, depth);
        return true;
    }

    private void update(Gateway g, JSONObject m, int seq) throws JSONException {
        JSONObject reply = message(g, 3002, seq);
        JSONObject ota = m.getJSONObject("ota_info");
        if (g.updating) {
            reply.put("res", -1);//正在升级
        } else if (ota.optInt("update") != 1 || ota.optString("url").isEmpty()) {
            reply.put("res", 1);
        } else {
            reply.put("res", 0);
            g.updating = true;
            later(() -> {
                goOffline(g.uuid);
                if (g.offeredFirmware != null) {
                    g.fwVer = g.offeredFirmware;
                }
                g.updating = false;
                goOnline(g.uuid);
            }, updateMillis);
        }
        send(g, reply);
    }

    private void setKey4(Gateway g, JSONObject m, int seq) throws JSONException {
        JSONObject reply = message(g, 4003, seq);
        Device key4 = null;
        for (Device d : g.devices.values()) {
            if ("key4".equals(d.type) && d.state.getInt("key4_id") == m.getInt("key4_id")) {
                key4 = d;
            }
        }
        String info = key4 == null ? "随意贴不存在" : null;
        for (int i = 0; i < 4 && info == null; i++) {
            JSONObject bind = m.optJSONObject("key4_" + i);
            if (bind != null && (bind.has("mac") ? !g.devices.containsKey(bind.getString("mac")) : scene(g, bind.getInt("scene_id")) == null)) {
                info = "按键" + (i + 1) + "关联的设备或情景不存在";
            }
        }
        if (info != null) {
            reply.put("res", -1);
            reply.put("info", info);
            send(g, reply);
            return;
        }
        for (int i = 0; i < 4; i++) {
            key4.state.remove("key4_" + i);
            if (m.has("key4_" + i)) {
                key4.state.put("key4_" + i, m.getJSONObject("key4_" + i));
            }
        }
        reply.put("res", 0);
        reply.put("info", "success");
        send(g, reply);
        sendDevice(g, key4, seq);
    }

    // ---------------------------------------------------------------------------------------------
    // Message shapes

    private JSONObject message(Gateway g, int cmd, int seq) throws JSONException {
        JSONObject m = new JSONObject();
        m.put("cmd", cmd);
        m.put("model", "ZBX5");
        m.put("seq", seq);
        m.put("uuid", g.uuid);
        m.put("time", System.currentTimeMillis() / 1000);
        return m;
    }

    private JSONObject status(Gateway g, int seq) throws JSONException {
        JSONObject m = message(g, 1001, seq);
        m.put("online", 1);
        JSONObject para = new JSONObject();
        para.put("fw_ver", g.fwVer);
        para.put("mac", g.mac);
        para.put("router_mac", g.routerMac);
        para.put("zb_ver", g.zbVer);
        para.put("auth", g.auth);
        if (g.bindIp != null) {
            para.put("bind_ip", g.bindIp.intValue());
        }
        m.put("gw_para", para);
        return m;
    }

    private JSONObject sensor(Device d) throws JSONException {
        JSONObject s = new JSONObject(d.state.toString());
        s.put("mac", d.mac);
        s.put("network_status", d.reachable ? 1 : 0);
        return s;
    }

    private JSONObject sensorMessage(Gateway g, int cmd, int seq, JSONObject sensor) throws JSONException {
        JSONObject m = message(g, cmd, seq);
        m.put("sensor_data", sensor);
        return m;
    }

    private static JSONObject withoutEnvelope(JSONObject m) throws JSONException {
        JSONObject copy = new JSONObject(m.toString());
        for (String key : ENVELOPE) {
            copy.remove(key);
        }
        return copy;
    }

    private static JSONObject byId(List<JSONObject> list, String key, int id) throws JSONException {
        for (JSONObject o : list) {
            if (o.getInt(key) == id) {
                return o;
            }
        }
        return null;
    }

    /** The report field of a device type (index: gang of a multi-way switch). */
    private static String field(String type, int index) {
        switch (type) {
            case "light_sw_2":
            case "light_sw_3":
                return index == 0 ? "switch" : "switch_" + index;
            case "power_sw":
                return "power_switch";
            case "energy_sw":
                return "relay";
            case "door_lock_1":
                return "door_value";
            case "pir":
                return "work_status";
            default:
                return "switch";
        }
    }

    /** The lock's user entry, laid out as the app writes it (F5, LRC, length, 19, ten bytes of name in GB2312, padding). */
    private static String userRecord(String user) throws Exception {
        StringBuilder name = new StringBuilder();
        for (byte b : user.getBytes("gb2312")) {
            name.append(String.format("%02X", b & 0xff));
        }
        while (name.length() < 40) {
            name.append('0');
        }
        String body = "19" + name.substring(0, 20) + "00000000000000000000";
        String len = String.format("%02d", body.length() / 2);
        int sum = 0;
        String lrcOver = len + body;
        for (int i = 0; i < lrcOver.length(); i += 2) {
            sum += Integer.parseInt(lrcOver.substring(i, i + 2), 16);
        }
        return "F5" + String.format("%04X", sum & 0xffff) + lrcOver;
    }

    private static String gb2312(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        int n = 0;
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            byte b = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
            if (b == 0) {
                break;
            }
            bytes[n++] = b;
        }
        return new String(bytes, 0, n, Charset.forName("gb2312"));
    }

    private void toCloud(Gateway g, JSONObject m) {
        if (cloud != null) {
            cloud.accept(g.uuid, m);
        }
    }

    private void send(Gateway g, JSONObject m) {
        publish(g, m, false);
    }

    private void publish(Gateway g, JSONObject m, boolean retained) {
        try {
            client.publish(TOPIC_PREFIXION + g.uuid + "/toapp", m.toString().getBytes("UTF-8"), 1, retained);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    private void later(Step step, long millis) {
        worker.schedule(() -> {
            synchronized (GatewayStandIn.this) {
                try {
                    step.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void connectionLost(Throwable cause) {
        cause.printStackTrace();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
