/*
 * Runs one or more scene commands over MQTT on the IntentService worker thread and reports the
 * outcome to the user. onHandleIntent reads paired lists of gateway uuids and scene ids, connects
 * and subscribes to each gateway's reply topic, publishes one execute-scene command per pair, then
 * waits for replies for up to three one-second sleeps. The MQTT callback updates the shared flags
 * hasOffline and hasScenceDelete and the list of gateways that reported online, and the wait loop
 * reads them. A message posted to a main-looper Handler then shows a failure notification or a
 * success toast. The client and connect options are built once per service instance and reused by
 * later intents, and onDestroy disconnects and closes the client.
 */
package com.BRIRARO.jishismart;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

public class ShortCutService extends IntentService {
    /**
     * Created lazily by initMqtt, shared by every intent this instance handles, and closed in
     * onDestroy.
     */
    private MqttClient MqttClient;
    private String server = System.getProperty("jishismart.mqtt", "tcp://203.0.113.10:61613");
    /**
     * Topics are prefix + gateway uuid + suffix: uuid "abc" gives "2017/rf/abc/toapp" for replies
     * and "2017/rf/abc/todev" for commands.
     */
    private String TOPIC_PREFIXION = "2017/rf/";
    private final String TOPIC_POSTFIXION = "/toapp";
    /**
     * Paired by index with scence_id: executeScene is called once per index, so scence_id needs at
     * least as many entries as scence_uuid.
     */
    private ArrayList<String> scence_uuid = new ArrayList<>();
    private ArrayList<Integer> scence_id = new ArrayList<>();
    private NotificationManager manager;
    private Notification.Builder builder;
    /**
     * Raised by 2 before each failure notification (first 4, then 6), so a new notification does
     * not replace an earlier one.
     */
    private int notiftId = 2;
    /**
     * Set by a GW_OFFLINE reply, a connect or subscribe failure, or a publish failure; it ends the
     * wait early and selects the failure notification.
     */
    private boolean hasOffline = false;
    /**
     * Set when a scene reply carries res -1; like hasOffline it ends the wait and selects the
     * failure notification.
     */
    private boolean hasScenceDelete = false;
    private MqttConnectOptions options;
    /**
     * The wait counts as complete once this list is as large as scence_uuid; each gateway is added
     * at most once.
     */
    private ArrayList<String> uuidList = new ArrayList<>();            //用来收集已上线的网关uuid
    /**
     * Values of the JSON "cmd" field; EXECUTE_SCENE is used both in outgoing commands and to match
     * their replies.
     */
    private final int GW_ONLINE = 1001;
    private final int GW_OFFLINE = 1003;
    private final int EXECUTE_SCENE = 2017;

    public ShortCutService() {
        super("ShortCutService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Each intent's extras replace the previous intent's lists, because fields persist across
        // intents on the same instance.
        scence_uuid = intent.getStringArrayListExtra("scence_uuid");
        scence_id = intent.getIntegerArrayListExtra("scence_id");
        // Reset per intent so a failure or online report from an earlier run does not carry over.
        hasOffline = false;
        hasScenceDelete = false;
        uuidList.clear();
        // Connecting and subscribing first means replies to the commands published below arrive on
        // topics already subscribed.
        initMqtt();
        for (int i = 0; i < scence_uuid.size(); i++) {
            executeScene(scence_uuid.get(i), scence_id.get(i));
        }
        // The wait runs on this worker thread so the service stays alive until replies are in,
        // and a second intent reaching the same service instance can run it again.
        TimeThread.run();
    }

    public void initMqtt() {
        try {
            // Later intents reuse this client; connectSubscribe reconnects only when it is not
            // connected.
            if (null == MqttClient) {
                //HOST是你的MQTT服务器地址
                MqttClient = new MqttClient(server, UUID.randomUUID().toString(), new MemoryPersistence());
                //设置回调
                MqttClient.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable throwable) {
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                        // subscribe后得到的消息会执行到这里面
                        JSONObject jsonMessage = new JSONObject(mqttMessage.toString());
                        int cmd = jsonMessage.getInt("cmd");
                        String uuid = "";
                        if (jsonMessage.has("uuid")) {
                            uuid = jsonMessage.getString("uuid");
                        }
                        switch (cmd) {
                            case GW_OFFLINE:
                                hasOffline = true;
                                break;
                            case EXECUTE_SCENE:
                                // Once any failure is recorded, later scene results are ignored;
                                // only res -1 counts as failure and other values change nothing.
                                if (!hasOffline && !hasScenceDelete) {        //场景执行结果
                                    int sres = jsonMessage.getInt("res");
                                    if (sres == -1) hasScenceDelete = true;         //有场景不存在
                                }
                                break;
                            case GW_ONLINE:
                                // A gateway counts as online only if it was requested in this run,
                                // is not already recorded, and no offline report has been seen.
                                if (!hasOffline && scence_uuid.contains(uuid) && !uuidList.contains(uuid))
                                    uuidList.add(uuid);
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

                    }
                });
            }
            // Built once: clean session and an 8-second connect timeout apply to every later
            // connect.
            if (null == options) {
                options = new MqttConnectOptions();
                options.setCleanSession(true);
                options.setUserName("admin");
                options.setPassword("password".toCharArray());
                //设置超时时间 单位为秒
                options.setConnectionTimeout(8);
                //设置会话心跳时间 单位为秒
                options.setKeepAliveInterval(10000);
            }
            connectSubscribe();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void connectSubscribe() {
        try {
            // A connect failure marks the run as failed, and later publish calls fail too.
            if (!MqttClient.isConnected())
                MqttClient.connect(options);
            // Subscribes with QoS 2 to each requested gateway's reply topic.
            for (String s : scence_uuid) {
                MqttClient.subscribe(TOPIC_PREFIXION + s + TOPIC_POSTFIXION, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasOffline = true;
        }
    }

    /**
     * Commands go to the gateway's "/todev" topic with the client's default QoS.
     */
    private void publish(String uuid, String content) throws MqttException {
        MqttMessage message = new MqttMessage(content.getBytes());
        MqttClient.publish(TOPIC_PREFIXION + uuid + "/todev", message);
    }

    /**
     * Any JSON or publish exception marks the run as failed through hasOffline, so the user gets
     * the failure notification.
     */
    public void executeScene(String uuid, int id) {
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("cmd", EXECUTE_SCENE);
            jsonMessage.put("model", "ZBX5");
            jsonMessage.put("seq", 23);
            jsonMessage.put("uuid", uuid);
            jsonMessage.put("scene_id", id);
            // Whole seconds since the epoch: 1500000000999 ms becomes 1500000000.
            jsonMessage.put("time", System.currentTimeMillis() / 1000);
            publish(uuid, jsonMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
            hasOffline = true;
        }
    }

    /**
     * Loop stops when a failure is flagged, when every requested gateway has reported online, or
     * after three one-second sleeps. With two gateways where one reports online and no failure
     * arrives, it sleeps three times and the success toast is shown.
     */
    Thread TimeThread = new Thread() {
        @Override
        public void run() {
            super.run();
            int sum = 0;
            while (!hasOffline && !hasScenceDelete && uuidList.size() < scence_uuid.size() && sum < 3) {
                try {
                    Thread.sleep(1000);
                    // An interrupted sleep does not increment sum, so that round is not counted
                    // toward the three.
                    sum++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //发送message
            Message msg = new Message();
            msg.what = 0;
            // Posted to the main looper so the toast or notification is produced from the main
            // thread instead of the worker thread.
            mHandler.sendMessage(msg);
        }
    };

    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Either flag selects the notification; it is auto-cancelled when the user
                    // taps it.
                    if (hasOffline || hasScenceDelete) {
                        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        builder = new Notification.Builder(getBaseContext());
                        builder.setSmallIcon(R.mipmap.ic_launcher);
                        notiftId = notiftId + 2;
                        builder.setContentTitle("温馨提示");
                        builder.setContentText("情景全部或部分设备执行失败，请检查网关是否在线，情景是否被删除");
                        Notification notification = builder.getNotification();
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        manager.notify(notiftId, notification);
                    } else {
                        Toast.makeText(getBaseContext(), "执行成功", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * Disconnects only a connected client before closing it; exceptions are logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (MqttClient != null) {
            try {
                if (MqttClient.isConnected())
                    MqttClient.disconnect();
                MqttClient.close();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }
}
