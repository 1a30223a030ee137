/*
 * Stand-in for the OTT box (a device playing background music) that the app drives over MQTT through
 * util/Manager/MqttManager (BGMActivity, QR login): it listens on 2018/ariari/<mac>/toott and answers on
 * 2018/ariari/<mac>/toapp. It keeps its music list (filled by a test or a run with addMusic), the current track and
 * whether it plays, is paused or stopped, and answers the list request (8001) and each play/pause/continue/stop/
 * next/previous (8002) from that state. For a QR login it shows qrText() (a fresh id per login, has_name once a
 * login was confirmed, as the app names the box on the first one); the confirmation (8000) is kept for a test to read.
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

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OttStandIn implements MqttCallback {

    /** One track of the box. */
    public static class Music {
        public final int id;
        public final String title, artist;

        Music(int id, String title, String artist) {
            this.id = id;
            this.title = title;
            this.artist = artist;
        }
    }

    /** What the box is doing: 0 nothing chosen yet, 1 playing, 2 paused, 3 stopped (as the app numbers them). */
    public static final int IDLE = 0, PLAYING = 1, PAUSED = 2, STOPPED = 3;

    private static final String TOPIC_OTT_PREFIXION = "2018/ariari/";

    public final String mac;
    private final MqttClient client;
    private final List<Music> music = new ArrayList<>();
    private int nextId = 1;
    private int current = -1;
    private int status = IDLE;
    private JSONObject lastQrLogin;
    private String loginId = UUID.randomUUID().toString();
    private boolean named;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "OttStandIn");
        t.setDaemon(true);
        return t;
    });

    /** Connects to the broker in system property jishismart.mqtt as the box with this mac. */
    public static OttStandIn start(String mac) throws MqttException {
        return new OttStandIn(System.getProperty("jishismart.mqtt"), mac);
    }

    public OttStandIn(String broker, String mac) throws MqttException {
        this.mac = mac;
        client = new MqttClient(broker, "ott-standin-" + UUID.randomUUID(), new MemoryPersistence());
        client.setCallback(this);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        client.connect(options);
        client.subscribe(TOPIC_OTT_PREFIXION + mac + "/toott", 1);
    }

    public void stop() {
        worker.shutdownNow();
        try {
            client.disconnect();
            client.close();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // What a test or a run calls

    /** Puts a track on the box; returns its music_id. */
    public synchronized int addMusic(String title, String artist) {
        Music m = new Music(nextId++, title, artist);
        music.add(m);
        return m.id;
    }

    /** The current track, or null when none was chosen. */
    public synchronized Music current() {
        return current < 0 ? null : music.get(current);
    }

    public synchronized int status() {
        return status;
    }

    /** The last QR login confirmation the app sent (8000: uid, id, result, cookie, app_type), or null. */
    public synchronized JSONObject lastQrLogin() {
        return lastQrLogin;
    }

    /** The text of the QR code the box shows to be logged in by the app. */
    public synchronized String qrText() throws JSONException {
        return new JSONObject().put("type", "qr_login").put("id", loginId).put("client", "OTT")
                .put("has_name", named ? 1 : 0).put("mac", mac).toString();
    }

    // ---------------------------------------------------------------------------------------------
    // The app's messages

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        final String payload = mqttMessage.toString();
        worker.execute(() -> handle(payload));
    }

    private synchronized void handle(String payload) {
        try {
            JSONObject m = new JSONObject(payload);
            switch (m.getInt("cmd")) {
                case 8000://扫码登录确认
                    lastQrLogin = m;
                    if (m.getString("id").equals(loginId) && m.getInt("result") == 1) {
                        named = true;
                        loginId = UUID.randomUUID().toString();
                    }
                    break;
                case 8001://获取音乐列表
                    JSONArray all = new JSONArray();
                    for (Music track : music) {
                        JSONObject t = new JSONObject();
                        t.put("music_id", track.id);
                        t.put("music_title", track.title);
                        t.put("music_artist", track.artist);
                        all.put(t);
                    }
                    JSONObject list = message(8001);
                    list.put("all_music", all);
                    send(list);
                    break;
                case 8002://操作音乐
                    operate(m.getString("operate"), m.has("music_id") ? m.getInt("music_id") : null);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void operate(String operate, Integer musicId) throws JSONException {
        if (music.isEmpty()) {
            return;
        }
        switch (operate) {
            case "play":
                current = indexOf(musicId);
                status = PLAYING;
                break;
            case "continue":
                if (current < 0) {
                    current = indexOf(musicId);
                }
                status = PLAYING;
                break;
            case "pause":
                if (current < 0) {
                    return;
                }
                status = PAUSED;
                break;
            case "stop":
                if (current < 0) {
                    return;
                }
                status = STOPPED;
                break;
            case "next":
                current = (current + 1) % music.size();
                status = PLAYING;
                break;
            case "previous":
                current = current <= 0 ? music.size() - 1 : current - 1;
                status = PLAYING;
                break;
            default:
                return;
        }
        JSONObject reply = message(8002);
        reply.put("music_id", music.get(current).id);
        reply.put("operate", operate);
        send(reply);
    }

    /** The track with this id; the first one when the id is missing or unknown. */
    private int indexOf(Integer musicId) {
        for (int i = 0; musicId != null && i < music.size(); i++) {
            if (music.get(i).id == musicId) {
                return i;
            }
        }
        return 0;
    }

    private JSONObject message(int cmd) throws JSONException {
        JSONObject m = new JSONObject();
        m.put("cmd", cmd);
        m.put("mac", mac);
        return m;
    }

    private void send(JSONObject m) {
        try {
            client.publish(TOPIC_OTT_PREFIXION + mac + "/toapp", m.toString().getBytes("UTF-8"), 1, false);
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
