/*
 * Stand-in for the infrared remote centre (a device) that the app drives over MQTT through the IR client of
 * util/Manager/MqttManager: it listens on 2017/ir/<uuid>/todev for each centre uuid it is given and answers on
 * 2017/ir/<uuid>/toapp. It acknowledges every code it is told to send and keeps the codes it sent; on a learn request
 * it waits for a press on a physical remote, which a test or a run plays with pressRemote(uuid, code), and answers
 * with the learned code, or with a timeout when no press comes. It answers nothing while offline. Its presence stays
 * on its /toapp topic as a retained message (1001 while online, 1003 once offline or stopped).
 */
package standin;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class IrCentreStandIn implements MqttCallback {

    /** One IR centre. */
    public static class Centre {
        public final String uuid;
        public boolean online = true;
        /** The codes it was told to send, oldest first. */
        public final List<String> sentCodes = new ArrayList<>();
        /** The learn request it is waiting on (null: not learning). */
        JSONObject learning;
        ScheduledFuture<?> learnTimeout;

        Centre(String uuid) {
            this.uuid = uuid;
        }
    }

    private static final String IR_PREFIXION = "2017/ir/";

    private final MqttClient client;
    private final Map<String, Centre> centres = new LinkedHashMap<>();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "IrCentreStandIn");
        t.setDaemon(true);
        return t;
    });
    /** How long a learn request waits for a press before answering IR_LEARN_TIMEOUT. */
    public long learnTimeoutMillis = 30000;

    /** Connects to the broker in system property jishismart.mqtt.ir (else jishismart.mqtt) and serves the given centres. */
    public static IrCentreStandIn start(String... uuids) throws MqttException, JSONException {
        return new IrCentreStandIn(System.getProperty("jishismart.mqtt.ir", System.getProperty("jishismart.mqtt")), uuids);
    }

    public IrCentreStandIn(String broker, String... uuids) throws MqttException, JSONException {
        client = new MqttClient(broker, "ir-standin-" + UUID.randomUUID(), new MemoryPersistence());
        client.setCallback(this);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        client.connect(options);
        for (String uuid : uuids) {
            addCentre(uuid);
        }
    }

    /** Leaves a retained 1003 for each centre (as a lost connection would) and disconnects. */
    public void stop() {
        worker.shutdownNow();
        synchronized (this) {
            for (Centre c : centres.values()) {
                try {
                    publish(c, announce(c, 1003), true);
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
    // What a test or a run calls

    public synchronized Centre addCentre(String uuid) throws MqttException, JSONException {
        Centre c = centres.get(uuid);
        if (c == null) {
            c = new Centre(uuid);
            centres.put(uuid, c);
            client.subscribe(IR_PREFIXION + uuid + "/todev", 1);
            publish(c, announce(c, 1001), true);
        }
        return c;
    }

    public synchronized Centre centre(String uuid) {
        return centres.get(uuid);
    }

    /** The last code the centre was told to send, or null. */
    public synchronized String lastCode(String uuid) {
        List<String> codes = centres.get(uuid).sentCodes;
        return codes.isEmpty() ? null : codes.get(codes.size() - 1);
    }

    public synchronized boolean isLearning(String uuid) {
        return centres.get(uuid).learning != null;
    }

    /**
     * A key of a physical remote pressed in front of the centre. While it is learning, it answers the learn request
     * with the code (1013) and stops learning; otherwise the press is not heard and false is returned.
     */
    public synchronized boolean pressRemote(String uuid, String code) throws JSONException {
        Centre c = centres.get(uuid);
        if (c.learning == null || !c.online) {
            return false;
        }
        JSONObject request = c.learning;
        stopLearning(c);
        send(c, reply(c, 1013, request, code));
        return true;
    }

    public synchronized void goOffline(String uuid) throws JSONException {
        Centre c = centres.get(uuid);
        c.online = false;
        stopLearning(c);
        publish(c, announce(c, 1003), true);
    }

    public synchronized void goOnline(String uuid) throws JSONException {
        Centre c = centres.get(uuid);
        c.online = true;
        publish(c, announce(c, 1001), true);
    }

    // ---------------------------------------------------------------------------------------------
    // The app's messages

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        final String uuid = topic.substring(IR_PREFIXION.length(), topic.lastIndexOf('/'));
        final String payload = mqttMessage.toString();
        worker.execute(() -> {
            try {
                handle(uuid, new JSONObject(payload));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private synchronized void handle(String uuid, JSONObject m) throws JSONException {
        Centre c = centres.get(uuid);
        if (c == null || !c.online || m.getInt("cmd") != 1012) {
            return;
        }
        String record = m.getJSONObject("record_data").getString("record");
        if ("IRSTART".equals(record)) {//开始学习
            stopLearning(c);
            c.learning = m;
            c.learnTimeout = worker.schedule(() -> learnTimedOut(c, m), learnTimeoutMillis, TimeUnit.MILLISECONDS);
            send(c, reply(c, 1012, m, "IR_LEARN_START"));
        } else if ("IRSTOP".equals(record)) {//停止学习
            stopLearning(c);
        } else {//发送红外码
            c.sentCodes.add(record);
            send(c, reply(c, 1012, m, "IR_SEND_SUCESS"));
        }
    }

    private synchronized void learnTimedOut(Centre c, JSONObject request) {
        if (c.learning == request) {
            c.learning = null;
            try {
                send(c, reply(c, 1012, request, "IR_LEARN_TIMEOUT"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void stopLearning(Centre c) {
        c.learning = null;
        if (c.learnTimeout != null) {
            c.learnTimeout.cancel(false);
            c.learnTimeout = null;
        }
    }

    private JSONObject reply(Centre c, int cmd, JSONObject request, String record) throws JSONException {
        JSONObject m = announce(c, cmd);
        m.put("seq", request.get("seq"));
        JSONObject data = new JSONObject();
        data.put("mac", request.getJSONObject("record_data").optString("mac"));
        data.put("network_status", 1);
        data.put("record", record);
        m.put("record_data", data);
        return m;
    }

    private JSONObject announce(Centre c, int cmd) throws JSONException {
        JSONObject m = new JSONObject();
        m.put("cmd", cmd);
        m.put("model", "IR_Control");
        m.put("uuid", c.uuid);
        m.put("time", System.currentTimeMillis());
        return m;
    }

    private void send(Centre c, JSONObject m) {
        publish(c, m, false);
    }

    private void publish(Centre c, JSONObject m, boolean retained) {
        try {
            client.publish(IR_PREFIXION + c.uuid + "/toapp", m.toString().getBytes("UTF-8"), 1, retained);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        cause.printStackTrace();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
