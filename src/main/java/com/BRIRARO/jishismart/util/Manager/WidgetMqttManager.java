/*
 * Runs one MQTT client for a widget and keeps the shared WidgetFamilyModel from
 * WidgetFamilyManager in step with the gateways it talks to. initWidgetMqtt builds the client, its
 * inbound callback and the connect options, then connects and subscribes. getWidgetGateWayInfo
 * subscribes to each gateway of the current family and publishes hardware, device-list and scene
 * requests. Replies come back through the callback, are dispatched on their "cmd" code, and are
 * written into that family's gateways, devices and scenes. operate turns a device and a target
 * value into a SET_DEV command. initWidgetMqtt must run first, because publish and operate use
 * mqttClient directly.
 */
package com.BRIRARO.jishismart.util.Manager;

import android.content.Context;
import android.widget.Toast;

import com.BRIRARO.jishismart.model.BaseSceneModel;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.EnergySocketDM;
import com.BRIRARO.jishismart.model.GatewayModel;
import com.BRIRARO.jishismart.model.MqttOperation;
import com.BRIRARO.jishismart.model.SceneModel;
import com.BRIRARO.jishismart.model.WidgetFamilyModel;
import com.BRIRARO.jishismart.model.manager.WidgetFamilyManager;
import com.BRIRARO.jishismart.util.OperateResult;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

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

public class WidgetMqttManager {
    /**
     * volatile is what makes the double-checked locking in getWidgetMqttManager work: a thread
     * that sees a non-null reference also sees a fully constructed instance.
     */
    public static volatile WidgetMqttManager widgetMqttManager;

    public WidgetMqttManager() {
    }

    /**
     * The outer null check skips locking once the instance exists. The inner check, made under the
     * class lock, stops two threads that both saw null from each creating an instance.
     */
    public static WidgetMqttManager getWidgetMqttManager() {
        if (widgetMqttManager == null) {
            synchronized (WidgetMqttManager.class) {
                if (widgetMqttManager == null) {
                    widgetMqttManager = new WidgetMqttManager();
                }
            }
        }
        return widgetMqttManager;
    }

    private MqttClient IRmqttClient;
    private Context context;
    /**
     * The broker URI is read from the system property "jishismart.mqtt" and falls back to the
     * literal default when that property is unset.
     */
    private String Server = System.getProperty("jishismart.mqtt", "tcp://203.0.113.10:61613");
    private MqttClient mqttClient;
    private MqttConnectOptions options;
    /**
     * Commands to a gateway go to this prefix plus the gateway uuid plus "/todev"; for uuid "abc"
     * that is "2017/rf/abc/todev". Replies are subscribed at the prefix plus uuid plus
     * TOPIC_POSTFIXION.
     */
    private final String TOPIC_PREFIXION = "2017/rf/";      //通用数据接收的前缀。+固件设备编号
    private final String TOPIC_POSTFIXION = "/toapp";       //通用数据接收的后缀
    private final String USER_TOPIC_PREFIXION = "2017/user/";      //用户设备的主题，后面跟id号
    private final String IR_PREFIXION = "2017/ir/";                //红外设备前缀
    /**
     * The values below are written to and read from the JSON "cmd" field. GW_STATUS,
     * ALL_DEV_SIMPLE and GET_SCENE are both sent as requests and dispatched as replies. GW_OFFLINE
     * and SINGLE_DEV_CHANGED are only received, and SET_DEV and EXECUTE_SCENE are only sent.
     */
    private final int SET_DEV = 2001;
    private final int GW_STATUS = 1001; // 网关在线数据
    private final int GW_OFFLINE = 1003;        // 网关掉线回应
    private final int ALL_DEV_SIMPLE = 1005;    // 获取设备面板列表 //返回数据可查看上次设备状态
    private final int SINGLE_DEV_CHANGED = 1012;    // 单个面板状态改变

    private final int GET_SCENE = 2019;
    private final int EXECUTE_SCENE = 2017;

    /**
     * The context is kept for the error toast. The client and the options are each created only
     * while their field is null, so a repeated call reuses them and just connects and subscribes
     * again.
     */
    public void initWidgetMqtt(Context context) {
        this.context = context;
        try {
            if (mqttClient == null) {
                // Each new client gets a random UUID as its client id, and MemoryPersistence keeps
                // in-flight message state only in memory.
                mqttClient = new MqttClient(Server, UUID.randomUUID().toString(), new MemoryPersistence());
                mqttClient.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable cause) {
                    }
                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        // The whole payload must be a JSON object with an integer "cmd". Otherwise
                        // the JSONException leaves messageArrived and reaches the Paho client.
                        JSONObject data = new JSONObject(message.toString());
                        int resultCmd = data.getInt("cmd");

                        // A missing uuid becomes "" and a missing time becomes 0. The uuid is
                        // later compared with gateway uuids to decide which gateway's devices a
                        // reply touches.
                        String uuid = "";
                        if (data.has("uuid")) uuid = data.getString("uuid");

                        long time = 0;
                        if (data.has("time")) time = data.getLong("time");
                        switch (resultCmd) {
                            // Here "sensor_data" is an array with one entry per device.
                            // setDevStatus catches its own errors, so one malformed entry does not
                            // stop the loop over the rest.
                            case ALL_DEV_SIMPLE:
                                JSONArray jsonArray = data.getJSONArray("sensor_data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    //遍历
                                    JSONObject jsonObjectItem = jsonArray.getJSONObject(i);
                                    setDevStatus(uuid, jsonObjectItem, time, false);
                                }
                                break;
                            case SINGLE_DEV_CHANGED:        //设备状态变化
                                // For a single change, "sensor_data" is one object, not an array.
                                JSONObject jsonObject = data.getJSONObject("sensor_data");
                                setDevStatus(uuid, jsonObject, time, true);
                                break;
                            case GW_STATUS:
                                // A GW_STATUS reply without "online" leaves the gateway flag
                                // unchanged.
                                if (data.has("online")) {
                                    setGWOnline(uuid, data.getInt("online"));
                                }
                                break;
                            case GW_OFFLINE:
                                setGWOnline(uuid, 0); //设为离线
                                break;
                            case GET_SCENE:
                                // Each scene name may end in "_" plus a picture number. "Home_3"
                                // gives name "Home" and index 2, and "A_B_2" splits at the last
                                // underscore into "A_B" and index 1. "Home_0" gives -1, which is
                                // clamped to 0. A non-numeric suffix throws NumberFormatException
                                // out of the callback.
                                JSONArray scene_data = data.getJSONArray("scene_dat"); // 场景数据
                                for (int i = 0; i < scene_data.length(); i++) {
                                    JSONObject scene = scene_data.getJSONObject(i);
                                    String sceneName = scene.getString("scene_name");
                                    int index = 0;
                                    if (sceneName.contains("_")) {
                                        index = Integer.valueOf(sceneName.substring(sceneName.lastIndexOf("_") + 1)) - 1;   // 从0开始
                                        index = index < 0 ? 0 : index;
                                        sceneName = sceneName.substring(0, sceneName.lastIndexOf("_")); // 去掉后面的图片编号
                                    }
                                    BaseSceneModel baseSceneModel = new BaseSceneModel(scene.getInt("scene_id"), uuid, sceneName, index);
                                    // The family is looked up again for every scene. When it is
                                    // null, that scene and its device list are skipped entirely.
                                    WidgetFamilyModel familyModel = WidgetFamilyManager.getWidgetFamilyManager().getWidgetCurrentFamily();
                                    if (familyModel != null) {
                                        boolean isExist = false;
                                        // Scenes are grouped by name across gateways: a SceneModel
                                        // holds one BaseSceneModel per gateway uuid. An entry from
                                        // the same gateway is replaced in place, so a repeated
                                        // GET_SCENE reply does not duplicate it. Every SceneModel
                                        // with a matching name is updated.
                                        for (int sceneI = 0; sceneI < familyModel.scenes.size(); sceneI++) {
                                            SceneModel sceneModel = familyModel.scenes.get(sceneI);
                                            if (sceneModel.name.equals(sceneName)) {
                                                isExist = true;
                                                boolean isExist2 = false;
                                                //检测是否有已存在的网关内的场景
                                                for (int j = 0; j < sceneModel.listBase.size(); j++) {
                                                    String myuuid = sceneModel.listBase.get(j).uuid;
                                                    if(uuid.equals(myuuid)){
                                                        isExist2 = true;
                                                        sceneModel.name =sceneName;
                                                        sceneModel.pic = index;
                                                        sceneModel.listBase.set(j,baseSceneModel);
                                                    }
                                                }
                                                //没有已存在的， 添加到list里
                                                if(!isExist2) {
                                                    sceneModel.pic = index;
                                                    sceneModel.name = sceneName;
                                                    sceneModel.listBase.add(baseSceneModel);
                                                }

                                            }
                                        }
                                        // No scene of this name exists yet, so a new SceneModel is
                                        // started with this gateway's entry as its first member.
                                        if (!isExist) {
                                            SceneModel scemodel = new SceneModel();
                                            scemodel.listBase.add(baseSceneModel);
                                            scemodel.pic = index;
                                            scemodel.name = sceneName;
                                            familyModel.scenes.add(scemodel);
                                        }

                                        // 场景内的设备数据
                                        JSONArray dev_data = scene.getJSONArray("dev_dat");

                                        for (int j = 0; j < dev_data.length(); j++) {
                                            JSONObject devObj = dev_data.getJSONObject(j);
                                            String mac = devObj.getString("mac");
                                            // Only devices under the replying gateway whose mac
                                            // matches are recorded. Each becomes a map with the
                                            // device under "device" and its target value under
                                            // "operate".
                                            for (GatewayModel gateway : familyModel.gateways) {
                                                if (gateway.uuid.equals(uuid)) {
                                                    for (DeviceModel dev : gateway.devices) {
                                                        if (dev.mac.equals(mac)) {
                                                            HashMap<String, Object> map = new HashMap<>();
                                                            // Multi-gang switches share one mac across several
                                                            // DeviceModels that differ by lightIndex. Each one
                                                            // takes only the key for its own index, for example
                                                            // index 1 reads "switch_1". When that key is absent
                                                            // its map stays empty and is dropped.
                                                            if (dev.type.equals("light_sw_2") ||
                                                                    dev.type.equals("light_sw_3")) {
                                                                if (devObj.has("switch") && dev.lightIndex == 0) {
                                                                    map.put("device", dev);
                                                                    map.put("operate", devObj.getInt("switch"));
                                                                }
                                                                if (devObj.has("switch_1") && dev.lightIndex == 1) {
                                                                    map.put("device", dev);
                                                                    map.put("operate", devObj.getInt("switch_1"));
                                                                }
                                                                if (devObj.has("switch_2") && dev.lightIndex == 2) {
                                                                    map.put("device", dev);
                                                                    map.put("operate", devObj.getInt("switch_2"));
                                                                }
                                                            } else if (dev.type.equals("light_sw_1")) {
                                                                // For these types the key is required, and getInt
                                                                // throws if it is absent.
                                                                map.put("device", dev);
                                                                map.put("operate", devObj.getInt("switch"));
                                                            } else if (dev.type.equals("power_sw")) {
                                                                map.put("device", dev);
                                                                map.put("operate", devObj.getInt("power_switch"));
                                                            } else if (dev.type.equals("door_lock_1")) {
                                                                map.put("device", dev);
                                                                map.put("operate", devObj.getInt("door_value"));
                                                            } else if (dev.type.equals("curtain")) {
                                                                // A curtain stores two values: "touch" under
                                                                // "operate" and "touch_1" under "operate2".
                                                                map.put("device", dev);
                                                                map.put("operate", devObj.getInt("touch"));
                                                                map.put("operate2", devObj.getInt("touch_1"));
                                                            } else if (dev.type.equals("energy_sw")) {
                                                                map.put("device", dev);
                                                                map.put("operate", devObj.getInt("relay"));
                                                            }
                                                            // Device types not listed above leave the map empty,
                                                            // so they are never added to the scene.
                                                            if (!map.isEmpty()) baseSceneModel.devices.add(map);

                                                        }
                                                    }
                                                }
                                            }

                                        }
                                    }

                                }
                                break;
                        }
                    }
                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }
                });
            }
            if (options == null) {
                // With a clean session the broker drops subscriptions when the connection ends.
                // That is why reConnect re-runs getWidgetGateWayInfo, which subscribes to the
                // gateway topics again.
                options = new MqttConnectOptions();
                options.setCleanSession(true);
                options.setUserName("admin");
                options.setPassword("password".toCharArray());
                // The connection attempt gives up after 4 seconds.
                options.setConnectionTimeout(4);
                options.setKeepAliveInterval(MqttConnectOptions.KEEP_ALIVE_INTERVAL_DEFAULT);
            }
            connectSubscribe();
        } catch (Exception e) {
            e.printStackTrace();
            // Only failures while creating the client or options reach this toast.
            // connectSubscribe catches its own exceptions and only prints them.
            Toast.makeText(context,e.toString(),Toast.LENGTH_SHORT).show();
        }
    }

    // 连接MQTT Broker和订阅一些必要的消息///////////////////////////////////////////////////////////////
    private void connectSubscribe() {
        // The call blocks, because MqttClient is Paho's synchronous client. Connecting happens
        // only when not already connected, but the user topic is subscribed at QoS 1 on every
        // call. Errors are swallowed, so callers check isConnected afterwards.
        try {
            if (!mqttClient.isConnected()) {
                mqttClient.connect(options);
            }
            mqttClient.subscribe(USER_TOPIC_PREFIXION, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the message to the gateway command topic of the given uuid.
     */
    private void publish(String uuid, String msg) throws MqttException {

        MqttMessage message = new MqttMessage(msg.getBytes());
        mqttClient.publish(TOPIC_PREFIXION + uuid + "/todev", message);
    }

    /**
     * Same shape as publish, but uses the IR prefix and the separate IRmqttClient field.
     */
    private void publishIR(String uuid, String msg) throws MqttException {
        MqttMessage message = new MqttMessage(msg.getBytes());
        IRmqttClient.publish(IR_PREFIXION + uuid + "/todev", message);
    }

    /**
     * This overload takes an int and publishes to USER_TOPIC_PREFIXION plus that id, with no
     * "/todev" suffix.
     */
    private void publish(int uid, String msg) throws MqttException {
        MqttMessage message = new MqttMessage(msg.getBytes());
        mqttClient.publish(USER_TOPIC_PREFIXION + uid, message);
    }

    /**
     * Fire-and-forget: nothing is returned, errors are only printed, and "time" is seconds since
     * the epoch.
     */
    public void executeScene(String uuid, int sceneId) {
        JSONObject data = new JSONObject();
        try {
            data.put("cmd", EXECUTE_SCENE);
            data.put("model", "ZBX5");
            data.put("seq", 23);
            data.put("uuid", uuid);
            data.put("scene_id", sceneId);
            data.put("time", System.currentTimeMillis() / 1000);
            publish(uuid, data.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reConnect() {
        // Acts only when the client is missing or disconnected. With a null client,
        // connectSubscribe's isConnected call throws inside its own try, so nothing happens until
        // initWidgetMqtt has run.
        if (mqttClient == null || !mqttClient.isConnected()) {
            this.connectSubscribe();
            // Gateway info is re-requested only after a successful reconnect. That re-subscribes
            // the gateway topics the clean session dropped.
            if (mqttClient != null && mqttClient.isConnected()) {
                this.getWidgetGateWayInfo();
            }
        }
    }




    public void getWidgetGateWayInfo() {
        try {
            List<GatewayModel> gateways;
            // A null current family makes the field access throw. The general catch only prints
            // it.
            WidgetFamilyModel currentFamily = WidgetFamilyManager.getWidgetFamilyManager().getWidgetCurrentFamily();
            gateways = currentFamily.gateways;
            if (gateways.size() > 0) {
                // An exception from one gateway ends the loop, so later gateways are not requested
                // in that call.
                for (GatewayModel model : gateways) {
                    AppWidget_getGateWayAll(model.uuid);
                }
            }
        } catch (MqttException e) {
            reConnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取网关所有，网关硬件信息 设备列表 场景 辅助函数
    private void AppWidget_getGateWayAll(String uuid) throws MqttException, JSONException {
        // The reply topic is subscribed before any request goes out, so replies to these requests
        // have a subscription to arrive on.
        subscribe(uuid);
        getGWHardwareInfo(uuid);
        getDevInfo(uuid);
        getScene(uuid);
    }

    private void setGWOnline(String uuid, int online) {
        // Expects a current family to exist. Every gateway whose uuid matches gets the new flag,
        // where 0 means offline.
        List<GatewayModel> gateways = WidgetFamilyManager.getWidgetFamilyManager().getWidgetCurrentFamily().gateways;
        for (GatewayModel getwayModel : gateways) {
            if (getwayModel.uuid.equals(uuid)) {
                getwayModel.online = online;
            }
        }

    }

    public void subscribe(String uuid) throws MqttException {
        // QoS 1 subscription to this gateway's reply topic.
        mqttClient.subscribe(TOPIC_PREFIXION + uuid + TOPIC_POSTFIXION, 1);
    }

    /**
     * Requests the full device list; the reply arrives with cmd ALL_DEV_SIMPLE and is applied by
     * setDevStatus. Errors are thrown to getWidgetGateWayInfo.
     */
    private void getDevInfo(String uuid) throws JSONException, MqttException {
        JSONObject data = new JSONObject();
        data.put("cmd", ALL_DEV_SIMPLE);
        data.put("model", "ZBX5");
        data.put("seq", 1);
        data.put("uuid", uuid);
        data.put("time", System.currentTimeMillis() / 1000);
        publish(uuid, data.toString());
    }

    // 场景相关

    public void getScene(String uuid) {
        JSONObject data = new JSONObject();
        try {
            data.put("cmd", GET_SCENE);
            data.put("model", "ZBX5");
            data.put("seq", 23);
            data.put("uuid", uuid);
            data.put("time", System.currentTimeMillis() / 1000);
            publish(uuid, data.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 操作单个设备和传感器

    public OperateResult operate(DeviceModel deviceModel, int operation) {
        // The operation key comes from the device type. The value is filled in below.
        MqttOperation mqttOperation = getMqttOperation(deviceModel);
        // 如果直接传 2 则转换为 手动切换状态 0变1 1变0
        if (operation == 2) {
            // An operation of 2 toggles: a current value of 0 becomes 1, and any other value
            // becomes 0.
            mqttOperation.value = deviceModel.value == 0 ? 1 : 0;
        } else {
            mqttOperation.value = operation;
        }
        // These checks test the raw operation, not the toggled value, so a toggle never returns
        // ALREADY_OPEN or ALREADY_CLOSE. Curtains skip them and are always sent.
        if (operation == 1 && deviceModel.value == 1 && !deviceModel.type.equals("curtain")) {
            return new OperateResult(OperateResult.ALREADY_OPEN);
        }
        if (operation == 0 && deviceModel.value == 0 && !deviceModel.type.equals("curtain")) {
            return new OperateResult(OperateResult.ALREADY_CLOSE);
        }
        // A curtain sends "touch" and "touch_1" as opposites, so a target of 1 sends touch 1 and
        // touch_1 0. A target of 0 sends touch 0 and touch_1 1.
        if ("curtain".equals(deviceModel.type)) {
            MqttOperation mqttOperation2 = new MqttOperation();
            mqttOperation2.operation = "touch_1";
            if (mqttOperation.value == 1) {
                mqttOperation2.value = 0;
            } else if (mqttOperation.value == 0) {
                mqttOperation2.value = 1;
            }
            return operate(deviceModel, mqttOperation, mqttOperation2);
        }
        return operate(deviceModel, mqttOperation);
    }

    /**
     * Maps a device type, and for multi-gang switches the lightIndex, to the JSON key sent in
     * "set_dat". A type or index not listed leaves operation unassigned. The door lock is written
     * as "lock", while scene replies read "door_value".
     */
    private MqttOperation getMqttOperation(DeviceModel deviceModel) {
        MqttOperation mqttOperation = new MqttOperation();
        if (deviceModel.type.equals("light_sw_1")) {
            // 单路开关
            mqttOperation.operation = "switch";
        } else if (deviceModel.type.equals("light_sw_2") || deviceModel.type
                .equals("light_sw_3")) {
            // 双路或三路按照灯的位置判断
            if (deviceModel.lightIndex == 0) {
                mqttOperation.operation = "switch";
            } else if (deviceModel.lightIndex == 1) {
                mqttOperation.operation = "switch_1";
            } else if (deviceModel.lightIndex == 2) {
                mqttOperation.operation = "switch_2";
            }
        } else if (deviceModel.type.equals("power_sw")) {
            mqttOperation.operation = "power_switch";
        } else if (deviceModel.type.equals("door_lock_1")) {
            mqttOperation.operation = "lock";
        } else if (deviceModel.type.equals("curtain")) {
            mqttOperation.operation = "touch";
        } else if (deviceModel.type.equals("pir")) {
            mqttOperation.operation = "work_status";
        } else if (deviceModel.type.equals("energy_sw")) {
            mqttOperation.operation = "relay";
        } else if (deviceModel.type.equals("door")) {
            mqttOperation.operation = "alert";
        }
        return mqttOperation;
    }

    public OperateResult operate(DeviceModel deviceModel, MqttOperation... operations) {
        // When disconnected, a reconnect is tried, but the command is not sent and MQTT_EXCEPTION
        // is returned. The caller has to retry.
        if (!mqttClient.isConnected()) {
            reConnect();
            return new OperateResult(OperateResult.MQTT_EXCEPTION);
        }
        // A door lock refuses 0 and returns CANT_CLOSE_DOOR_LOCK. Any other value sets the local
        // value to 1 before sending. Other types keep their local value until a device reply
        // updates it.
        if (deviceModel.type.equals("door_lock_1")) {
            // 门锁只能开 关闭操作返回无法操作
            if (operations[0].value == 0) {
                return new OperateResult(OperateResult.CANT_CLOSE_DOOR_LOCK);
            } else {
                deviceModel.value = 1;
            }
        }
        String uuid = deviceModel.gateway.uuid;
        JSONObject sendData = new JSONObject();
        JSONObject payload = new JSONObject();
        try {
            // For a curtain the message looks like
            // {"cmd":2001,"model":"ZBX5","seq":23,"uuid":gateway,"set_dat":{"mac":m,"dev_type":"curtain","touch":1,"touch_1":0},"time":seconds}.
            // Each operation adds one key to "set_dat".
            sendData.put("cmd", SET_DEV);
            sendData.put("model", "ZBX5");
            sendData.put("seq", 23);
            sendData.put("uuid", uuid);
            payload.put("mac", deviceModel.mac);
            payload.put("dev_type", deviceModel.type);
            for (MqttOperation mqttOperation : operations) {
                payload.put(mqttOperation.operation, mqttOperation.value);
            }
            sendData.put("set_dat", payload);
            sendData.put("time", System.currentTimeMillis() / 1000);
            publish(uuid, sendData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return new OperateResult(OperateResult.EXCEPTION);
        } catch (MqttException e) {
            e.printStackTrace();
            reConnect();
            return new OperateResult(OperateResult.MQTT_EXCEPTION);
        }

        // These checks run after the publish, so the command is sent even to devices or gateways
        // marked offline. An offline device is reported before an offline gateway.
        if (deviceModel.online == 0) {
            return new OperateResult(OperateResult.OFFLINE);
        } else {
            if (deviceModel.gateway.online == 0) {
                return new OperateResult(OperateResult.GATEWAY_OFFLINE);
            } else {
                return new OperateResult(OperateResult.SUCCESS);
            }
        }
    }

    /**
     * "mac" is required. "network_status" is optional, and online defaults to 1 when it is absent.
     * All exceptions are caught here and printed. A failure after dev.online is set leaves that
     * device partly updated.
     */
    private void setDevStatus(String uuid, JSONObject jsonObject, long time, boolean isAlarm) {
        try {
            String mac = jsonObject.getString("mac");
            int online = 1;
            if (jsonObject.has("network_status")) online = jsonObject.getInt("network_status");
            List<GatewayModel> gateways = WidgetFamilyManager.getWidgetFamilyManager().getWidgetCurrentFamily().gateways;


            for (GatewayModel gatewayModel : gateways) {
                if (gatewayModel.uuid.equals(uuid)) {                                        //找到mac值对应的设备,更改信息
                    // Every DeviceModel with the mac is updated, so each gang of a multi-gang
                    // switch reads its own key by lightIndex.
                    for (DeviceModel dev : gatewayModel.devices) {
                        if (dev.mac.equals(mac)) {
                            //设备在线状态
                            dev.online = online;
                            //按设备类型更新状态
                            if (dev.type.equals("light_sw_1")) {
                                dev.value = jsonObject.getInt("switch");
                            } else if (dev.type.equals("light_sw_2") || dev.type
                                    .equals("light_sw_3")) {
                                if (dev.lightIndex == 0) dev.value = jsonObject.getInt("switch");
                                else if (dev.lightIndex == 1)
                                    dev.value = jsonObject.getInt("switch_1");
                                else if (dev.lightIndex == 2)
                                    dev.value = jsonObject.getInt("switch_2");
                            } else if (dev.type.equals("power_sw")) {
                                dev.value = jsonObject.getInt("power_switch");
                            } else if (dev.type.equals("door_lock_1")) {
                                String record = jsonObject.has("record") ? jsonObject.getString("record") : "";
                            } else if (dev.type.equals("curtain")) {
                                // 窗帘状态不在此处更新
                            } else if ("energy_sw".equals(dev.type)) {
                                // energy_sw devices are cast to EnergySocketDM. The keys below are
                                // optional, each updating its own field.
                                EnergySocketDM energySocketDM = (EnergySocketDM) dev;
                                if (jsonObject.has("relay")) dev.value = jsonObject.getInt("relay");
                                if (jsonObject.has("key_enable"))
                                    energySocketDM.isEnableBtn = jsonObject.getInt("key_enable");
                                if (jsonObject.has("switch_attr"))
                                    energySocketDM.statusAfterOn = jsonObject.getInt("switch_attr");
                                // Voltage and power are read only when "current" is present, and
                                // getDouble throws if either is missing. Each reading is divided
                                // by 10 and formatted in the default locale with at most one
                                // fraction digit. For example, 12345 gives 1234.5, shown as
                                // "1,234.5" under an English locale, and 1230 gives "123".
                                if (jsonObject.has("current")) {
                                    NumberFormat n = NumberFormat.getNumberInstance();
                                    n.setMaximumFractionDigits(1);
                                    energySocketDM.current = n.format(jsonObject.getDouble("current") / 10) + "毫安";
                                    energySocketDM.voltage = n.format(jsonObject.getDouble("voltage") / 10) + "伏";
                                    energySocketDM.power = n.format(jsonObject.getDouble("power") / 10) + "瓦";
                                }
                            } else if ("pir".equals(dev.type)) {
                                // "work_status" is required for pir devices. The door sensor's
                                // "alert" is optional.
                                dev.value = jsonObject.getInt("work_status");
                            } else if ("door".equals(dev.type)) {
                                if(jsonObject.has("alert"))
                                    dev.value = jsonObject.getInt("alert");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取网关硬件信息
    public void getGWHardwareInfo(String uuid) throws JSONException, MqttException {
        JSONObject data = new JSONObject();
        data.put("cmd", GW_STATUS);
        data.put("model", "ZBX5");
        data.put("seq", 23);
        data.put("uuid", uuid);
        data.put("time", System.currentTimeMillis() / 1000);
        publish(uuid, data.toString());
    }
}
