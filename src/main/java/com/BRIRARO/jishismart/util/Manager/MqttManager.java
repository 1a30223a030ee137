/*
 * Keeps one shared MQTT connection per process for gateway, user and set-top-box traffic, plus a
 * second connection for infrared controllers. Gateway commands are JSON objects (cmd code, model,
 * seq, uuid, time) that publish sends from a new thread after adding the uid. Replies reach the
 * messageArrived callback, which drops gateways outside the current family, switches on cmd, and
 * updates the shared family, user and device models before refreshing the screen held in
 * mainActivity. init must run first so that context, options and the client exist;
 * connectSubscribe then connects and subscribes, and reConnect recovers from lost connections and
 * failed publishes. Threads share seq, CurrentUesrId, isReconnecting and the listener fields.
 */
package com.BRIRARO.jishismart.util.Manager;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.BRIRARO.jishismart.MyApp;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.DeviceAdapter;
import com.BRIRARO.jishismart.contract.IrYKContract;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.greendao.model.GatewayInfo;
import com.BRIRARO.jishismart.model.BaseSceneModel;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.EnergySocketDM;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.GatewayModel;
import com.BRIRARO.jishismart.model.Key4Model;
import com.BRIRARO.jishismart.model.LinkageModel;
import com.BRIRARO.jishismart.model.MqttOperation;
import com.BRIRARO.jishismart.model.MusicModel;
import com.BRIRARO.jishismart.model.OTTModel;
import com.BRIRARO.jishismart.model.SceneModel;
import com.BRIRARO.jishismart.model.SensorDM;
import com.BRIRARO.jishismart.model.TimerModel;
import com.BRIRARO.jishismart.model.YKCenterModel;
import com.BRIRARO.jishismart.model.YKModel;
import com.BRIRARO.jishismart.model.manager.DeviceManager;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.model.manager.YKManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.OnGatewayDeleteListener;
import com.BRIRARO.jishismart.util.OnGatewayNetChangeListener;
import com.BRIRARO.jishismart.util.OnGetDevStatusListener;
import com.BRIRARO.jishismart.util.OnMusicOperateListener;
import com.BRIRARO.jishismart.util.OperateResult;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.util.YKCenter.IDeviceControllerListener;
import com.BRIRARO.jishismart.view.Activity.AlertActivity;
import com.BRIRARO.jishismart.view.Activity.CameraActivity;
import com.BRIRARO.jishismart.view.Activity.DeviceActivity;
import com.BRIRARO.jishismart.view.Activity.FamilyInfoActivity;
import com.BRIRARO.jishismart.view.Activity.GatewayActivity;
import com.BRIRARO.jishismart.view.Activity.GatewayInfoActivity;
import com.BRIRARO.jishismart.view.Activity.IrActivity;
import com.BRIRARO.jishismart.view.Activity.RoomActivity;
import com.BRIRARO.jishismart.view.MainActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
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
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttManager {
    /**
     * The single instance, created lazily by getMqttManager. It is volatile so that double-checked
     * locking hands other threads a fully built object.
     */
    private static volatile MqttManager mqttManager;

    /**
     * Broker address read only when the main client is first created. A system property can
     * override it, and clear sets it back to DEFAULT_SERVER.
     */
    public String server = System.getProperty("jishismart.mqtt", "tcp://203.0.113.1:61613");
    private final String DEFAULT_SERVER = System.getProperty("jishismart.mqtt", "tcp://203.0.113.1:61613");
    /**
     * Broker for the infrared client that initIR opens. It has its own system property override.
     */
    public String MQTT_IR_SERVER = System.getProperty("jishismart.mqtt.ir", "tcp://203.0.113.1:1883");
    /**
     * Main client. initMqtt creates it once, and every later publish, subscribe and reconnect
     * reuses that same object.
     */
    public MqttClient mqttClient;
    /**
     * Connect settings handed to connect. initMqtt builds them only when absent, with a clean
     * session, so the broker keeps no subscriptions from one connection to the next.
     */
    private MqttConnectOptions options;
    private Context context;
    /**
     * Main screen used for toasts, dialogs and presenter refreshes. It is null until
     * init(MainActivity) and again after clearMainActivity, so most UI work checks it for null
     * first.
     */
    private MainActivity mainActivity;
    /**
     * Gateway replies arrive on this prefix plus the gateway uuid plus TOPIC_POSTFIXION; commands
     * go to the same prefix and uuid followed by /todev.
     */
    private final String TOPIC_PREFIXION = "2017/rf/";
    private final String TOPIC_POSTFIXION = "/toapp";
    /**
     * A user topic is this prefix plus a uid. The bare prefix is also subscribed as a root topic.
     */
    private final String USER_TOPIC_PREFIXION = "2017/user/";
    /**
     * Infrared controllers use this prefix plus the controller uuid, with /toapp for replies and
     * /todev for commands.
     */
    private final String IR_PREFIXION = "2017/ir/";
    /**
     * Set-top-box topics are this prefix plus the box mac, with /toapp for replies and /toott for
     * commands.
     */
    private final String TOPIC_OTT_PREFIXION = "2018/ariari/";
    /**
     * clear resets it to zero; nothing else in this class sets it.
     */
    public int serverId;
    private boolean islearn;
    private MqttClient IRmqttClient;

    /**
     * Delay in milliseconds after which operate shows a door lock that it opened as closed again
     * in the device list.
     */
    private final int REFRESH_DOOR_LOCK_TIME = 5000;//刷新门锁时间

    /**
     * Command codes. Each outbound message carries one of these in cmd, and messageArrived
     * dispatches replies on the same value.
     */
    private final int GW_STATUS = 1001;//网关状态
    private final int GW_OFFLINE = 1003;//网关掉线

    private final int DELETE_DEV = 2004;//删除设备
    private final int ADD_DEV = 2003;//添加网关内设备
    private final int ADD_DEV_SERVER = 2007;//添加设备服务器
    private final int DELETE_DEV_SERVER = 2008;//删除设备服务器
    private final int SET_DEV = 2001;//操作设备向网关
    private final int ALL_DEV = 1002;//刷新所有
    private final int ALL_DEV_SIMPLE = 1005;//刷新所有设备状态

    private final int SINGLE_DEV_CHANGED = 1012;//单个设备状态更新

    private final int GET_SCENE = 2019;//获得情景
    private final int DELETE_SCENE = 2018;//删除情景
    private final int EXECUTE_SCENE = 2017;//执行情景
    private final int ADD_SCENE = 2016;//添加情景
    private final int EDIT_SCENE = 2015;//设置情景

    private final int ADD_TIMER = 2020;//添加定时
    private final int DELETE_TIMER = 2021;//删除定时
    private final int GET_TIMER = 2022;//获取定时

    private final int GET_LINKAGE = 2025;//获取联动
    private final int DELETE_LINKAGE = 2024;//删除联动
    private final int ADD_LINKAGE = 2026;//添加联动

    private final int UPDATE = 3002;//更新网关
    private final int DELETE_GATEWAY = 3001;//删除网关
    private final int DELETE_GATEWAY_SERVER = 3003;//服务器返回删除网关结果
    private final int RESTART_GATEWAY = 3000;//重启网关

    private final int ENERGY_SOCKET = 2005;//插座上报设备状态（单个）

    private final int ADD_WHITE_LIST = 2006;//开启入网模式

    private final int SET_KEY_4_BUTTON = 4003;//设置Key4

    private final int QR_LOGIN = 8000;//确认登录

    private final int GET_MUSIC_LIST = 8001;//获取音乐列表
    private final int OPERATE_MUSIC = 8002;//操作音乐

    private final int INVITE_FAMILY = 9003;//邀请通知
    private final int REMOVE_FAMILY = 9004;//被移除
    private final int ONLINE = 9005;//上线提醒

    /**
     * Shares its value with SINGLE_DEV_CHANGED. The infrared client's callback has its own switch,
     * so the two codes never meet in one switch.
     */
    private final int IR_CMD = 1012;//红外指令回复
    private final int IR_CMD_LEARN = 1013;//红外指令回复

    private final int REFRESH_SQLITE = 9999;//更新数据库版本号

    /**
     * Notification service and builder, prepared in initMqtt only when a context exists.
     * setDevStatus reuses the builder for each alert notification.
     */
    private NotificationManager manager;
    private Notification.Builder builder;
    /**
     * Last seq read from an incoming message. It is kept across messages, so a reply without seq
     * is judged against the previous value.
     */
    private int seq = 0;
    /**
     * Current user's uid, captured in initMqtt. A reply whose seq equals it was started by this
     * user; any other seq means another member of the family acted.
     */
    private int CurrentUesrId;
    /**
     * Notification id. setDevStatus adds 2 before each alert, giving 3, 5, 7 and so on, so a new
     * alert does not replace an earlier one still on screen.
     */
    private int notiftId = 1;

    /**
     * Created on whatever thread first builds the singleton and bound to that thread's Looper, so
     * the first getMqttManager call must run on a thread that has one. reConnect and operate post
     * delayed tasks here.
     */
    private Handler handler = new Handler();
    /**
     * True while a reconnect is in progress. reConnect sets it; the delayed fallback or
     * connectSubscribe clears it once connected. Triggers that arrive meanwhile only show a wait
     * toast.
     */
    private boolean isReconnecting;
    /**
     * Listeners registered through the setters below. Each kind holds one listener at a time, and
     * a new set replaces the old one.
     */
    private OnGatewayNetChangeListener onGatewayNetChangeListener;
    private OnGatewayDeleteListener onGatewayDeleteListener;
    private OnGetDevStatusListener onGetDevStatusListener;
    private OnMusicOperateListener onMusicOperateListener;

    /**
     * Thread that a GET_SCENE reply joins before it rebuilds the scene lists; set through
     * setUpdateSceneThread.
     */
    private Thread updateSceneThread;

    /**
     * Told about infrared controller online changes, always on the UI thread.
     */
    private IDeviceControllerListener deviceControllerListener;
    private final int DOOR_ADD_USER = 0x13;

    /**
     * Double-checked locking. The unsynchronized test keeps later calls cheap, and the second test
     * inside the lock stops two threads from both creating an instance.
     */
    public static MqttManager getMqttManager() {
        if (mqttManager == null) {
            synchronized (MqttManager.class) {
                if (mqttManager == null) {
                    mqttManager = new MqttManager();

                }
            }
        }
        return mqttManager;
    }

    /**
     * Full start-up for the main screen. It keeps the screen for UI callbacks, opens the main
     * connection, and prepares the alert sounds that setDevStatus plays.
     */
    public void init(MainActivity activity){
        mainActivity = activity;
        context = activity;
        initMqtt(false);
        SoundManager.getSoundManager().init(activity);
    }
    /**
     * Opens the separate infrared connection. connectIRSubscribe subscribes only to controllers
     * listed at connect time, so the controller list should be loaded before this call.
     */
    public void initIR(){
        initIRMqtt();
    }

    /**
     * Start-up without a main screen. Messages are still handled, but every step guarded by a
     * mainActivity null check is skipped.
     */
    public void init(Context context) {
        this.context = context;
        initMqtt(false);
        SoundManager.getSoundManager().init(context);
    }

    /**
     * Reads the current uid, prepares the alert notification, creates the client and its callback
     * when there is none, and builds options when absent. It then connects on a background thread
     * through connectSubscribe. Client and options are created once, so later calls only reconnect
     * and resubscribe. refreshStatus is passed on so that a reconnect also posts the family
     * refresh event.
     */
    private void initMqtt(final boolean refreshStatus) {
        // With no user loaded, CurrentUesrId keeps its earlier value, which is 0 on first start.
        if (UserManager.getUserManager().getCurrentUser() != null)
            CurrentUesrId = UserManager.getUserManager().getCurrentUser().uid;

        if (context != null) {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            builder = new Notification.Builder(context);

            // Tapping an alert notification opens the alert screen.
            Intent intent = new Intent(context, AlertActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentIntent(pendingIntent);
        }
        try {
            // The client and its callback are built only once; reconnects reuse both.
            if (mqttClient == null) {
                // A random client id makes each app start a distinct client. In-memory persistence
                // keeps no in-flight messages across restarts.
                mqttClient = new MqttClient(server, UUID.randomUUID().toString(), new MemoryPersistence());

                mqttClient.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable throwable) {
                        Log.i("JSHouse", "connectionLost: ");
                        // A lost connection goes straight into reConnect, which checks the network
                        // and the current state before trying anything.
                        reConnect();
                    }

                    // Runs on the client's callback thread. It parses the payload as JSON, ignores
                    // replies from gateways outside the current family, then handles the command
                    // by cmd. Any exception, including a missing key, is caught at the end and
                    // logged, and the rest of that message is dropped.
                    @Override
                    public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
                        JSONObject jsonMessage;
                        try {
                            jsonMessage = new JSONObject(mqttMessage.toString());
                            Log.i("JSHouse","jsonMessage: "+jsonMessage);
                            // cmd is required. A message without it throws and reaches only the
                            // log.
                            int cmd = jsonMessage.getInt("cmd");
                            String uuid = "";
                            long time = 0;
                            FamilyModel family = FamilyManager.getFamilyManager().getCurrentFamily();
                            // Message time in seconds; setDevStatus uses it as the alert time. It
                            // stays 0 when absent.
                            if (jsonMessage.has("time")) {
                                time = jsonMessage.getLong("time");
                            }
                            // The value is stored in the field, so a reply without seq reuses the
                            // last one seen. The final copy below is what the UI-thread runnables
                            // compare with CurrentUesrId.
                            if (jsonMessage.has("seq")) {
                                MqttManager.this.seq = jsonMessage.getInt("seq");
                            }
                            final int seq = MqttManager.this.seq;
                            // Once a family is loaded, a message whose uuid names none of its
                            // gateways is dropped. Messages without a uuid, or arriving before any
                            // family is loaded, pass through.
                            if (jsonMessage.has("uuid")) {
                                uuid = jsonMessage.getString("uuid");
                                if (family != null) {
                                    boolean isMyGaetway = false;
                                    for (int i = 0; i < family.gateways.size(); i++) {
                                        GatewayModel gw = family.gateways.get(i);
                                        if (gw.uuid.equals(uuid)) {
                                            isMyGaetway = true;
                                            break;
                                        }
                                    }
                                    if (!isMyGaetway) {
                                        return;
                                    }
                                }
                            }
                            // Scratch variables shared by the cases below; GET_SCENE reuses mac
                            // while resolving scene devices.
                            JSONObject gw_para;
                            String mac;
                            int bindIp;
                            switch (cmd) {
                                // Gateway status report. It marks the gateway online or offline,
                                // stores its mac, router mac and versions, and feeds the open
                                // gateway screen through its listener. It may also warn that the
                                // gateway has no network.
                                case GW_STATUS:
                                    int online = jsonMessage.getInt("online");
                                    setGWOnline(uuid, online);
                                    gw_para = jsonMessage.getJSONObject("gw_para");
                                    // Only the first v is removed, so firmware v1.2.3 is stored as
                                    // 1.2.3.
                                    String softwareVer = gw_para.getString("fw_ver").replaceFirst("v", "");
                                    // Stays -1 when the report has no bind_ip. In that case
                                    // editGWInfo receives null and also stores -1.
                                    bindIp = -1;
                                    if (gw_para.has("bind_ip")) {
                                        bindIp = gw_para.getInt("bind_ip");
                                        editGWInfo(uuid, gw_para.getString("mac"), gw_para.getString("router_mac"), gw_para.getString("zb_ver"), softwareVer, bindIp);
                                    } else {
                                        editGWInfo(uuid, gw_para.getString("mac"), gw_para.getString("router_mac"), gw_para.getString("zb_ver"), softwareVer, null);
                                    }
                                    if (onGatewayNetChangeListener != null) {
                                        onGatewayNetChangeListener.setGatewayMac(gw_para.getString("mac"));
                                        onGatewayNetChangeListener.setGatewayRouterMac(gw_para.getString("router_mac"));
                                        onGatewayNetChangeListener.setGatewayHardwareVer(gw_para.getString("zb_ver"));
                                        onGatewayNetChangeListener.setGatewaySoftwareVer(softwareVer);
                                        onGatewayNetChangeListener.setBindIp(bindIp);
                                        onGatewayNetChangeListener.refreshGatewayDone();
                                    }
                                    int auth = gw_para.getInt("auth");
                                    // auth equal to 2 opens the no-network dialog for this
                                    // gateway, but only while the main screen exists.
                                    if (auth == 2 && mainActivity != null) {
                                        ActivityManager.getActivityManager().showGatewayNoNetDialog(uuid);
                                    }
                                    return;
                                case GW_OFFLINE:
                                    setGWOnline(uuid, 0);
                                    return;
                                // Bulk status reply to getDevInfo. Each entry updates one device
                                // with isActive false, so stored sensor states never sound an
                                // alarm. The completion event is posted afterwards.
                                case ALL_DEV_SIMPLE:
                                    JSONArray array = jsonMessage.getJSONArray("sensor_data");
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.getJSONObject(i);
                                        setDevStatus(uuid, object, time, false);
                                    }
                                    EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartGET_DEV_STATUS_COMPLETE"));
                                    break;
                                // Single-device change pushed by the gateway. isActive is true, so
                                // a triggered sensor can raise an alarm.
                                case SINGLE_DEV_CHANGED:
                                    // object is declared inside the switch and reused by the
                                    // ENERGY_SOCKET case, because all cases share one scope.
                                    JSONObject object = jsonMessage.getJSONObject("sensor_data");
                                    setDevStatus(uuid, object, time, true);
                                    break;
                                case ENERGY_SOCKET:
                                    object = jsonMessage.getJSONObject("sensor_data");
                                    setDevStatus(uuid, object, time, true);
                                    break;
                                // Only the user whose uid equals seq, the one who turned joining
                                // on, sees the toast.
                                case ADD_WHITE_LIST:
                                    if (mainActivity != null) {
                                        if (seq == CurrentUesrId)
                                            mainActivity.showLongToast(R.string.gateway_find_dev);
                                    }
                                    break;
                                // A res of -1 shows the failure toast; every other result is
                                // silent.
                                case SET_DEV:
                                    int res = jsonMessage.getInt("res");
                                    if (res == -1) {
                                        if (mainActivity != null) {
                                            mainActivity.showToast("操作失败，设备可能已经离线");
                                        }
                                    }
                                    break;
                                // Gateway's removal reply. On success it clears the device's
                                // stored room for indexes 0 to 2 and rewrites the gateway's cached
                                // equipment string in the local database without that device.
                                case DELETE_DEV:
                                    if (mainActivity != null) {
                                        mainActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    String resultRemove = jsonMessage.getString("remove_res");
                                                    if ("success".equals(resultRemove)) {
                                                        String uuid = jsonMessage.getString("uuid");
                                                        String mac = jsonMessage.getString("mac");
                                                        SPManager.getSPManager().setDeviceRoomId(mainActivity, mac, 0, -1);
                                                        SPManager.getSPManager().setDeviceRoomId(mainActivity, mac, 1, -1);
                                                        SPManager.getSPManager().setDeviceRoomId(mainActivity, mac, 2, -1);
                                                        String message = seq == CurrentUesrId ? "网关删除设备成功" : "家人网关删除设备成功";
                                                        mainActivity.showToast(message);
                                                        GatewayInfo gatewayInfo = DaoHelper.getHelper().queryGatewayfromUuid(mainActivity, uuid);
                                                        if (gatewayInfo != null) {
                                                            String equipment = "";
                                                            // equipment holds records joined by &&, and each
                                                            // record containing the mac is dropped. Example:
                                                            // with a1_x&&b2_y&& and mac b2, split gives a1_x and
                                                            // b2_y, so a1_x&& is saved.
                                                            String[] ss = gatewayInfo.getEquipment().split("&&");
                                                            for (String s : ss) {
                                                                if (!s.contains(mac)) {
                                                                    equipment += s + "&&";
                                                                }
                                                            }
                                                            gatewayInfo.setEquipment(equipment);
                                                            DaoHelper.getHelper().save(mainActivity, gatewayInfo, 2);
                                                        }
                                                    } else {
                                                        String message2 = seq == CurrentUesrId ? "网关删除设备失败" : "家人网关删除设备失败";
                                                        Toast.makeText(mainActivity, message2, Toast.LENGTH_SHORT).show();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    break;
                                // res 0 shows the updating toast. The other two branches follow
                                // their inline notes and show their toasts only while the main
                                // screen exists.
                                case UPDATE:
                                    if (mainActivity != null) {
                                        res = jsonMessage.getInt("res");
                                        if (res == 0) {
                                            mainActivity.showLongToast(R.string.gateway_updating);
                                        } else if (res == -1) {//网关正在升级
                                            mainActivity.showLongToast(R.string.gateway_already_updating);
                                        } else {//网关升级失败
                                            mainActivity.showToast(R.string.fail);
                                        }
                                    }
                                    break;
                                // Server confirmation of a gateway deletion. On res 0 it sets the
                                // clear flag in preferences, reloads the gateway device list and
                                // tells the delete listener. Any other res reports failure to the
                                // listener.
                                case DELETE_GATEWAY_SERVER:
                                    if (mainActivity != null) {
                                        if (jsonMessage.getInt("res") == 0) {
                                            // The flag is written before the device list reloads.
                                            SPManager.getSPManager().setGWIsClearSqlite(mainActivity, true);
                                            mainActivity.getPresenter().initGatewayDevices();
                                            if (onGatewayDeleteListener != null) {
                                                onGatewayDeleteListener.onGatewayDeleteSucceed(uuid);
                                            }
                                        } else {
                                            if (onGatewayDeleteListener != null) {
                                                onGatewayDeleteListener.onGatewayDeleteFail(uuid);
                                            }
                                        }
                                    }
                                    break;
                                // Gateway's answer to addDev. Both success and repeat count as
                                // added. For the user who asked, any other result opens a dialog;
                                // over and fail also show a toast.
                                case ADD_DEV:
                                    if (mainActivity != null) {
                                        String result = jsonMessage.getString("sensor_add_res");
                                        mainActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if ("success".equals(result) || "repeat".equals(result)) {
                                                    if (seq == CurrentUesrId) {
                                                        mainActivity.showToast("网关添加设备成功");
                                                    }
                                                } else {
                                                    if (seq == CurrentUesrId) {
                                                        MAlertDialog.Builder builder = new MAlertDialog.Builder(ActivityManager.getActivityManager().getCurrentActivity())
                                                                .setTitle("添加设备失败")
                                                                .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                })
                                                                .setNegativeButton(R.string.btn_cancel, null);
                                                        // Only timeout and over put a message into the
                                                        // dialog; fail shows it with the title alone.
                                                        if ("timeout".equals(result)) {
                                                            builder.setMessage("网关添加设备超时");
                                                        } else if ("over".equals(result)) {
                                                            builder.setMessage("网关添加设备超时");
                                                            mainActivity.showToast("网关添加设备失败，请勿重复添加");
                                                        } else if ("fail".equals(result)) {
                                                            mainActivity.showToast("网关添加设备失败");
                                                        }
                                                        builder.create().show();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    break;
                                // Server confirmation that a device was stored. It normalises
                                // multi-switch names, then on the UI thread shows a dialog. On
                                // success it also reloads rooms and appends the device to the
                                // cached equipment string.
                                case ADD_DEV_SERVER:
                                    if (mainActivity != null) {
                                        final int resAddServer = jsonMessage.getInt("res");
                                        JSONObject sensor_info = jsonMessage.getJSONObject("sensor_info");
                                        String devName = sensor_info.getString("name");
                                        final String uuidAddDev = uuid;
                                        final String devMac = sensor_info.getString("mac");
                                        final String devType = sensor_info.getString("dev_type");
                                        //多路开关的名称以逗号分隔，缺少的补为“未命名”
                                        if (devType.equals("light_sw_2") && !devName.contains(",")) {
                                            devName = devName + ",未命名";
                                        }
                                        // Three-channel examples: A becomes A followed by two
                                        // placeholders. A, splits into one part and ends with a
                                        // comma, so it also gets two placeholders. A,B has two
                                        // parts and gets one placeholder, ending with three names.
                                        if (devType.equals("light_sw_3")) {
                                            if (devName.contains(",")) {
                                                if (devName.split(",").length == 1 && devName.endsWith(",")) {
                                                    devName = devName + "未命名,未命名";
                                                }
                                                if (devName.split(",").length == 1 && devName.startsWith(",")) {
                                                    devName = "未命名" + devName + ",未命名";
                                                }
                                                if (devName.split(",").length == 2) {
                                                    devName = devName + ",未命名";
                                                }
                                            } else {
                                                devName = devName + ",未命名,未命名";
                                            }
                                        }
                                        // Copied into a final variable so the UI-thread runnable
                                        // can read it.
                                        final String fullName = devName;
                                        mainActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MAlertDialog.Builder builder = new MAlertDialog.Builder(ActivityManager.getActivityManager().getCurrentActivity())
                                                        .setTitle("添加设备完成")
                                                        .setNegativeButton(R.string.btn_cancel, null);
                                                // res 0 reloads the rooms and offers a button that
                                                // opens the device screen.
                                                if (resAddServer == 0) {
                                                    mainActivity.getPresenter().initRooms();
                                                    builder.setMessage(seq == CurrentUesrId ? "设备添加成功啦，现在去看看吧？" : "家人设备添加成功啦，现在去看看吧？")
                                                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                    mainActivity.startActivity(new Intent(mainActivity, DeviceActivity.class));
                                                                }
                                                            });
                                                    GatewayInfo gatewayInfo = DaoHelper.getHelper().queryGatewayfromUuid(mainActivity, uuidAddDev);
                                                    if (gatewayInfo != null) {
                                                        String equipment = "";
                                                        // Appended only when the mac is not already cached.
                                                        // The record reads
                                                        // name_jshouse_type_jshouse_mac_jshouse_false
                                                        // followed by &&, which is the layout the DELETE_DEV
                                                        // case splits on.
                                                        if (!gatewayInfo.getEquipment().contains(devMac)) {
                                                            equipment = fullName + "_jshouse_" + devType + "_jshouse_" + devMac + "_jshouse_false&&";
                                                        }
                                                        gatewayInfo.setEquipment(gatewayInfo.getEquipment() + equipment);
                                                        DaoHelper.getHelper().save(mainActivity, gatewayInfo, 2);
                                                    }
                                                } else {
                                                    builder.setMessage(seq == CurrentUesrId ? "设备添加失败" : "家人设备添加失败")
                                                            .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                                }
                                                builder.create().show();
                                            }
                                        });
                                    }
                                    break;
                                // Server confirmation of a device removal. On res 0 it reloads the
                                // gateway devices and offers to open the device screen; otherwise
                                // it warns that the removal may be incomplete.
                                case DELETE_DEV_SERVER:
                                    if (mainActivity != null) {
                                        final int resDeleteServer = jsonMessage.getInt("res");
                                        mainActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MAlertDialog.Builder builder = new MAlertDialog.Builder(ActivityManager.getActivityManager().getCurrentActivity())
                                                        .setTitle("删除设备完成")
                                                        .setNegativeButton(R.string.btn_cancel, null);
                                                if (resDeleteServer == 0) {
                                                    mainActivity.getPresenter().initGatewayDevices();
                                                    builder.setMessage(seq == CurrentUesrId ? "设备删除成功啦，现在去看看吧？" : "家人设备删除成功啦，现在去看看吧？")
                                                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                    mainActivity.startActivity(new Intent(mainActivity, DeviceActivity.class));
                                                                }
                                                            });
                                                } else {
                                                    builder.setMessage(seq == CurrentUesrId ? "设备可能没有正确删除" : "家人设备可能没有正确删除")
                                                            .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                                }
                                                builder.create().show();
                                            }
                                        });
                                    }
                                    break;
                                // Only the user who ran the scene sees the outcome.
                                case EXECUTE_SCENE:
                                    if (mainActivity != null) {
                                        if (seq == CurrentUesrId) {
                                            res = jsonMessage.getInt("res");
                                            mainActivity.showToast(res == 0 ? "情景执行成功" : "情景执行失败，该情景不存在");
                                        }
                                    }
                                    break;
                                // On the UI thread, finds the base scene with this gateway uuid
                                // and scene id, removes it, and removes its group if that leaves
                                // the group empty, then refreshes the views. Returning right after
                                // the removal ends both for-each loops before they step over a
                                // list that was just changed.
                                case DELETE_SCENE:
                                    if (mainActivity != null) {
                                        mainActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    int removeScene = jsonMessage.getInt("remove_res");
                                                    if (removeScene == 0) {
                                                        int id = jsonMessage.getInt("scene_id");
                                                        String sceneuuid = jsonMessage.getString("uuid");
                                                        // Only the first matching base scene is removed,
                                                        // because of the return below.
                                                        for (SceneModel sceneModel : FamilyManager.getFamilyManager().getCurrentFamily().scenes) {
                                                            for (BaseSceneModel baseScene : sceneModel.listBase) {
                                                                if (baseScene.uuid.equals(sceneuuid)) {
                                                                    if (baseScene.id == id) {
                                                                        sceneModel.listBase.remove(baseScene);
                                                                        if (sceneModel.listBase.isEmpty())
                                                                            FamilyManager.getFamilyManager().getCurrentFamily().scenes.remove(sceneModel);
                                                                        mainActivity.getPresenter().notifyScene();
                                                                        mainActivity.getPresenter().notifySceneEmpty();
                                                                        mainActivity.showToast(seq == CurrentUesrId ? "情景删除成功" : "家人删除了一个情景");
                                                                        return;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        if (seq == CurrentUesrId)
                                                            mainActivity.showToast("情景删除失败");
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    break;
                                // res 0 is shown to everyone, -2 means a duplicate name, and
                                // anything else is a failure. Failures are shown only to the user
                                // who asked.
                                case EDIT_SCENE:
                                    if (mainActivity != null) {
                                        res = jsonMessage.getInt("res");
                                        if (res == 0) {
                                            mainActivity.showToast(seq == CurrentUesrId ? "情景修改成功" : "家人修改了一个情景");
                                        } else if (res == -2) {
                                            if (seq == CurrentUesrId)
                                                mainActivity.showToast("情景修改失败，名称重复");
                                        } else {
                                            if (seq == CurrentUesrId)
                                                mainActivity.showToast("情景修改失败");
                                        }
                                    }
                                    break;
                                // Uses the same result codes as EDIT_SCENE.
                                case ADD_SCENE:
                                    if (mainActivity != null) {
                                        res = jsonMessage.getInt("res");
                                        if (res == 0) {
                                            mainActivity.showToast(seq == CurrentUesrId ? "情景添加成功" : "家人添加了一个情景");
                                        } else if (res == -2) {
                                            if (seq == CurrentUesrId)
                                                mainActivity.showToast("情景添加失败，名称重复");
                                        } else {
                                            if (seq == CurrentUesrId)
                                                mainActivity.showToast("情景添加失败");
                                        }
                                    }
                                    break;
                                // Full scene list of one gateway. It first drops this gateway's
                                // old base scenes from the current family, then merges the new
                                // ones into name-grouped SceneModel entries and attaches each
                                // scene's device actions.
                                case GET_SCENE:
                                    JSONArray scenes;
                                    // Waits for a thread registered through setUpdateSceneThread
                                    // so its changes to the scene lists finish before they are
                                    // rebuilt. The join holds up the callback thread meanwhile; an
                                    // interrupt lands in the outer catch.
                                    if (updateSceneThread != null) {
                                        updateSceneThread.join();
                                    }
                                    scenes = jsonMessage.getJSONArray("scene_dat");
                                    Log.i("GET_SCENE", "familyName: " + (family != null ? family.name : null));
                                    Log.i("GET_SCENE", "familySceneSize: " + (family != null ? family.scenes.size() : 0));
                                    Log.i("GET_SCENE", "scenes: " + scenes);
                                    if (family != null) {
                                        // The index loops step back with j-- and i-- after a
                                        // removal, so the element that slides into the freed slot
                                        // is not skipped. A group left with no base scenes is
                                        // removed too.
                                        for (int i = 0; i < family.scenes.size(); i++) {
                                            SceneModel sceneModel = family.scenes.get(i);
                                            for (int j = 0; j < sceneModel.listBase.size(); j++) {
                                                BaseSceneModel baseSceneModel = sceneModel.listBase.get(j);
                                                if (baseSceneModel.uuid.equals(uuid)) {
                                                    sceneModel.listBase.remove(baseSceneModel);
                                                    j--;
                                                }
                                            }
                                            if (sceneModel.listBase.size() == 0) {
                                                family.scenes.remove(sceneModel);
                                                i--;
                                            }
                                        }
                                    }
                                    for (int i = 0; i < scenes.length(); i++) {
                                        JSONObject sceneJSON = scenes.getJSONObject(i);
                                        String sceneName = sceneJSON.getString("scene_name");
                                        int scenePic=0;
                                        // A name ending in _N carries picture index N-1, never
                                        // below 0. Home_3 gives name Home and pic 2; Home_0 gives
                                        // pic 0. A suffix that is not a number throws, and the
                                        // outer catch drops the rest of this reply.
                                        if(sceneName.contains("_")){
                                            scenePic=Integer.valueOf(sceneName.substring(sceneName.lastIndexOf("_")+1))-1;
                                            if(scenePic<0)
                                                scenePic=0;
                                            sceneName=sceneName.substring(0,sceneName.lastIndexOf("_"));
                                        }
                                        // One BaseSceneModel per scene on a gateway. A SceneModel
                                        // groups base scenes from several gateways that share the
                                        // same name.
                                        BaseSceneModel sceneModel = new BaseSceneModel(sceneJSON.getInt("scene_id"), uuid, sceneName,scenePic);
                                        FamilyModel currentFamily = FamilyManager.getFamilyManager().getCurrentFamily();
                                        boolean exist = false;
                                        if (currentFamily != null) {
                                            // Every group with this name is updated. The base
                                            // scene from this gateway is replaced, or the new one
                                            // is added if the group has none from it. Name and
                                            // picture take the latest values.
                                            for (int j = 0; j < currentFamily.scenes.size(); j++) {
                                                SceneModel mySceneModel = currentFamily.scenes.get(j);
                                                if (mySceneModel.name.equals(sceneName)) {
                                                    exist = true;
                                                    boolean isExist = false;
                                                    for(int k=0;k<mySceneModel.listBase.size();k++){
                                                        BaseSceneModel baseModel=mySceneModel.listBase.get(k);
                                                        String currentuuids =baseModel.uuid;
                                                        if (uuid.equals(currentuuids)){
                                                            isExist=true;
                                                            mySceneModel.name=sceneName;
                                                            mySceneModel.pic = scenePic;
                                                            mySceneModel.listBase.set(k,sceneModel);
                                                        }
                                                    }
                                                    if(!isExist){
                                                        mySceneModel.pic = scenePic;
                                                        mySceneModel.name=sceneName;
                                                        mySceneModel.listBase.add(sceneModel);
                                                    }
                                                }
                                            }
                                            // No group has this name yet, so a new group starts
                                            // with this base scene.
                                            if (!exist) {
                                                SceneModel scemodel = new SceneModel();
                                                scemodel.listBase.add(sceneModel);
                                                scemodel.pic = scenePic;
                                                scemodel.name = sceneName;
                                                currentFamily.scenes.add(scemodel);
                                            }
                                            // Resolves each dev_dat entry to devices of this
                                            // gateway by mac and builds operate maps shaped like
                                            // the ones addScene reads. Channels of two- and
                                            // three-channel switches share a mac, so each
                                            // DeviceModel takes only the key matching its
                                            // lightIndex. A channel whose key is absent gives an
                                            // empty map, which is skipped.
                                            JSONArray sceneDevices = sceneJSON.getJSONArray("dev_dat");
                                            for (int j = 0; j < sceneDevices.length(); j++) {
                                                JSONObject deviceJSON = sceneDevices.getJSONObject(j);
                                                // mac is the shared variable declared before the
                                                // switch.
                                                mac = deviceJSON.getString("mac");
                                                for (GatewayModel gatewayModel : FamilyManager.getFamilyManager().getCurrentFamily().gateways) {
                                                    if (gatewayModel.uuid.equals(uuid)) {
                                                        for (DeviceModel deviceModel : gatewayModel.devices) {
                                                            if (deviceModel.mac.equals(mac)) {
                                                                HashMap<String, Object> hashMap = new HashMap<>();
                                                                String type = deviceModel.type;
                                                                if (type.equals("light_sw_2") || type.equals("light_sw_3")) {
                                                                    if (deviceJSON.has("switch")) {
                                                                        if (deviceModel.lightIndex == 0) {
                                                                            hashMap.put("device", deviceModel);
                                                                            hashMap.put("operate", deviceJSON.getInt("switch"));
                                                                        }
                                                                    }
                                                                    if (deviceJSON.has("switch_1")) {
                                                                        if (deviceModel.lightIndex == 1) {
                                                                            hashMap.put("device", deviceModel);
                                                                            hashMap.put("operate", deviceJSON.getInt("switch_1"));
                                                                        }
                                                                    }
                                                                    if (deviceJSON.has("switch_2")) {
                                                                        if (deviceModel.lightIndex == 2) {
                                                                            hashMap.put("device", deviceModel);
                                                                            hashMap.put("operate", deviceJSON.getInt("switch_2"));
                                                                        }
                                                                    }
                                                                } else if (type.equals("light_sw_1")) {
                                                                    hashMap.put("device", deviceModel);
                                                                    hashMap.put("operate", deviceJSON.getInt("switch"));
                                                                } else if (type.equals("power_sw")) {
                                                                    hashMap.put("device", deviceModel);
                                                                    hashMap.put("operate", deviceJSON.getInt("power_switch"));
                                                                } else if (type.equals("door_lock_1")) {
                                                                    hashMap.put("device", deviceModel);
                                                                    hashMap.put("operate", deviceJSON.getInt("door_value"));
                                                                } else if (type.equals("curtain")) {
                                                                    hashMap.put("device", deviceModel);
                                                                    hashMap.put("operate", deviceJSON.getInt("touch"));
                                                                    hashMap.put("operate2", deviceJSON.getInt("touch_1"));
                                                                }else if (deviceModel.type.equals("energy_sw")) {
                                                                    hashMap.put("device", deviceModel);
                                                                    hashMap.put("operate", deviceJSON.getInt("relay"));
                                                                }
                                                                if (!hashMap.isEmpty()){
                                                                    sceneModel.devices.add(hashMap);
                                                                }

                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Scene views are refreshed once per reply, on the UI thread.
                                    if (mainActivity != null) {
                                        mainActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mainActivity.getPresenter().notifyScene();
                                                mainActivity.getPresenter().notifySceneEmpty();
                                            }
                                        });
                                    }
                                    break;
                                case ADD_TIMER:
                                    if (mainActivity != null) {
                                        res = jsonMessage.getInt("res");
                                        if (res == 0) {
                                            mainActivity.showToast(seq == CurrentUesrId ? "定时添加成功" : "家人添加了一个定时");
                                        } else {
                                            if (seq == CurrentUesrId)
                                                mainActivity.showToast("定时添加失败");
                                        }
                                    }
                                    break;
                                // Removes the timer with this id on this gateway from the current
                                // family. The break ends the for-each right after the removal, so
                                // it never steps over the changed list.
                                case DELETE_TIMER:
                                    res = jsonMessage.getInt("remove_res");
                                    if (res == 0) {
                                        int timer_id = jsonMessage.getInt("timer_id");
                                        for (TimerModel timerModel : FamilyManager.getFamilyManager().getCurrentFamily().timers) {
                                            if (timerModel.id == timer_id && uuid.equals(timerModel.uuid)) {
                                                FamilyManager.getFamilyManager().getCurrentFamily().timers.remove(timerModel);
                                                if (mainActivity != null) {
                                                    EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartGET_TIMER_COMPLETE"));
                                                }
                                                break;
                                            }
                                        }
                                        mainActivity.showToast(seq == CurrentUesrId ? "定时删除成功" : "家人删除了一个定时");
                                    } else {
                                        if (seq == CurrentUesrId)
                                            mainActivity.showToast("定时删除失败");
                                    }
                                    break;
                                // Merges each reported timer into the current family's list. A
                                // scene timer replaces entries with the same scene name, time and
                                // repeat days. A device timer replaces entries with the same id
                                // and gateway uuid. Anything unmatched is appended.
                                case GET_TIMER:
                                    JSONArray timers = jsonMessage.getJSONArray("timer_dat");
                                    for (int j = 0; j < timers.length(); j++) {
                                        JSONObject timer = timers.getJSONObject(j);
                                        TimerModel timerModel = null;
                                        // A timer with scene_id targets a scene. One without it
                                        // targets a device, which getTimer resolves.
                                        if (timer.has("scene_id"))
                                            timerModel = new TimerModel(timer.getInt("timer_id"), timer.getString("execute_time"), timer.getString("repeat_day"), timer.getInt("scene_id"), uuid);
                                        else
                                            timerModel = getTimer(timer, uuid);
                                        boolean exist = false;
                                        boolean isExist = false;
                                        family = FamilyManager.getFamilyManager().getCurrentFamily();
                                        if (family != null) {
                                            if (timer.has("scene_id")) {
                                                for (int i = 0; i < family.timers.size(); i++) {
                                                    TimerModel model = family.timers.get(i);
                                                    // An entry without a scene model, on either side,
                                                    // cannot match here.
                                                    if (model.sceneModel != null && timerModel.sceneModel != null) {
                                                        if (model.sceneModel.name.equals(timerModel.sceneModel.name) && model.executeTime.equals(timerModel.executeTime) && model.repeat.equals(timerModel.repeat)) {
                                                            exist = true;
                                                            family.timers.set(i, timerModel);
                                                        }
                                                    }
                                                }
                                            } else {
                                                for (int i = 0; i < family.timers.size(); i++) {
                                                    TimerModel model = family.timers.get(i);
                                                    if (timerModel.sceneModel == null) {
                                                        if (timerModel.id == model.id && timerModel.uuid.equals(model.uuid)) {
                                                            isExist = true;
                                                            family.timers.set(i, timerModel);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (!exist && !isExist)
                                            family.timers.add(timerModel);
                                    }
                                    if (mainActivity != null) {
                                        EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartGET_TIMER_COMPLETE"));
                                    }
                                    break;
                                // Same result codes as the scene replies: 0 success, -2 duplicate
                                // name, anything else failure.
                                case ADD_LINKAGE:
                                    if (mainActivity != null) {
                                        res = jsonMessage.getInt("res");
                                        if (res == 0) {
                                            mainActivity.showToast(seq == CurrentUesrId ? "联动添加成功" : "家人添加了一个联动");
                                        } else if (res == -2) {
                                            if (seq == CurrentUesrId)
                                                mainActivity.showToast("联动添加失败，名称重复");
                                        } else {
                                            if (seq == CurrentUesrId)
                                                mainActivity.showToast("联动添加失败");
                                        }
                                    }
                                    break;
                                // Matches are collected first and then removed together with
                                // removeAll, so the list is not changed while the for-each walks
                                // it.
                                case DELETE_LINKAGE:
                                    res = jsonMessage.getInt("remove_res");
                                    if (res == 0) {
                                        List<LinkageModel> deletList = new ArrayList<>();
                                        int linkageId = jsonMessage.getInt("linkage_id");
                                        for (LinkageModel lm : FamilyManager.getFamilyManager().getCurrentFamily().Linkages) {
                                            if (lm.uuid.equals(uuid) && lm.linkage_id == linkageId) deletList.add(lm);
                                        }
                                        FamilyManager.getFamilyManager().getCurrentFamily().Linkages.removeAll(deletList);
                                        if (mainActivity != null) {
                                            EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartGET_LINKAGE_COMPLETE"));
                                        }
                                        mainActivity.showToast(seq == CurrentUesrId ? "联动删除成功" : "家人删除了一个联动");
                                    } else {
                                        if (seq == CurrentUesrId)
                                            mainActivity.showToast("联动删除失败");
                                    }
                                    break;
                                // Builds one LinkageModel per entry. It is scene-driven when
                                // scene_id is present, otherwise device-driven through getLinkage,
                                // whose parse errors are logged and the entry skipped. An existing
                                // entry with the same linkage id and gateway uuid is replaced;
                                // otherwise the new one is appended.
                                case GET_LINKAGE:
                                    JSONArray links = jsonMessage.getJSONArray("linkage_set");
                                    Log.d("linkage", "messageArrivedToapp: " + jsonMessage.toString());
                                    for (int j = 0; j < links.length(); j++) {
                                        JSONObject link = links.getJSONObject(j);
                                        LinkageModel linkageModel = null;
                                        if (link.has("scene_id")) {
                                            // Scene linkages keep only the mac of the first
                                            // condition device.
                                            linkageModel = new LinkageModel(link.getInt("linkage_id"), link.getString("linkage_name"), link.getString("start_time"), link.getString("end_time"), link.getString("linkage_day"), link.getJSONArray("scene_id"), uuid, link.getJSONArray("condition_dev").getJSONObject(0).getString("mac"));
                                        } else {
                                            try {
                                                linkageModel = getLinkage(link, uuid);
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }

                                        }
                                        // Skips entries getLinkage could not build, including the
                                        // null it returns when no family is loaded.
                                        if (linkageModel == null) continue;
                                        boolean exist = false;
                                        family = FamilyManager.getFamilyManager().getCurrentFamily();
                                        if (family != null) {
                                                    for (int i = 0; i < family.Linkages.size(); i++) {
                                                        LinkageModel model =family.Linkages.get(i);
                                                        if (model.linkage_id == linkageModel.linkage_id && model.uuid.equals(linkageModel.uuid)) {
                                                            exist = true;
                                                            FamilyManager.getFamilyManager().getCurrentFamily().Linkages.set(i, linkageModel);
                                                        }
                                                    }
                                                if (!exist) {
                                                    family.Linkages.add(linkageModel);
                                                }

                                            // The refresh event is posted once per merged entry.
                                            if (mainActivity != null) {
                                                EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartGET_LINKAGE_COMPLETE"));
                                            }
                                        }
                                    }

                                    break;
                                // Login report for a uid. If it names this user but the ip stored
                                // for the user, or this phone's device id, differs, the session is
                                // logged out and the main screen shows the other ip.
                                // connectSubscribe sends this message for this phone too; its own
                                // copy carries the same ip and device id, so it logs nothing out.
                                case ONLINE:
                                    if (UserManager.getUserManager().getCurrentUser() != null) {
                                        String ip = jsonMessage.getString("ip");
                                        String imei = jsonMessage.getString("imei");
                                        int uid = jsonMessage.getInt("uid");
                                        String myImei = ((TelephonyManager) MyApp.app.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                                        if (uid == UserManager.getUserManager().getCurrentUser().uid
                                                && (!ip.equals(UserManager.getUserManager().getCurrentUser().ip)
                                                || !imei.equals(myImei))) {
                                            UserManager.getUserManager().logout();
                                            if (mainActivity != null) {
                                                mainActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mainActivity.showOffline(ip);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                    break;
                                // Shows an invitation dialog. Accepting sends status 1 and
                                // declining sends -1 through SetInviteTask; the unread message
                                // count is refreshed either way.
                                case INVITE_FAMILY:
                                    String username = jsonMessage.getString("parent_phone");
                                    String name = jsonMessage.getString("parent_name");
                                    String familyName = jsonMessage.getString("family_name");
                                    final int id = jsonMessage.getInt("id");
                                    if (mainActivity != null) {
                                        mainActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MAlertDialog.Builder builder = new MAlertDialog.Builder(ActivityManager.getActivityManager().getCurrentActivity())
                                                        .setTitle("收到一份邀请")
                                                        .setMessage(name + "(" + username + ")邀请您加入家庭(" + familyName + ")")
                                                        .setPositiveButton(R.string.btn_apply, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                                new SetInviteTask(id, 1).execute();
                                                            }
                                                        })
                                                        .setNegativeButton(R.string.btn_deny, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                new SetInviteTask(id, -1).execute();
                                                            }
                                                        });
                                                builder.create().show();
                                                mainActivity.getPresenter().getUnreadMessageCount(false);
                                            }
                                        });
                                    }
                                    break;
                                // Closes the management screens if the removed family is the
                                // current one, then explains the removal in a dialog and reloads
                                // the family list.
                                case REMOVE_FAMILY:
                                    if (mainActivity != null) {
                                        int familyId = jsonMessage.getInt("family_id");
                                        finishManageActivity(familyId);
                                        final String removedFamilyName = jsonMessage.getString("family_name");
                                        mainActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MAlertDialog.Builder builder = new MAlertDialog.Builder(ActivityManager.getActivityManager().getCurrentActivity())
                                                        .setTitle("您已被移出家庭")
                                                        .setMessage("您被移出了[" + removedFamilyName + "]")
                                                        .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        });
                                                builder.create().show();
                                                mainActivity.getPresenter().getFamily();
                                                mainActivity.getPresenter().getUnreadMessageCount(false);
                                            }
                                        });
                                    }
                                    break;
                                // Music list for one set-top box. The reply's mac picks the box
                                // among the user's boxes; the first match takes the list and the
                                // loop stops.
                                case GET_MUSIC_LIST:
                                    String ottMac = jsonMessage.getString("mac");
                                    for (OTTModel ottModel : UserManager.getUserManager().getCurrentUser().ott) {
                                        if (ottModel.mac.equals(ottMac)) {
                                            // a new list, so the music screen's list is not changed off the UI thread
                                            List<MusicModel> music = new ArrayList<>();
                                            JSONArray musicArray = jsonMessage.getJSONArray("all_music");
                                            for (int i2 = 0; i2 < musicArray.length(); i2++) {
                                                JSONObject musicJSON = musicArray.getJSONObject(i2);
                                                MusicModel musicModel = new MusicModel(musicJSON.getInt("music_id"), musicJSON.getString("music_title"), musicJSON.getString("music_artist"));
                                                music.add(musicModel);
                                            }
                                            ottModel.music = music;
                                            if (onMusicOperateListener != null) {
                                                onMusicOperateListener.onGetMusicComplete();
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                // Playback change for a box. play, previous, next and continue
                                // report state 1 to the listener, pause reports 2 and stop reports
                                // 3, each with the reported music id.
                                case OPERATE_MUSIC:
                                    if (onMusicOperateListener != null) {
                                        ottMac = jsonMessage.getString("mac");
                                        for (OTTModel ottModel : UserManager.getUserManager().getCurrentUser().ott) {
                                            if (ottMac.equals(ottModel.mac)) {
                                                int musicId = jsonMessage.getInt("music_id");
                                                String operate = jsonMessage.getString("operate");
                                                if (operate.equals("play") | operate.equals("previous") | operate.equals("next") | operate.equals("continue")) {
                                                    onMusicOperateListener.onMusicOperate(musicId, 1);
                                                } else if (operate.equals("pause")) {
                                                    onMusicOperateListener.onMusicOperate(musicId, 2);
                                                } else if (operate.equals("stop")) {
                                                    onMusicOperateListener.onMusicOperate(musicId, 3);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                // Here a res of 1 means the restart began, unlike most replies,
                                // where 0 is success.
                                case RESTART_GATEWAY:
                                    res = jsonMessage.getInt("res");
                                    if (mainActivity != null) {
                                        if (res == 1) {
                                            mainActivity.showToast(R.string.gateway_restarting);
                                        } else {
                                            mainActivity.showToast(R.string.gateway_restart_fail);
                                        }
                                    }
                                    break;

                                // On failure the gateway's own info text is shown.
                                case SET_KEY_4_BUTTON:
                                    res = jsonMessage.getInt("res");
                                    if (mainActivity != null) {
                                        if (res == 0)
                                            mainActivity.showToast("随意贴配置成功");
                                        else
                                            mainActivity.showToast(jsonMessage.getString("info"));
                                    }
                                    break;
                                // Data version change for a family. It stores the room, gateway,
                                // remote and camera versions on that family. For the user's own
                                // family the changed type is written to preferences; for a shared
                                // family, type 4 only asks camera views to refresh. The values
                                // arrive as strings, so a non-number ends handling in the outer
                                // catch.
                                case REFRESH_SQLITE:
                                    if (mainActivity != null) {
                                        String familyid = jsonMessage.getString("family_id");
                                        String type = jsonMessage.getString("type");
                                        // An empty family_id is ignored.
                                        if (!"".equals(familyid) && familyid != null) {
                                            FamilyModel familyModel = FamilyManager.getFamilyManager().getFamily(Integer.parseInt(familyid));
                                            if (familyModel != null) {
                                                familyModel.setVer(Integer.parseInt(jsonMessage.getString("room_version")),
                                                        Integer.parseInt(jsonMessage.getString("gateway_version")),
                                                        Integer.parseInt(jsonMessage.getString("remote_version")),
                                                        Integer.parseInt(jsonMessage.getString("camera_version")));

                                                // isMyFamily decides whether the version is saved or
                                                // only a camera refresh is posted.
                                                if (familyModel.isMyFamily) {
                                                    SPManager.getSPManager().updateVer(mainActivity, Integer.parseInt(familyid), Integer.parseInt(type));
                                                } else {
                                                    if ("4".equals(type)) {
                                                        EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_CAMERA"));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("messageArrived", "message: " + mqttMessage.toString());
                        }
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

                    }
                });
            }
            // Built once, with a clean session, a 5 s connect timeout and a 20 s keep-alive.
            if (options == null) {
                options = new MqttConnectOptions();
                options.setCleanSession(true);
                options.setUserName("admin");
                options.setPassword("password".toCharArray());
                options.setConnectionTimeout(5);
                options.setKeepAliveInterval(20);

            }
            // Connecting and subscribing happen on a new thread, so initMqtt returns before the
            // client is connected.
            connectSubscribe(refreshStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the family the user was removed from is the current one, finishes every open screen
     * that shows its management data. Screens are matched by simple class name.
     */
    private void finishManageActivity(int familyId) {
        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        if (familyModel != null && familyId == familyModel.id) {
            for (Activity activity : ActivityManager.getActivityManager().getActivityList()) {
                String className = activity.getClass().getSimpleName();
                if (className.equals(FamilyInfoActivity.class.getSimpleName())
                        || className.equals(DeviceActivity.class.getSimpleName())
                        || className.equals(RoomActivity.class.getSimpleName())
                        || className.equals(GatewayActivity.class.getSimpleName())
                        || className.equals(GatewayInfoActivity.class.getSimpleName())
                        || className.equals(CameraActivity.class.getSimpleName())
                        || className.equals(IrActivity.class.getSimpleName())
                        || className.equals(IrYKContract.class.getSimpleName())) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * The caller starts the thread. GET_SCENE only joins it, and joining a thread that never
     * started returns at once.
     */
    public void setUpdateSceneThread(Thread updateSceneThread) {
        this.updateSceneThread = updateSceneThread;
    }

    /**
     * Creates a fresh infrared client on each call. Its callback turns send and learn results into
     * vibrations and events and tracks controller online state. Connecting happens on a background
     * thread through connectIRSubscribe.
     */
    private void initIRMqtt() {
        try {
            // The _IR suffix keeps this client id apart from the main client's.
            IRmqttClient = new MqttClient(MQTT_IR_SERVER, UUID.randomUUID().toString() + "_IR", new MemoryPersistence());
            options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setUserName("admin");
            options.setPassword("password".toCharArray());
            options.setConnectionTimeout(5);
            // Keep-alive is 6 s here, against 20 s on the main connection.
            options.setKeepAliveInterval(6);

            IRmqttClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable throwable) {
                    Log.d("messageArrived", "throwable: " + throwable);
                    // Reconnects and resubscribes at once, with no network check or delay.
                    connectIRSubscribe();
                }

                // Parses every message without a surrounding try, so a payload missing cmd, uuid
                // or a case's keys throws out of the callback to the client library.
                @Override
                public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
                    JSONObject jsonMessage = new JSONObject(mqttMessage.toString());
                    Log.d("messageArrived", "messageArrivedToapp: " + jsonMessage);
                    int cmd = jsonMessage.getInt("cmd");
                    String uuid = jsonMessage.getString("uuid");
                    int seq;
                    switch (cmd) {
                        // Results count only for the user whose uid is in seq, which arrives as a
                        // string here. A successful send vibrates; a learn start or timeout is
                        // posted as a REFRESH_YK_LEARN event with that record.
                        case IR_CMD://红外指令结果回复
                            if (UserManager.getUserManager().getCurrentUser() != null) {
                                JSONObject json = jsonMessage.getJSONObject("record_data");
                                String record = json.getString("record");
                                seq = Integer.parseInt(jsonMessage.getString("seq"));
                                if (seq == UserManager.getUserManager().getCurrentUser().uid) {
                                    if ("IR_SEND_SUCESS".equals(record))
                                        VibratorManager.getVibratorManager().vibrateShort();
                                    if ("IR_LEARN_TIMEOUT".equals(record)) {
                                        EventMessage events = new EventMessage("com.BRIRARO.jishismartREFRESH_YK_LEARN");
                                        events.put("learn_code", "IR_LEARN_TIMEOUT");
                                        EventBus.getDefault().post(events);
                                    }
                                    if ("IR_LEARN_START".equals(record)) {
                                        EventMessage events = new EventMessage("com.BRIRARO.jishismartREFRESH_YK_LEARN");
                                        events.put("learn_code", "IR_LEARN_START");
                                        EventBus.getDefault().post(events);
                                    }
                                }
                            }
                            break;
                        // The learned code is posted for every user with 02 in front. Only the
                        // requesting user feels the vibration.
                        case IR_CMD_LEARN://红外学习结果回复
                            if (UserManager.getUserManager().getCurrentUser() != null) {
                                seq = Integer.parseInt(jsonMessage.getString("seq"));
                                if (seq == UserManager.getUserManager().getCurrentUser().uid) {
                                    VibratorManager.getVibratorManager().vibrateShort();
                                }
                                JSONObject json = jsonMessage.getJSONObject("record_data");
                                String record = json.getString("record");//返回的学习内容
                                EventMessage events = new EventMessage("com.BRIRARO.jishismartREFRESH_YK_LEARN");
                                events.put("learn_code", "02" + record);
                                EventBus.getDefault().post(events);
                            }
                            break;
                        // Marks each matching controller and all its remotes online, then tells
                        // the controller listener on the UI thread. The listener is checked again
                        // inside the runnable because it may be cleared before that runs.
                        case GW_STATUS:
                            for (YKCenterModel ym : YKManager.getykManager().gizWifiDevices) {
                                if (uuid.equals(ym.getUuid())) {
                                    ym.setOnline(true);
                                    for (YKModel y : ym.getYkModelList()) {
                                        y.online = true;
                                    }
                                    if (mainActivity != null && deviceControllerListener != null) {
                                        mainActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(deviceControllerListener!=null)
                                                deviceControllerListener.updateDeviceState(ym);
                                            }
                                        });
                                    }
                                }
                            }
                            break;
                        // Same as GW_STATUS, but marks the controllers offline.
                        case GW_OFFLINE:
                            for (YKCenterModel ym : YKManager.getykManager().gizWifiDevices) {
                                if (uuid.equals(ym.getUuid())) {
                                    ym.setOnline(false);
                                    for (YKModel y : ym.getYkModelList()) {
                                        y.online = false;
                                    }
                                    if (mainActivity != null && deviceControllerListener != null)
                                        mainActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(deviceControllerListener!=null)
                                                deviceControllerListener.updateDeviceState(ym);
                                            }
                                        });
                                }
                            }
                            break;
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even if building the client failed; connecting then throws inside the new thread
        // and is only logged.
        connectIRSubscribe();
    }

    /**
     * Builds a device timer and attaches the first device in the current family whose mac and
     * channel fit the reply, along with its target value. It returns null when no family is
     * loaded, and a timer without a device when nothing matches or parsing fails part way.
     */
    private TimerModel getTimer(JSONObject timerJSON, String uuid) {
        TimerModel timerModel = null;
        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        if (familyModel != null) {
            try {
                timerModel = new TimerModel(timerJSON.getInt("timer_id"), timerJSON.getString("execute_time"), timerJSON.getString("repeat_day"), uuid);
                for (GatewayModel gatewayModel : familyModel.gateways) {
                    // Once a device is attached, the next gateway iteration returns. A match in
                    // the last gateway falls through to the final return with the same result.
                    if (timerModel.deviceModel != null) {
                        return timerModel;
                    } else {
                        for (DeviceModel deviceModel : gatewayModel.devices) {
                            if (deviceModel.mac.equals(timerJSON.getString("mac"))) {
                                String type = deviceModel.type;
                                // Multi-channel switches hold one DeviceModel per channel with a
                                // shared mac, and the key in the reply picks the channel. A reply
                                // with switch_1 binds only the lightIndex 1 model. break leaves
                                // the device loop, not the gateway loop.
                                if (type.equals("light_sw_2") || type.equals("light_sw_3")) {
                                    if (timerJSON.has("switch")) {
                                        if (deviceModel.lightIndex == 0) {
                                            timerModel.deviceModel = deviceModel;
                                            timerModel.value = timerJSON.getInt("switch");
                                            break;
                                        }
                                    }
                                    if (timerJSON.has("switch_1")) {
                                        if (deviceModel.lightIndex == 1) {
                                            timerModel.deviceModel = deviceModel;
                                            timerModel.value = timerJSON.getInt("switch_1");
                                            break;
                                        }
                                    }
                                    if (timerJSON.has("switch_2")) {
                                        if (deviceModel.lightIndex == 2) {
                                            timerModel.deviceModel = deviceModel;
                                            timerModel.value = timerJSON.getInt("switch_2");
                                            break;
                                        }
                                    }
                                } else if (type.equals("light_sw_1")) {
                                    timerModel.deviceModel = deviceModel;
                                    timerModel.value = timerJSON.getInt("switch");
                                    break;
                                } else if (type.equals("power_sw")) {
                                    timerModel.deviceModel = deviceModel;
                                    timerModel.value = timerJSON.getInt("power_switch");
                                    break;
                                } else if (type.equals("door_lock_1")) {
                                    timerModel.deviceModel = deviceModel;
                                    timerModel.value = timerJSON.getInt("door_value");
                                    break;
                                } else if (type.equals("curtain")) {
                                    timerModel.deviceModel = deviceModel;
                                    int value = timerJSON.getInt("touch");
                                    int value2 = timerJSON.getInt("touch_1");
                                    // Curtains report a pair. touch 1 with touch_1 0 gives value
                                    // 1, the reverse gives 0, and any other pair leaves the value
                                    // as the constructor set it.
                                    if (value == 1 && value2 == 0) {
                                        timerModel.value = 1;
                                    } else if (value == 0 && value2 == 1) {
                                        timerModel.value = 0;
                                    }
                                    break;
                                }else if("energy_sw".equals(deviceModel.type)){
                                    timerModel.deviceModel = deviceModel;
                                    timerModel.value = timerJSON.getInt("relay");
                                    break;
                                }
                                else if("pir".equals(deviceModel.type)){
                                    timerModel.deviceModel = deviceModel;
                                    timerModel.value = timerJSON.getInt("work_status");
                                    break;
                                }

                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return timerModel;
    }

    /**
     * Builds a device linkage from every gateway's devices in the current family. The device whose
     * mac equals mac becomes the action target. The device matching the condition device's mac
     * replaces conditionDev, with its value read from the first condition_dev entry. Returns null
     * when no family is loaded; JSON errors reach the GET_LINKAGE caller, which skips the entry.
     */
    private LinkageModel getLinkage(JSONObject linkJSON, String uuid) throws JSONException {
        LinkageModel linkageModel = null;
        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        if (familyModel != null) {
            linkageModel = new LinkageModel(linkJSON.getInt("linkage_id"), linkJSON.getString("linkage_name"), linkJSON.getString("start_time"), linkJSON.getString("end_time"), linkJSON.getString("linkage_day"), uuid, linkJSON.getJSONArray("condition_dev").getJSONObject(0).getString("mac"), linkJSON.getString("mac"));
            for (GatewayModel gatewayModel : familyModel.gateways) {
                for (DeviceModel deviceModel : gatewayModel.devices) {
                    if (deviceModel.mac.equals(linkJSON.getString("mac"))) {
                        String type = deviceModel.type;
                        // Action keys follow getMqttOperation's names, except that door_lock_1
                        // reads door_value rather than lock.
                        if (type.equals("light_sw_1")) {
                            linkageModel.deviceModel = deviceModel;
                            linkageModel.dev_value = linkJSON.getInt("switch");
                        }else if (type.equals("light_sw_2") || type.equals("light_sw_3")) {
                            if (linkJSON.has("switch") && deviceModel.lightIndex == 0) {
                                linkageModel.deviceModel = deviceModel;
                                linkageModel.dev_value = linkJSON.getInt("switch");
                            }else if (linkJSON.has("switch_1") && deviceModel.lightIndex == 1) {
                                linkageModel.deviceModel = deviceModel;
                                linkageModel.dev_value = linkJSON.getInt("switch_1");
                            }else if (linkJSON.has("switch_2") && deviceModel.lightIndex == 2) {
                                linkageModel.deviceModel = deviceModel;
                                linkageModel.dev_value = linkJSON.getInt("switch_2");
                            }
                        }else if (type.equals("power_sw")) {
                            linkageModel.deviceModel = deviceModel;
                            linkageModel.dev_value = linkJSON.getInt("power_switch");

                        }else if (type.equals("door_lock_1")) {
                            linkageModel.deviceModel = deviceModel;
                            linkageModel.dev_value = linkJSON.getInt("door_value");

                        }else if (type.equals("curtain")) {
                            linkageModel.deviceModel = deviceModel;
                            int  dev_value = linkJSON.getInt("touch");
                            int  dev_value2 = linkJSON.getInt("touch_1");
                            if (dev_value == 1 && dev_value2 == 0) {
                                linkageModel.dev_value = 1;
                            } else if (dev_value == 0 && dev_value2 == 1) {
                                linkageModel.dev_value = 0;
                            }

                        }else if("energy_sw".equals(deviceModel.type)){
                            linkageModel.deviceModel = deviceModel;
                            linkageModel.dev_value = linkJSON.getInt("relay");
                        }
                        else if("pir".equals(deviceModel.type)){
                            linkageModel.deviceModel = deviceModel;
                            linkageModel.dev_value = linkJSON.getInt("work_status");
                        }

                    }

                    // Runs only while conditionDev is set. The conditionDev it holds supplies the
                    // type and lightIndex that pick the key, and is then replaced by the family's
                    // own object for that mac.
                    if(linkageModel.conditionDev!=null){
                        if (deviceModel.mac.equals(linkageModel.conditionDev.mac)) {
                            String type = linkageModel.conditionDev.type;
                            JSONObject conditionJson=linkJSON.getJSONArray("condition_dev").getJSONObject(0);
                            if (type.equals("light_sw_1")) {
                                linkageModel.conditionDev = deviceModel;
                                linkageModel.condition_value = conditionJson.getInt("switch");
                            }else if (type.equals("light_sw_2") || type.equals("light_sw_3")) {
                                // The channel comes from the conditionDev currently held, which
                                // every passing match replaces with the family's model.
                                if (conditionJson.has("switch") && linkageModel.conditionDev.lightIndex == 0) {
                                    linkageModel.conditionDev = deviceModel;
                                    linkageModel.condition_value = conditionJson.getInt("switch");
                                }else if (conditionJson.has("switch_1") && linkageModel.conditionDev.lightIndex == 1) {
                                    linkageModel.conditionDev = deviceModel;
                                    linkageModel.condition_value = conditionJson.getInt("switch_1");
                                }else if (conditionJson.has("switch_2") && linkageModel.conditionDev.lightIndex == 2) {
                                    linkageModel.conditionDev = deviceModel;
                                    linkageModel.condition_value = conditionJson.getInt("switch_2");
                                }
                            }else if (type.equals("power_sw")) {
                                linkageModel.conditionDev = deviceModel;
                                linkageModel.condition_value = conditionJson.getInt("power_switch");

                            }else if (type.equals("door_lock_1")) {
                                linkageModel.conditionDev = deviceModel;
                                linkageModel.condition_value = conditionJson.getInt("door_value");

                            }else if (type.equals("curtain")) {
                                linkageModel.conditionDev = deviceModel;
                                int  condition_value = conditionJson.getInt("touch");
                                int  condition_value2 = conditionJson.getInt("touch_1");
                                if (condition_value == 1 && condition_value2 == 0) {
                                    linkageModel.condition_value = 1;
                                } else if (condition_value == 0 && condition_value2 == 1) {
                                    linkageModel.condition_value = 0;
                                }

                            }else if(type.equals("energy_sw")){
                                linkageModel.conditionDev = deviceModel;
                                linkageModel.condition_value = conditionJson.getInt("relay");
                            }else if(type.equals("pir")){
                                linkageModel.conditionDev = deviceModel;
                                // The condition reads pir_value, the alert reading, while the
                                // action side reads work_status.
                                linkageModel.condition_value = conditionJson.getInt("pir_value");
                            }
                        }
                    }
                }


            }
        }
        return linkageModel;
    }

    /**
     * Sends an ADD_LINKAGE command with the first condition device and its trigger value, the time
     * window and the days. The target is either scenes, sent as one message per gateway, or a
     * single device, sent to that device's gateway. Results return as ADD_LINKAGE replies. Any
     * exception, including no current user, is only logged.
     */
    public void addLinkage(LinkageModel linkageModel) {
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("cmd", ADD_LINKAGE);
            jsonMessage.put("model", "ZBX5");
            jsonMessage.put("seq", UserManager.getUserManager().getCurrentUser().uid);
            jsonMessage.put("linkage_name", linkageModel.getLinkage_name());
            jsonMessage.put("is_allday", linkageModel.getIs_allday());
            JSONArray ja = new JSONArray();
            JSONObject jo = new JSONObject();
            jo.put("mac", linkageModel.conditionDev.mac);
            jo.put("dev_type", linkageModel.conditionDev.type);
            MqttOperation devopration;
            // A curtain condition sends touch and the opposite touch_1: a condition touch of 1
            // sends touch_1 0, and any other value sends 1.
            if (linkageModel.conditionDev.type.equals("curtain")) {
                jo.put("touch", linkageModel.getCondition_touch());
                if (linkageModel.getCondition_touch() == 1)//开
                    jo.put("touch_1", 0);
                else jo.put("touch_1", 1);
            } else {
                // Alert sensors name their trigger key through getAlertMqttOperation, such as
                // gas_value; other devices use their control key. The lock key is renamed to
                // door_value, the key scene and timer replies carry.
                if (DeviceManager.getDeviceManager().isAlertSensor(linkageModel.conditionDev.type)) {
                    devopration = getAlertMqttOperation(linkageModel.conditionDev);
                } else {
                    devopration = getMqttOperation(linkageModel.conditionDev);
                }
                devopration.value = linkageModel.condition_value;
                if (devopration.operation.equals("lock")) {
                    devopration.operation = "door_value";
                }
                jo.put(devopration.operation, devopration.value);
            }
            ja.put(jo);

            jsonMessage.put("condition_dev", ja);
            jsonMessage.put("start_time", linkageModel.getStart_time());
            jsonMessage.put("end_time", linkageModel.getEnd_time());
            jsonMessage.put("linkage_day", linkageModel.getLinkage_day());
            // groupScenesByGateway splits the scenes by gateway. The same jsonMessage is reused,
            // with uuid and scene_id overwritten per group and serialised at each publish, so each
            // gateway receives only its own scene ids.
            if (linkageModel.sceneModelList.size() > 0) {
                List<List<BaseSceneModel>> list =groupScenesByGateway(linkageModel);
                for (List<BaseSceneModel> scenarr : list) {
                    JSONArray jsonarr = new JSONArray();
                    jsonMessage.put("uuid", scenarr.get(0).uuid);
                    for (BaseSceneModel bsm : scenarr) {
                        jsonarr.put(bsm.id);
                    }
                    jsonMessage.put("scene_id", jsonarr);
                    publish(scenarr.get(0).uuid, jsonMessage.toString());
                }
            } else {
                // With no scenes the target is a device, and its gateway receives the command.
                if (linkageModel.deviceModel.type.equals("curtain")) {
                    jsonMessage.put("touch", linkageModel.getDev_touch());
                    if (linkageModel.getDev_touch() == 1)//开
                        jsonMessage.put("touch_1", 0);
                    else jsonMessage.put("touch_1", 1);
                } else {
                    devopration = getMqttOperation(linkageModel.deviceModel);
                    devopration.value = linkageModel.dev_value;
                    if (devopration.operation.equals("lock")) {
                        devopration.operation = "door_value";
                    }
                    jsonMessage.put(devopration.operation, devopration.value);
                }
                jsonMessage.put("mac", linkageModel.deviceModel.mac);
                jsonMessage.put("dev_type", linkageModel.deviceModel.type);
                jsonMessage.put("uuid", linkageModel.deviceModel.gateway.uuid);
                publish(linkageModel.deviceModel.gateway.uuid, jsonMessage.toString());
                Log.d("linkage", "messageArrivedTodev: " + jsonMessage.toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteLinkage() {

    }

    /**
     * 添加情景
     *
     * @param uuid 网关uuid
     * @param name 情景名称
     * @param list 情景设备列表
     */
    public void addScene(String uuid, String name, List<HashMap<String, Object>> list) {
        // Builds set_dat with one entry per device mac and publishes ADD_SCENE to the gateway; the
        // result comes back as an ADD_SCENE reply. An exception, such as no current user, is only
        // logged.
        JSONObject jsonMessage = new JSONObject();
        JSONArray sceneArray;
        try {
            jsonMessage.put("cmd", ADD_SCENE);
            jsonMessage.put("model", "ZBX5");
            jsonMessage.put("seq", UserManager.getUserManager().getCurrentUser().uid);
            jsonMessage.put("uuid", uuid);
            jsonMessage.put("scene_name", name);
            sceneArray = new JSONArray();
            for (HashMap<String, Object> hashMap : list) {
                JSONObject devJSON = new JSONObject();
                // Each map holds the device under device and its value under operate, plus
                // operate2 for curtains: the same shape GET_SCENE builds.
                DeviceModel deviceModel = (DeviceModel) hashMap.get("device");
                boolean isExit = false;
                devJSON.put("mac", deviceModel.mac);
                devJSON.put("dev_type", deviceModel.type);
                int operate = (int) hashMap.get("operate");
                if (deviceModel.type.equals("light_sw_1")) {
                    devJSON.put("switch", operate);
                } else if (deviceModel.type.equals("light_sw_2") || deviceModel.type.equals("light_sw_3")) {
                    // Channels of one multi-channel switch share a mac, so a later channel adds
                    // its key to the entry already in sceneArray rather than adding a second
                    // entry. Example: channel 0 on and channel 2 off of one switch give a single
                    // entry with switch 1 and switch_2 0.
                    for (int i = 0; i < sceneArray.length(); i++) {
                        JSONObject jsonObject = sceneArray.getJSONObject(i);
                        if (jsonObject.getString("mac").equals(deviceModel.mac)) {
                            if (deviceModel.lightIndex == 0)
                                jsonObject.put("switch", operate);
                            else if (deviceModel.lightIndex == 1) {
                                jsonObject.put("switch_1", operate);
                            } else if (deviceModel.lightIndex == 2) {
                                jsonObject.put("switch_2", operate);
                            }
                            isExit = true;
                            break;
                        }
                    }
                    if (!isExit) {
                        if (deviceModel.lightIndex == 0)
                            devJSON.put("switch", operate);
                        else if (deviceModel.lightIndex == 1) {
                            devJSON.put("switch_1", operate);
                        } else if (deviceModel.lightIndex == 2) {
                            devJSON.put("switch_2", operate);
                        }
                    }
                } else if (deviceModel.type.equals("power_sw")) {
                    devJSON.put("power_switch", operate);
                } else if (deviceModel.type.equals("door_lock_1")) {
                    devJSON.put("door_value", operate);
                } else if (deviceModel.type.equals("curtain")) {
                    devJSON.put("touch", operate);
                    devJSON.put("touch_1", (int) hashMap.get("operate2"));
                }else if (deviceModel.type.equals("pir")) {
                    devJSON.put("work_status",operate);
                } else if (deviceModel.type.equals("energy_sw")) {
                    devJSON.put("relay", operate);
                }
                // A merged channel was written into the existing entry, so the fresh devJSON is
                // dropped.
                if (!isExit)
                    sceneArray.put(devJSON);
            }
            jsonMessage.put("set_dat", sceneArray);
            // Time in seconds, as on the other gateway commands here.
            jsonMessage.put("time", System.currentTimeMillis() / 1000);
            publish(uuid, jsonMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 修改情景
     *
     * @param uuid 网关uuid
     * @param id   情景id
     * @param name 情景名称
     * @param list 情景设备列表
     */
    public void updateScene(String uuid, int id, String name, List<HashMap<String, Object>> list) {
        // Uses the same set_dat layout and channel merging as addScene, with EDIT_SCENE and the
        // scene id.
        JSONObject jsonMessage = new JSONObject();
        JSONArray sceneArray;
        try {
            jsonMessage.put("cmd", EDIT_SCENE);
            jsonMessage.put("model", "ZBX5");
            jsonMessage.put("seq", UserManager.getUserManager().getCurrentUser().uid);
            jsonMessage.put("uuid", uuid);
            jsonMessage.put("scene_id", id);
            // A null name sends no scene_name key, so the name is not part of the edit.
            if (name != null)
                jsonMessage.put("scene_name", name);
            sceneArray = new JSONArray();
            for (HashMap<String, Object> hashMap : list) {
                JSONObject devJSON = new JSONObject();
                DeviceModel deviceModel = (DeviceModel) hashMap.get("device");
                boolean isExit = false;
                devJSON.put("mac", deviceModel.mac);
                devJSON.put("dev_type", deviceModel.type);
                int operate = (int) hashMap.get("operate");
                if (deviceModel.type.equals("light_sw_1")) {
                    devJSON.put("switch", operate);
                } else if (deviceModel.type.equals("light_sw_2") || deviceModel.type.equals("light_sw_3")) {
                    for (int i = 0; i < sceneArray.length(); i++) {
                        JSONObject jsonObject = sceneArray.getJSONObject(i);
                        if (jsonObject.getString("mac").equals(deviceModel.mac)) {
                            if (deviceModel.lightIndex == 0) {
                                jsonObject.put("switch", operate);
                            } else if (deviceModel.lightIndex == 1) {
                                jsonObject.put("switch_1", operate);
                            } else if (deviceModel.lightIndex == 2) {
                                jsonObject.put("switch_2", operate);
                            }
                            isExit = true;
                            break;
                        }
                    }
                    if (!isExit) {
                        if (deviceModel.lightIndex == 0)
                            devJSON.put("switch", operate);
                        else if (deviceModel.lightIndex == 1) {
                            devJSON.put("switch_1", operate);
                        } else if (deviceModel.lightIndex == 2) {
                            devJSON.put("switch_2", operate);
                        }
                    }
                } else if (deviceModel.type.equals("power_sw")) {
                    devJSON.put("power_switch", operate);
                } else if (deviceModel.type.equals("door_lock_1")) {
                    devJSON.put("door_value", operate);
                } else if (deviceModel.type.equals("curtain")) {
                    devJSON.put("touch", operate);
                    devJSON.put("touch_1", (int) hashMap.get("operate2"));
                }else if (deviceModel.type.equals("pir")) {
                    devJSON.put("work_status",operate);
                } else if (deviceModel.type.equals("energy_sw")) {
                    devJSON.put("relay", operate);
                }

                if (!isExit)
                    sceneArray.put(devJSON);
            }
            jsonMessage.put("set_dat", sceneArray);
            jsonMessage.put("time", System.currentTimeMillis() / 1000);
            publish(uuid, jsonMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the gateway to run one scene. The EXECUTE_SCENE result is shown only to the user who
     * asked.
     */
    public void executeScene(String uuid, int id) {
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("cmd", EXECUTE_SCENE);
            jsonMessage.put("model", "ZBX5");
            jsonMessage.put("seq", UserManager.getUserManager().getCurrentUser().uid);
            jsonMessage.put("uuid", uuid);
            jsonMessage.put("scene_id", id);
            jsonMessage.put("time", System.currentTimeMillis() / 1000);
            publish(uuid, jsonMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The local scene lists change only when the DELETE_SCENE reply arrives with remove_res 0.
     */
    public void deleteScene(String uuid, int id) {
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("cmd", DELETE_SCENE);
            jsonMessage.put("model", "ZBX5");
            jsonMessage.put("seq", UserManager.getUserManager().getCurrentUser().uid);
            jsonMessage.put("uuid", uuid);
            jsonMessage.put("scene_id", id);
            jsonMessage.put("time", System.currentTimeMillis() / 1000);
            publish(uuid, jsonMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized, so only one caller at a time can start a reconnect. Nothing happens without a
     * network, while the client is connected, or when the app says not to reconnect. A second
     * trigger during a running attempt only shows the wait toast.
     */
    public synchronized void reConnect() {
        if (NetManager.getNetManager().isNetworkAvailable(context) && (mqttClient == null || !mqttClient.isConnected())) {
            if (MyApp.app.shouldReconnect()) {
                if (isReconnecting) {
                    if (mainActivity != null && MyApp.app.isForeground()) {
                        mainActivity.showToast(R.string.reconnecting_wait);
                    }
                } else {
                    // Marks the attempt and sets the room title state to 1; connectSubscribe sets
                    // it back to 0 once connected.
                    isReconnecting = true;
                    if (mainActivity != null) {
                        mainActivity.setRoomTitle(1);
                    }
                    // Fallback after 3 s: if no successful connect has cleared isReconnecting by
                    // then, the flag is cleared and initMqtt(true) runs once more.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isReconnecting) {
                                // The last try: a failure here leaves the next reConnect free to
                                // start again.
                                isReconnecting = false;
                                showReconnect();
                                initMqtt(true);
                                Log.i("mqttManager", "reconnect - init");
                            }
                        }
                    }, 3000);
                    // The first attempt runs now. It creates the client if there is none;
                    // otherwise it connects and resubscribes the existing one.
                    if (mqttClient == null) {
                        showReconnect();
                        initMqtt(true);
                    } else {
                        showReconnect();
                        connectSubscribe(true);
                        Log.i("mqttManager", "reconnect - normal");
                    }
                }
            }
        }
    }

    /**
     * The toast appears only while the app is in the foreground and the main screen exists.
     */
    private void showReconnect() {
        if (mainActivity != null && MyApp.app.isForeground()) {
            mainActivity.showToast(R.string.reconnecting);
        }
    }

    /**
     * This listener gets a per-mac call for alert sensors and a no-argument call after every
     * status report.
     */
    public void setOnGetDevStatusListener(OnGetDevStatusListener onGetDevStatusListener) {
        this.onGetDevStatusListener = onGetDevStatusListener;
    }

    //设置设备状态
    private void setDevStatus(String uuid, JSONObject jsonSensor, long time, boolean isActive) {
        // Finds the device records with this mac on the reporting gateway and copies the report
        // into them. Multi-channel switches hold one model per channel with the same mac, and the
        // loop does not stop at the first match, so each channel reads its own key. Afterwards the
        // device list and listeners refresh. Any exception, such as a missing key or no current
        // family, is logged and ends the update.
        try {
            String devMac = jsonSensor.getString("mac");
            // A device counts as online unless the report carries network_status.
            int online = 1;
            if (jsonSensor.has("network_status")) {
                online = jsonSensor.getInt("network_status");
            }
            boolean alert = false;
            // Sound id for playAlert, chosen per sensor type below.
            int soundId = 1;
            for (GatewayModel gatewayModel : FamilyManager.getFamilyManager().getCurrentFamily().gateways) {
                if (gatewayModel.uuid.equals(uuid)) {
                    for (DeviceModel deviceModel : gatewayModel.devices) {
                        if (deviceModel.mac.equals(devMac)) {
                            deviceModel.online = online;
                            // An alert sensor rings only when its stored value is 1 and the report
                            // sets that sensor type's own value key to 1.
                            if (DeviceManager.getDeviceManager().isAlertSensor(deviceModel.type)) {
                                //设备上报数据的时候会调到这里
                                if (onGetDevStatusListener != null) {
                                    onGetDevStatusListener.getDevStatus(deviceModel.mac);
                                }
                                if (deviceModel.value == 1) {
                                    if (deviceModel.type.equals("door")) {
                                        if (jsonSensor.getInt("door_value") == 1) {
                                            alert = true;
                                            soundId = 2;
                                        }
                                    } else if (deviceModel.type.equals("gas")) {
                                        if (jsonSensor.getInt("gas_value") == 1) {
                                            alert = true;
                                            soundId = 3;
                                        }
                                    } else if (deviceModel.type.equals("smoke")) {
                                        if (jsonSensor.getInt("smoke_value") == 1) {
                                            alert = true;
                                            soundId = 5;
                                        }
                                    } else if (deviceModel.type.equals("water")) {
                                        if (jsonSensor.getInt("water_value") == 1) {
                                            alert = true;
                                            soundId = 6;
                                        }
                                    } else if (deviceModel.type.equals("pir")) {
                                        if (jsonSensor.getInt("pir_value") == 1) {
                                            alert = true;
                                            soundId = 4;
                                        }
                                    }
                                    // isActive is false for bulk refreshes. So only pushed single
                                    // changes mark the alert, record its time and play the sound,
                                    // and, while the app is in the background, post a notification
                                    // that opens the alert screen and clears itself when tapped.
                                    if (alert && isActive) {
                                        SensorDM sensorDM = (SensorDM) deviceModel;
                                        sensorDM.alert = 1;
                                        sensorDM.lastAlertTime = time;
                                        SoundManager.getSoundManager().playAlert(soundId);
                                        if (!MyApp.app.isForeground()) {
                                            Tools tools = new Tools();
                                            notiftId += 2;
                                            builder.setContentTitle("警告！" + tools.getProbableTime(time) + "有设备报警");
                                            builder.setContentText("点击查看");
                                            Notification notification = builder.getNotification();
                                            notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                            manager.notify(notiftId, notification);
                                        }
                                        // The alert count is refreshed, and the alert screen
                                        // reloads its list if it is on top.
                                        if (mainActivity != null && mainActivity.getPresenter() != null) {
                                            mainActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mainActivity.getPresenter().getUnreadAlertCount();
                                                    Activity activity = ActivityManager.getActivityManager().getCurrentActivity();
                                                    if (activity.getClass().getSimpleName().equals(AlertActivity.class.getSimpleName())) {
                                                        AlertActivity alertActivity = (AlertActivity) activity;
                                                        alertActivity.getPresenter().getAlert(true);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                            // Control devices take their value from the key that matches their
                            // type. Curtains are left alone.
                            if (deviceModel.type.equals("light_sw_1")) {
                                deviceModel.value = jsonSensor.getInt("switch");
                            } else if (deviceModel.type.equals("light_sw_2") || deviceModel.type.equals("light_sw_3")) {
                                if (deviceModel.lightIndex == 0) {
                                    deviceModel.value = jsonSensor.getInt("switch");
                                } else if (deviceModel.lightIndex == 1) {
                                    deviceModel.value = jsonSensor.getInt("switch_1");
                                } else if (deviceModel.lightIndex == 2) {
                                    deviceModel.value = jsonSensor.getInt("switch_2");
                                }
                            } else if (deviceModel.type.equals("power_sw")) {
                                deviceModel.value = jsonSensor.getInt("power_switch");
                            } else if (deviceModel.type.equals("door_lock_1")) {
                                // No value is stored for door locks here. A record whose name from
                                // Tools ends with % plays sound 7.
                                if (jsonSensor.has("record")) {
                                    String record = jsonSensor.getString("record");
                                    String name = new Tools().getNameByRecord(record);
                                    if (name.endsWith("%"))
                                        SoundManager.getSoundManager().playAlert(7);
                                }
                            }
                             else if (deviceModel.type.equals("curtain")) {
                                //窗帘状态不在此更新
                            } else if ("energy_sw".equals(deviceModel.type)) {
                                EnergySocketDM energySocketDM = (EnergySocketDM) deviceModel;
                                if (jsonSensor.has("relay"))
                                    deviceModel.value = jsonSensor.getInt("relay");
                                if (jsonSensor.has("key_enable"))
                                    energySocketDM.isEnableBtn = jsonSensor.getInt("key_enable");
                                if (jsonSensor.has("switch_attr")) {
                                    energySocketDM.statusAfterOn = jsonSensor.getInt("switch_attr");
                                }
                                // Readings arrive in tenths, so current 1234 gives 123.4, with at
                                // most one decimal and the default locale's grouping. voltage and
                                // power are read whenever current is present.
                                if (jsonSensor.has("current")) {
                                    NumberFormat nf = NumberFormat.getNumberInstance();
                                    nf.setMaximumFractionDigits(1);
                                    energySocketDM.current = nf.format(jsonSensor.getDouble("current")/10) + "毫安";
                                    energySocketDM.voltage = nf.format(jsonSensor.getDouble("voltage")/10) + "伏";
                                    energySocketDM.power = nf.format(jsonSensor.getDouble("power")/10) + "瓦";
                                }
                                // Every energy socket report refreshes the socket menu through the
                                // presenter.
                                if (mainActivity != null)
                                    mainActivity.getPresenter().showEnergySocketMenu(energySocketDM);
                            } else if ("pir".equals(deviceModel.type)) {
                                deviceModel.value = jsonSensor.getInt("work_status");
                            }

                            else if ("door".equals(deviceModel.type)) {
                                // Door sensors take the alert key as their value when the report
                                // carries it.
                                if (jsonSensor.has("alert"))
                                    deviceModel.value = jsonSensor.getInt("alert");

                            } else if ("key4".equals(deviceModel.type)) {
                                // Each key4_N object present rebinds that button through getKey;
                                // buttons missing from the report keep their bindings.
                                Key4Model key4Model = (Key4Model) deviceModel;
                                key4Model.key4Id = jsonSensor.getInt("key4_id");
                                if (jsonSensor.has("key4_0")) {
                                    getKey(jsonSensor, gatewayModel, key4Model, 0);
                                }
                                if (jsonSensor.has("key4_1")) {
                                    getKey(jsonSensor, gatewayModel, key4Model, 1);
                                }
                                if (jsonSensor.has("key4_2")) {
                                    getKey(jsonSensor, gatewayModel, key4Model, 2);
                                }
                                if (jsonSensor.has("key4_3")) {
                                    getKey(jsonSensor, gatewayModel, key4Model, 3);
                                }
                            }
                        }
                    }
                }
            }

            // The screen and list checked here are the ones used on the UI thread: by then a new
            // log-in may have replaced mainActivity with a screen whose list is not built yet.
            final MainActivity activity = mainActivity;
            final DeviceAdapter deviceAdapter = activity != null ? activity.getPresenter().deviceAdapter : null;
            if (deviceAdapter != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceAdapter.notifyDataSetChanged();
                        EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartUPDATE_DEV"));
                    }
                });
            }
            // Called after every report, not only for alert sensors.
            if (onGetDevStatusListener != null) {
                onGetDevStatusListener.getDevStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves one Key4 button from its key4_N object. With a mac, it binds the gateway device
     * with that mac and channel; index is read only for two- and three-channel switches and is 0
     * otherwise. Without a mac, it binds the base scene of this gateway with the given scene_id. A
     * button with no match keeps its earlier binding.
     */
    private void getKey(JSONObject json, GatewayModel gatewayModel, Key4Model key4Model, int key4Index) throws JSONException {
        // Default for an index outside 0 to 3.
        String str = "key4_0";
        switch (key4Index) {
            case 0:
                str = "key4_0";
                break;
            case 1:
                str = "key4_1";
                break;
            case 2:
                str = "key4_2";
                break;
            case 3:
                str = "key4_3";
                break;
        }
        JSONObject key0 = json.getJSONObject(str);
        if (key0.has("mac")) {
            String mac = key0.getString("mac");
            String type = key0.getString("dev_type");
            int index = 0;
            if (type.equals("light_sw_2") || type.equals("light_sw_3")) {
                index = key0.getInt("index");
            }
            for (DeviceModel d : gatewayModel.devices) {
                if (d.mac.equals(mac)) {
                    if (d.lightIndex == index) {
                        switch (key4Index) {
                            case 0:
                                key4Model.deviceModel0 = d;
                                break;
                            case 1:
                                key4Model.deviceModel1 = d;
                                break;
                            case 2:
                                key4Model.deviceModel2 = d;
                                break;
                            case 3:
                                key4Model.deviceModel3 = d;
                                break;
                        }
                    }
                }
            }
        } else {
            int sceneId = key0.getInt("scene_id");
            for (SceneModel s : FamilyManager.getFamilyManager().getCurrentFamily().scenes) {
                for (BaseSceneModel b : s.listBase) {
                    if (b.uuid.equals(gatewayModel.uuid) && b.id == sceneId) {
                        switch (key4Index) {
                            case 0:
                                key4Model.sceneModel0 = b;
                                break;
                            case 1:
                                key4Model.sceneModel1 = b;
                                break;
                            case 2:
                                key4Model.sceneModel2 = b;
                                break;
                            case 3:
                                key4Model.sceneModel3 = b;
                                break;
                        }
                    }
                }
            }
        }
    }

    public void setOnGatewayNetChangeListener(OnGatewayNetChangeListener onGatewayNetChangeListener) {
        this.onGatewayNetChangeListener = onGatewayNetChangeListener;
    }

    public void setOnGatewayDeleteListener(OnGatewayDeleteListener onGatewayDeleteListener) {
        this.onGatewayDeleteListener = onGatewayDeleteListener;
    }

    /**
     * Passing null clears the listener; the infrared runnables check for that before calling.
     */
    public void setOnDeviceControllerListener(IDeviceControllerListener iDeviceControllerListener) {
        this.deviceControllerListener = iDeviceControllerListener;
    }

    //MQTT订阅
    private void connectSubscribe(final boolean isReconnection) {
        // Runs on a new thread because connect blocks for up to the 5 s timeout. It connects only
        // when not connected, subscribes the user topic and the root at QoS 2, and reports this
        // phone online. A clean session drops subscriptions on disconnect, so each call makes them
        // again. Gateway topics are subscribed separately through subscribe.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!mqttClient.isConnected()) {
                        mqttClient.connect(options);
                    }
                    // Before a user object exists, the uid saved in preferences is used.
                    if (UserManager.getUserManager().getCurrentUser() == null) {
                        mqttClient.subscribe(USER_TOPIC_PREFIXION + SPManager.getSPManager().getUID(context), 2);
                        mqttClient.subscribe(USER_TOPIC_PREFIXION, 2);//订阅根节点
                    } else {
                        mqttClient.subscribe(USER_TOPIC_PREFIXION + UserManager.getUserManager().getCurrentUser().uid, 2);
                        mqttClient.subscribe(USER_TOPIC_PREFIXION, 2);//订阅根节点
                    }
                    TelephonyManager TelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String imei = TelephonyMgr.getDeviceId();
                    if (UserManager.getUserManager().getCurrentUser() == null) {
                        sendOnlineMessage(SPManager.getSPManager().getUID(context), SPManager.getSPManager().getIP(context), imei);
                    } else
                        sendOnlineMessage(UserManager.getUserManager().getCurrentUser().uid, UserManager.getUserManager().getCurrentUser().ip, imei);
                    // After a reconnect the family refresh event is posted so that listeners
                    // reload their data.
                    if (isReconnection) {
                        EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_FAMILY"));
                        Log.i("t","REFRESH_FAMILY: ");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even after an exception above. Once connected, a running reconnect ends and
                // the title state goes back to 0.
                if ((isReconnecting || isReconnection) && mqttClient.isConnected()) {
                    isReconnecting = false;
                    if (mainActivity != null) {
                        mainActivity.setRoomTitle(0);
                    }
                }
            }
        }).start();
    }


    private void connectIRSubscribe() {
        // Connects the infrared client and subscribes to the reply topic of each controller known
        // at that moment. Controllers added later need another call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IRmqttClient.connect(options);

                    Log.d("messageArrived", "gizWifiDevices: " + YKManager.getykManager().gizWifiDevices.size());
                    for (YKCenterModel ym : YKManager.getykManager().gizWifiDevices) {
                        IRmqttClient.subscribe(IR_PREFIXION + ym.getUuid() + TOPIC_POSTFIXION, 2);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    public void unsubscribeGateway() {
        // Drops the reply topics of every gateway in the current family, on a new thread. A
        // missing family or a client failure is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (GatewayModel gatewayModel : FamilyManager.getFamilyManager().getCurrentFamily().gateways) {
                        mqttClient.unsubscribe(TOPIC_PREFIXION + gatewayModel.uuid + TOPIC_POSTFIXION);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void unsubscribeOTT(final String mac) {
        // Drops one set-top box's reply topic on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mqttClient.unsubscribe(TOPIC_OTT_PREFIXION + mac + TOPIC_POSTFIXION);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void getGatewayInfo() {
        // Runs the full fetch for each gateway in the current family. Only MQTT and JSON
        // exceptions are caught here.
        try {
            for (GatewayModel gatewayModel : FamilyManager.getFamilyManager().getCurrentFamily().gateways) {
                getGatewayInfo(gatewayModel.uuid);
            }
        } catch (MqttException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void subscribeOTT(String mac) {
        // Subscribes on the calling thread, unlike the gateway subscribe method.
        try {
            mqttClient.subscribe(TOPIC_OTT_PREFIXION + mac + TOPIC_POSTFIXION, 2);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
    //按网关uuid将联动的情景分组

    public List<List<BaseSceneModel>> groupScenesByGateway(LinkageModel model) {
        // Splits the linkage's scenes into lists that share one gateway uuid, in order of first
        // appearance. Example: uuids A, B, A give [A, A] and then [B]. The list must not be empty,
        // which addLinkage checks.
        List<List<BaseSceneModel>> linktypeList = new ArrayList<>();
        List<BaseSceneModel> remaining =  new ArrayList<>(model.sceneModelList);
        boolean start = true;
        while (start) {
            List<BaseSceneModel> sceneList = new ArrayList<>();
            for (BaseSceneModel scene : remaining) {
                // && binds tighter than ||, so this reads as non-null and equal, or the same
                // reference; a null uuid therefore matches only another null.
                if (scene.uuid != null && scene.uuid.equals(remaining.get(0).uuid) || scene.uuid == remaining.get(0).uuid) {
                    sceneList.add(scene);
                }
            }
            remaining.removeAll(sceneList);
            linktypeList.add(sceneList);
            if (remaining.size() <= 0) start = false;
        }
        return linktypeList;
    }

    public void clear() {
        // Forgets the server choice and disconnects on a new thread; the client object itself is
        // kept.
        serverId = 0;
        server = DEFAULT_SERVER;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mqttClient.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //获取网关下所有信息
    private void getGatewayInfo(String uuid) throws MqttException, JSONException {
        // Subscribes to the gateway's replies, then requests status, devices, scenes, timers and
        // linkages. Each of these calls starts its own thread.
        subscribe(uuid);
        getGWHardwareInfo(uuid);
        getDevInfo(uuid);
        getScene(uuid);
        getTimer(uuid);
        getLinkage(uuid);
    }

    //订阅
    public void subscribe(final String uuid) {
        // subscribe blocks, so it runs on a new thread; a failure is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mqttClient.subscribe(TOPIC_PREFIXION + uuid + TOPIC_POSTFIXION, 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void setGWOnline(String uuid, int online) {
        // Stores the online state for the gateway with this uuid. A status report for a gateway
        // that was updating ends the update and shows the done toast. Afterwards the device list
        // is redrawn and the gateway listener is told online for 1 or offline for anything else.
        for (GatewayModel gatewayModel : FamilyManager.getFamilyManager().getCurrentFamily().gateways) {
            if (gatewayModel.uuid.equals(uuid)) {
                gatewayModel.online = online;
                if (gatewayModel.isUpdating) {
                    gatewayModel.isUpdating = false;
                    if (mainActivity != null) {
                        mainActivity.showLongToast(R.string.gateway_upgrade_done);
                    }
                }
            }
        }
        // As in the status report: the list checked is the list notified.
        final MainActivity activity = mainActivity;
        final DeviceAdapter deviceAdapter = activity != null ? activity.getPresenter().deviceAdapter : null;
        if (deviceAdapter != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceAdapter.notifyDataSetChanged();
                }
            });
        }
        if (onGatewayNetChangeListener != null) {
            if (online == 1) {
                onGatewayNetChangeListener.onGatewayOnline();
            } else {
                onGatewayNetChangeListener.onGatewayOffline();
            }
        }
    }

    private void editGWInfo(String uuid, String mac, String routerMac, String hardwareVer, String softwareVer, @Nullable Integer bindIp) {
        // An empty mac or router mac is stored as a placeholder, and a null bindIp becomes -1.
        for (GatewayModel gatewayModel : FamilyManager.getFamilyManager().getCurrentFamily().gateways) {
            if (gatewayModel.uuid.equals(uuid)) {
                gatewayModel.mac = "".equals(mac) ? "无" : mac;
                gatewayModel.routerMac = "".equals(routerMac) ? "无" : routerMac;
                gatewayModel.hardwareVer = hardwareVer;
                gatewayModel.softwareVer = softwareVer;
                gatewayModel.bindIp = bindIp == null ? -1 : bindIp;
            }
        }
    }

    public void getGWHardwareInfo(String uuid) throws JSONException, MqttException {
        // Requests a GW_STATUS report, which the GW_STATUS case stores. seq is a fixed number
        // here, not the user's uid.
        JSONObject cmd = new JSONObject();
        cmd.put("cmd", GW_STATUS);
        cmd.put("model", "ZBX5");
        cmd.put("seq", 23);
        cmd.put("uuid", uuid);
        cmd.put("time", System.currentTimeMillis() / 1000);
        publish(uuid, cmd.toString());
    }


    public void addDoorAlertUser(String uuid, String mac, String name) {
        // Builds a door-lock add-user frame as hex text in set_dat.tran and sends it as a SET_DEV
        // command. Falls back to seq 1 when no user is loaded.
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("cmd", SET_DEV);
            cmd.put("model", "ZBX5");
            cmd.put("seq", UserManager.getUserManager().getCurrentUser() != null ? UserManager.getUserManager().getCurrentUser().uid : 1);
            cmd.put("uuid", uuid);

            JSONObject set_dat = new JSONObject();
            set_dat.put("mac", mac);
            set_dat.put("dev_type", "door_lock_1");

            byte[] bs = new byte[name.length() + 1];
            // The name is encoded as GB2312 bytes, and each byte is written with
            // Integer.toHexString of its unsigned value.
            byte[] b = name.getBytes("gb2312");

            String s = "";
            for (byte sd : b) {
                String temp = Integer.toHexString(byteToInt(sd));
                if (temp.length() > 2) {
                    temp = temp.substring(temp.length() - 2);
                }
                s += temp;
            }

            // Example with the name ab: bytes 61 and 62 give 6162. The add-user code makes it
            // 196162, and a 00 byte follows since the name is under 8 bytes, giving 19616200.
            // Length 4 gives 0419616200. getDoorLRC over 04 19 61 62 00, which sums to 224, gives
            // 00e0. After upper-casing and the F5 prefix the frame is F500E00419616200.
            String tran = s;
            tran = "19" + tran; // 添加用户指令
            // A name shorter than 8 bytes gets a 00 byte after it.
            if (b.length < 8) {
                tran += "00";
            }

            String len;
            // Byte count of the frame so far, written in decimal with a leading 0 below 10.
            int l = tran.length() / 2;

            if (l < 10) {
                len = "0" + String.valueOf(l);
            } else {
                len = String.valueOf(l);
            }

            tran = len + tran;
            String lrc = getDoorLRC(tran);

            tran = lrc + tran;
            tran = tran.toUpperCase();
            tran = "F5" + tran;
            set_dat.put("tran", tran);
            cmd.put("set_dat", set_dat);
            cmd.put("time", System.currentTimeMillis() / 1000);
            publish(uuid, cmd.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unsigned value of a byte: -1 becomes 255.
     */
    public static int byteToInt(byte b) {
        return b & 0xff;
    }

    private String getDoorLRC(String tran) {
        // Sums every two-character hex pair of tran and returns the sum as exactly four lowercase
        // hex digits. Shorter results are padded with leading zeros, and longer ones keep only the
        // last four digits. Example: A1B2 sums 161 + 178 = 339 = 0x153, giving 0153. tran must
        // hold an even number of hex digits.
        int num = 0;
        for (int i = 0; i < tran.length(); i += 2) {
            String s = tran.substring(i, i + 2);
            int t = Integer.parseInt(s, 16);
            num += t;
        }

        String result = Integer.toHexString(num);
        if (result.length() > 4) {
            result = result.substring(result.length() - 4);
        } else {
            int sum = 4 - result.length();

            String temp = "";
            for (int i = 0; i < sum; i++) {
                temp = temp + "0";
            }

            result = temp + result;
        }

        return result;
    }

    public void updateGateway(String uuid, String url, String md5) throws JSONException, MqttException {
        // Starts a firmware update from url with its md5. The gateway answers with an UPDATE
        // reply, and setGWOnline shows the done toast when the gateway reports in again.
        JSONObject cmd = new JSONObject();
        cmd.put("cmd", UPDATE);
        cmd.put("model", "ZBX5");
        cmd.put("seq", 23);
        cmd.put("uuid", uuid);
        JSONObject info = new JSONObject();
        info.put("update", 1);
        info.put("url", url);
        info.put("md5", md5);
        cmd.put("ota_info", info);
        cmd.put("time", System.currentTimeMillis() / 1000);
        publish(uuid, cmd.toString());
    }

    public void getDevInfo(String uuid) throws JSONException, MqttException {
        // Asks for the status of every device; the answer is handled by the ALL_DEV_SIMPLE case.
        JSONObject cmd = new JSONObject();
        cmd.put("cmd", ALL_DEV_SIMPLE);
        cmd.put("model", "ZBX5");
        cmd.put("seq", 1);
        cmd.put("uuid", uuid);
        cmd.put("time", System.currentTimeMillis() / 1000);
        publish(uuid, cmd.toString());
    }

    public void publish(final String uuid, final String content) {
        // Sends a gateway command on a new thread. It reparses the text, adds uid (the current
        // user's, or the one saved in preferences), and publishes to the gateway's /todev topic at
        // QoS 2 without retain. A failure, such as a closed client, starts reConnect; the message
        // itself is not sent again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    if (UserManager.getUserManager().getCurrentUser() == null) {
                        jsonObject.put("uid", SPManager.getSPManager().getUID(context));
                    } else {
                        jsonObject.put("uid", UserManager.getUserManager().getCurrentUser().uid);
                    }
                    mqttClient.publish(TOPIC_PREFIXION + uuid + "/todev", jsonObject.toString().getBytes(), 2, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    reConnect();
                }
            }
        }).start();
    }

    private void publishIR(final String uuid, final String content) {
        // Infrared commands go out at QoS 0 with no uid added; a failure is only logged.
        MqttMessage message = new MqttMessage(content.getBytes());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IRmqttClient.publish(IR_PREFIXION + uuid + "/todev", content.getBytes(), 0, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        Log.d("messageArrived", "messageArrivedTodev: " + content);
    }

    private void publish(final int uid, String content) {
        // Publishes to a user's topic at QoS 2 on a new thread; a failure starts reConnect.
        final MqttMessage message = new MqttMessage(content.getBytes());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mqttClient.publish(USER_TOPIC_PREFIXION + uid, message.toString().getBytes(), 2, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    reConnect();
                }
            }
        }).start();
    }

    public void publishOTT(final String mac, String content) {
        // Commands to a set-top box go to its /toott topic at QoS 2; failures are only logged.
        final MqttMessage message = new MqttMessage(content.getBytes());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mqttClient.publish(TOPIC_OTT_PREFIXION + mac + "/toott", message.toString().getBytes(), 2, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void sendOnlineMessage(int uid, String ip, String iMei) {
        // Publishes this login's uid, ip and device id on the user's own topic. The ONLINE case on
        // each logged-in phone compares them with its own.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd", ONLINE);
            jsonObject.put("uid", uid);
            jsonObject.put("ip", ip);
            jsonObject.put("imei", iMei);
            jsonObject.put("time", System.currentTimeMillis() / 1000);
            publish(uid, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public OperateResult operate(DeviceModel deviceModel, int operate) {
        // door sensors need gateway firmware that Tools.needUpdate accepts against 1.1.4;
        // otherwise nothing is sent.
        if (deviceModel.type.equals("door") && new Tools().needUpdate(deviceModel.gateway.softwareVer, "1.1.4")) {
            return new OperateResult(OperateResult.GW_VERSION_LOW);
        }
        MqttOperation mqttOperation = getMqttOperation(deviceModel);
        // A request of 2 toggles: a stored value of 0 sends 1, and any other value sends 0.
        if (operate == 2) {//切换情况下
            mqttOperation.value = deviceModel.value == 0 ? 1 : 0;
        } else {
            mqttOperation.value = operate;
        }
        // Dangerous sensors can only be set to 1. The already-open and already-closed checks
        // compare the raw request, so a toggle (2) never hits them. Curtains skip them.
        if (DeviceManager.getDeviceManager().isDangerousSensor(deviceModel.type) && operate != 1) {
            return new OperateResult(OperateResult.CANT_CLOSE_FOR_SECURITY);
        } else if (operate == 1 && deviceModel.value == 1 && !deviceModel.type.equals("curtain")) {
            return new OperateResult(OperateResult.ALREADY_OPEN);
        } else if (operate == 0 && deviceModel.value == 0 && !deviceModel.type.equals("curtain")) {
            return new OperateResult(OperateResult.ALREADY_CLOSE);
        }
        OperateResult operateResult;
        // Curtains send touch together with its opposite touch_1. Open (1) sends touch 1 and
        // touch_1 0, and close (0) sends the reverse; any other value leaves touch_1's value unset
        // here.
        if ("curtain".equals(deviceModel.type)) {
            MqttOperation mqttOperation2 = new MqttOperation();
            mqttOperation2.operation = "touch_1";
            if (mqttOperation.value == 1) {
                mqttOperation2.value = 0;
            } else if (mqttOperation.value == 0) {
                mqttOperation2.value = 1;
            }
            operateResult = operate(deviceModel, mqttOperation, mqttOperation2);
        } else {
            operateResult = operate(deviceModel, mqttOperation);
        }
        return operateResult;
    }
    public MqttOperation getMqttOperation(DeviceModel deviceModel){
        // Maps a device to the key its set command uses. Multi-channel switches use switch,
        // switch_1 or switch_2 by lightIndex. An unknown type returns an operation with no key
        // set.
        MqttOperation mqttOperation = new MqttOperation();
        if (deviceModel.type.equals("light_sw_1")) {
            mqttOperation.operation = "switch";
        } else if (deviceModel.type.equals("light_sw_2") || deviceModel.type.equals("light_sw_3")) {
            if (deviceModel.lightIndex == 0) {
                mqttOperation.operation = "switch";
            } else if (deviceModel.lightIndex == 1) {
                mqttOperation.operation = "switch_1";
            } else if (deviceModel.lightIndex == 2) {
                mqttOperation.operation = "switch_2";
            }
        }else if(deviceModel.type.equals("power_sw")){
            mqttOperation.operation = "power_switch";
        }else if(deviceModel.type.equals("door_lock_1")){
            mqttOperation.operation = "lock";
        }else if(deviceModel.type.equals("curtain")){
            mqttOperation.operation = "touch";
        }else if(deviceModel.type.equals("pir")){
            mqttOperation.operation = "work_status";
        }else if(deviceModel.type.equals("energy_sw")){
            mqttOperation.operation = "relay";
        }else if(deviceModel.type.equals("door")){
            mqttOperation.operation = "alert";
        }
        return mqttOperation;
    }

    public MqttOperation getAlertMqttOperation(DeviceModel deviceModel){
        // Key of each alert sensor's reading, the same key setDevStatus reads; addLinkage uses it
        // for conditions.
        MqttOperation mqttOperation = new MqttOperation();
        if(deviceModel.type.equals("gas")){
            mqttOperation.operation = "gas_value";
        }else if(deviceModel.type.equals("smoke")){
            mqttOperation.operation = "smoke_value";
        }else if(deviceModel.type.equals("water")){
            mqttOperation.operation = "water_value";
        }else if(deviceModel.type.equals("door")){
            mqttOperation.operation = "door_value";
        }else if(deviceModel.type.equals("pir")) {
            mqttOperation.operation = "pir_value";
        }
        return mqttOperation;
    }

    public OperateResult operate(final DeviceModel deviceModel, final MqttOperation... mqttOperations) {
        // Sends one set command holding every given key and value for the device. A closed
        // connection starts reConnect and returns MQTT_EXCEPTION without sending. An offline
        // device or gateway is reported only after the command has been published.
        if (!mqttClient.isConnected()) {
            reConnect();
            return new OperateResult(OperateResult.MQTT_EXCEPTION);
        }
        // Door locks can only be opened. The list shows 1 at once and falls back to 0 after
        // REFRESH_DOOR_LOCK_TIME, because setDevStatus stores no value for locks.
        if (deviceModel.type.equals("door_lock_1")) {
            if (mqttOperations[0].value == 0) {
                return new OperateResult(OperateResult.CANT_CLOSE_DOOR_LOCK);
            }
            deviceModel.value = 1;
            mainActivity.getPresenter().deviceAdapter.notifyDataSetChanged();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deviceModel.value = 0;
                    mainActivity.getPresenter().deviceAdapter.notifyDataSetChanged();
                }
            }, REFRESH_DOOR_LOCK_TIME);
        }
        String uuid = deviceModel.gateway.uuid;
        JSONObject jsonMessage = new JSONObject();
        JSONObject jsonSensor = new JSONObject();
        try {
            jsonMessage.put("cmd", SET_DEV);
            jsonMessage.put("model", "ZBX5");
            jsonMessage.put("seq", 23);
            jsonMessage.put("uuid", uuid);
            jsonSensor.put("mac", deviceModel.mac);
            jsonSensor.put("dev_type", deviceModel.type);
            for (MqttOperation mqttOperation : mqttOperations) {
                jsonSensor.put(mqttOperation.operation, mqttOperation.value);
            }
            jsonMessage.put("set_dat", jsonSensor);
            jsonMessage.put("time", System.currentTimeMillis() / 1000);

            publish(uuid, jsonMessage.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return new OperateResult(OperateResult.EXCEPTION);
        }

        if (deviceModel.online == 0) {
            return new OperateResult(OperateResult.OFFLINE);
        }else if (deviceModel.gateway.online == 0) {
            return new OperateResult(OperateResult.GATEWAY_OFFLINE);
        }
        // door sensors are re-read right after sending, so the list shows their new state.
        if (deviceModel.type.equals("door")) {
            try {
                getDevInfo(deviceModel.gateway.uuid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new OperateResult(OperateResult.SUCCESS);
    }

    public OperateResult operate(YKCenterModel ykModel, String srcCode) {
        // Sends an infrared code through the controller. seq carries the uid so that only this
        // user feels the result vibration, and time is in milliseconds here.
        String uuid = ykModel.getUuid();
        JSONObject jsonMessage = new JSONObject();
        JSONObject jsonSensor = new JSONObject();
        try {
            jsonMessage.put("cmd", IR_CMD);
            jsonMessage.put("model", "IR_Control");
            jsonMessage.put("seq", UserManager.getUserManager().getCurrentUser().uid);
            jsonMessage.put("uuid", uuid);
            jsonSensor.put("mac",ykModel.getMac());
            jsonSensor.put("network_status",1);
            jsonSensor.put("record",srcCode);
            jsonMessage.put("record_data",jsonSensor);
            jsonMessage.put("time",System.currentTimeMillis());
            publishIR(uuid,jsonMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return new OperateResult(OperateResult.EXCEPTION);
        }
        return new OperateResult(OperateResult.SUCCESS);
    }
    public OperateResult YKLearn(YKCenterModel ykModel) {
        // Puts the controller into learning mode with IRSTART. Progress and the learned code
        // arrive as IR_CMD and IR_CMD_LEARN replies.
        String uuid = ykModel.getUuid();
        JSONObject jsonMessage = new JSONObject();
        JSONObject jsonSensor = new JSONObject();
        try {
            jsonMessage.put("cmd", IR_CMD);
            jsonMessage.put("model", "IR_Control");
            jsonMessage.put("seq", UserManager.getUserManager().getCurrentUser().uid);
            jsonMessage.put("uuid", uuid);
            jsonSensor.put("mac",ykModel.getMac());
            jsonSensor.put("network_status",1);
            jsonSensor.put("record","IRSTART");
            jsonMessage.put("record_data",jsonSensor);
            jsonMessage.put("time",System.currentTimeMillis());
            publishIR(uuid,jsonMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return new OperateResult(OperateResult.EXCEPTION);
        }
        return new OperateResult(OperateResult.SUCCESS);
    }
    public OperateResult YKStopLearn(YKCenterModel ykModel) {
        // Ends learning mode with IRSTOP.
        String uuid = ykModel.getUuid();
        JSONObject jsonMessage = new JSONObject();
        JSONObject jsonSensor = new JSONObject();
        try {
            jsonMessage.put("cmd", IR_CMD);
            jsonMessage.put("model", "IR_Control");
            jsonMessage.put("seq", UserManager.getUserManager().getCurrentUser().uid);
            jsonMessage.put("uuid", uuid);
            jsonSensor.put("mac",ykModel.getMac());
            jsonSensor.put("network_status",1);
            jsonSensor.put("record","IRSTOP");
            jsonMessage.put("record_data",jsonSensor);
            jsonMessage.put("time",System.currentTimeMillis());
            publishIR(uuid,jsonMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return new OperateResult(OperateResult.EXCEPTION);
        }
        return new OperateResult(OperateResult.SUCCESS);
    }
    public void deleteDev(DeviceModel deviceModel) {
        // Asks the gateway to remove the device. The DELETE_DEV reply then clears its stored rooms
        // and its entry in the equipment cache.
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("cmd", DELETE_DEV);
            jsonMessage.put("model", "ZBX5");
            jsonMessage.put("seq", UserManager.getUserManager().getCurrentUser().uid);
            jsonMessage.put("uuid", deviceModel.gateway.uuid);
            JSONObject sensor_remove = new JSONObject();
            sensor_remove.put("mac", deviceModel.mac);
            sensor_remove.put("dev_type", deviceModel.type);
            jsonMessage.put("sensor_remove", sensor_remove);
            jsonMessage.put("time", System.currentTimeMillis() / 1000);
            publish(deviceModel.gateway.uuid, jsonMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addDev(String uuid, String devMac, String name, @Nullable Integer roomId, @Nullable Integer roomId1, @Nullable Integer roomId2, @Nullable Integer roomId3, String type) {
        // room_id, room_id1, room_id2 and room_id3 are each sent only when not null, and key4
        // devices are flagged with is_key4. The gateway answers with ADD_DEV.
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("cmd", ADD_DEV);
            jsonMessage.put("model", "ZBX5");
            jsonMessage.put("seq", UserManager.getUserManager().getCurrentUser().uid);
            jsonMessage.put("uuid", uuid);
            jsonMessage.put("mac", devMac);
            jsonMessage.put("name", name);
            if (roomId != null)
                jsonMessage.put("room_id", roomId);
            if (roomId1 != null)
                jsonMessage.put("room_id1", roomId1);
            if (roomId2 != null)
                jsonMessage.put("room_id2", roomId2);
            if (roomId3 != null)
                jsonMessage.put("room_id3", roomId3);
            if ("key4".equals(type))
                jsonMessage.put("is_key4", 1);
            jsonMessage.put("time", System.currentTimeMillis() / 1000);
            publish(uuid, jsonMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addTimer(String uuid, int sceneId, String time, String repeatDay) {
        // Scene timer: the gateway runs the scene at execute_time on repeat_day. GET_TIMER replies
        // carrying scene_id have this shape.
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("cmd", ADD_TIMER);
            jsonMessage.put("model", "ZBX5");
            jsonMessage.put("seq", UserManager.getUserManager().getCurrentUser().uid);
            jsonMessage.put("uuid", uuid);
            jsonMessage.put("scene_id", sceneId);
            jsonMessage.put("execute_time", time);
            jsonMessage.put("repeat_day", repeatDay);
            jsonMessage.put("time", System.currentTimeMillis() / 1000);
            publish(uuid, jsonMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void addTimer(String uuid, String mac, String devType, MqttOperation mqttOperation, String time, String repeatDay) {
        // Device timer: the key and value come from mqttOperation, and curtains also get touch_1
        // opposite to that value.
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("cmd", ADD_TIMER);
            jsonMessage.put("model", "ZBX5");
            jsonMessage.put("seq", UserManager.getUserManager().getCurrentUser().uid);
            jsonMessage.put("uuid", uuid);
            jsonMessage.put("mac", mac);
            jsonMessage.put("dev_type", devType);
            jsonMessage.put(mqttOperation.operation, mqttOperation.value);
            if (devType.equals("curtain")) {
                if (mqttOperation.value == 1)//开
                    jsonMessage.put("touch_1", 0);
                else jsonMessage.put("touch_1", 1);
            }
            jsonMessage.put("execute_time", time);
            jsonMessage.put("repeat_day", repeatDay);
            jsonMessage.put("time", System.currentTimeMillis() / 1000);
            publish(uuid, jsonMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getTimer(String uuid) throws JSONException {
        // Requests all timers; the GET_TIMER case merges each entry of the reply.
        JSONObject jsonMessage = new JSONObject();
        jsonMessage.put("cmd", GET_TIMER);
        jsonMessage.put("model", "ZBX5");
        jsonMessage.put("seq", 23);
        jsonMessage.put("uuid", uuid);
        jsonMessage.put("time", System.currentTimeMillis() / 1000);
        publish(uuid, jsonMessage.toString());
    }

    public void deleteTimer(String uuid, int timerId) {
        // The timer leaves the local list only when the DELETE_TIMER reply reports remove_res 0.
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("cmd", DELETE_TIMER);
            jsonMessage.put("model", "ZBX5");
            jsonMessage.put("seq", UserManager.getUserManager().getCurrentUser().uid);
            jsonMessage.put("uuid", uuid);
            jsonMessage.put("timer_id", timerId);
            jsonMessage.put("time", System.currentTimeMillis() / 1000);
            publish(uuid, jsonMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getLinkage(String uuid) throws JSONException {
        // Requests all linkages; the GET_LINKAGE case merges each entry of the reply.
        JSONObject jsonMessage = new JSONObject();
        jsonMessage.put("cmd", GET_LINKAGE);
        jsonMessage.put("model", "ZBX5");
        jsonMessage.put("seq", 23);
        jsonMessage.put("uuid", uuid);
        jsonMessage.put("time", System.currentTimeMillis() / 1000);
        publish(uuid, jsonMessage.toString());
    }

    public void deleteLinkage(String uuid, int linkid) {
        // The linkage leaves the local list only when the DELETE_LINKAGE reply reports remove_res
        // 0.
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("cmd", DELETE_LINKAGE);
            jsonMessage.put("model", "ZBX5");
            jsonMessage.put("seq", UserManager.getUserManager().getCurrentUser().uid);
            jsonMessage.put("uuid", uuid);
            jsonMessage.put("linkage_id", linkid);
            jsonMessage.put("time", System.currentTimeMillis() / 1000);
            publish(uuid, jsonMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendQrLoginResult(String id, int accept, int appType, String mac) {
        // Answers a login request from a set-top box with this user's uid, the request id, the
        // decision and the session value held by NetManager.
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("cmd", QR_LOGIN);
            jsonMessage.put("uid", UserManager.getUserManager().getCurrentUser().uid);
            jsonMessage.put("id", id);
            jsonMessage.put("result", accept);
            jsonMessage.put("cookie", NetManager.USER_SESSION);
            jsonMessage.put("app_type", appType);
            publishOTT(mac, jsonMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getScene(String uuid) throws JSONException {
        // The GET_SCENE case merges the reply after first dropping this gateway's old scenes.
        JSONObject jsonMessage = new JSONObject();
        jsonMessage.put("cmd", GET_SCENE);
        jsonMessage.put("model", "ZBX5");
        jsonMessage.put("seq", 23);
        jsonMessage.put("uuid", uuid);
        jsonMessage.put("time", System.currentTimeMillis() / 1000);
        publish(uuid, jsonMessage.toString());
    }

    public void clearMainActivity() {
        // Detaches the screen, so later replies skip the UI work that checks mainActivity for
        // null.
        mainActivity = null;
    }

    public boolean isCoonected() {
        // Returns false when no client has been created yet.
        if (mqttClient != null) {
            return mqttClient.isConnected();
        }
        return false;
    }

    public void deleteGateway(String uuid) {
        // Sent with gw_reset 1. Local cleanup runs in the DELETE_GATEWAY_SERVER case.
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("cmd", DELETE_GATEWAY);
            jsonMessage.put("model", "ZBX5");
            jsonMessage.put("seq", UserManager.getUserManager().getCurrentUser().uid);
            jsonMessage.put("uuid", uuid);
            jsonMessage.put("gw_reset", 1);
            jsonMessage.put("time", System.currentTimeMillis() / 1000);
            publish(uuid, jsonMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void restartGateway(String uuid) {
        // The RESTART_GATEWAY reply uses res 1 for a started restart.
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("cmd", RESTART_GATEWAY);
            jsonMessage.put("model", "ZBX5");
            jsonMessage.put("seq", UserManager.getUserManager().getCurrentUser().uid);
            jsonMessage.put("uuid", uuid);
            jsonMessage.put("time", System.currentTimeMillis() / 1000);
            publish(uuid, jsonMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //将Key4的某个按钮关联到情景
    public void setKey4Button(Key4Model key4Model, BaseSceneModel sceneModel, int index) {
        // Rebuilds all four bindings, because the command sends the full button set. Each button
        // keeps its device, or else its scene, and button index (1 to 4) takes the scene. Example:
        // index 2 with buttons D0, S1, unbound, D3 sends D0, the new scene, nothing, D3.
        Object  deviceModel0;
        Object deviceModel1;
        Object deviceModel2;
        Object deviceModel3;
        if (key4Model.deviceModel0 != null)
            deviceModel0 = key4Model.deviceModel0;
        else
            deviceModel0 = key4Model.sceneModel0;

        if (key4Model.deviceModel1 != null)
            deviceModel1 = key4Model.deviceModel1;
        else
            deviceModel1 = key4Model.sceneModel1;

        if (key4Model.deviceModel2 != null)
            deviceModel2 = key4Model.deviceModel2;
        else
            deviceModel2 = key4Model.sceneModel2;

        if (key4Model.deviceModel3 != null)
            deviceModel3 = key4Model.deviceModel3;
        else
            deviceModel3 = key4Model.sceneModel3;

        // index is 1-based while the slots are 0-based. An index outside 1 to 4 resends the
        // current bindings unchanged.
        switch (index) {
            case 1:
                deviceModel0 = sceneModel;
                break;
            case 2:
                deviceModel1 = sceneModel;
                break;
            case 3:
                deviceModel2 = sceneModel;
                break;
            case 4:
                deviceModel3 = sceneModel;
                break;
        }
        setKey4Button(key4Model.gateway.uuid, key4Model.key4Id, deviceModel0, deviceModel1, deviceModel2, deviceModel3);
    }

    /**
     * 将Key4的某个按钮关联到设备
     *
     * @param key4Model   原本的Key4配置
     * @param deviceModel 替换值
     * @param index       按钮序号（1-4）
     */
    public void setKey4Button(Key4Model key4Model, DeviceModel deviceModel, int index) {
        // Same as the scene version, except that the chosen button is bound to a device.
        Object deviceModel0;
        Object deviceModel1;
        Object deviceModel2;
        Object deviceModel3;
        if (key4Model.deviceModel0 != null)
            deviceModel0 = key4Model.deviceModel0;
        else
            deviceModel0 = key4Model.sceneModel0;

        if (key4Model.deviceModel1 != null)
            deviceModel1 = key4Model.deviceModel1;
        else
            deviceModel1 = key4Model.sceneModel1;

        if (key4Model.deviceModel2 != null)
            deviceModel2 = key4Model.deviceModel2;
        else
            deviceModel2 = key4Model.sceneModel2;

        if (key4Model.deviceModel3 != null)
            deviceModel3 = key4Model.deviceModel3;
        else
            deviceModel3 = key4Model.sceneModel3;

        switch (index) {
            case 1:
                deviceModel0 = deviceModel;
                break;
            case 2:
                deviceModel1 = deviceModel;
                break;
            case 3:
                deviceModel2 = deviceModel;
                break;
            case 4:
                deviceModel3 = deviceModel;
                break;
        }
        setKey4Button(key4Model.gateway.uuid, key4Model.key4Id, deviceModel0, deviceModel1, deviceModel2, deviceModel3);
    }

    private void setKey4Button(String uuid, int key4Id, @Nullable Object o1, @Nullable Object o2, @Nullable Object o3, @Nullable Object o4) {
        // Writes key4_0 to key4_3 only for non-null slots, so an unbound button is left out of the
        // command. The SET_KEY_4_BUTTON reply reports the result.
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("cmd", SET_KEY_4_BUTTON);
            jsonMessage.put("model", "ZBX5");
            jsonMessage.put("seq", UserManager.getUserManager().getCurrentUser().uid);
            jsonMessage.put("uuid", uuid);
            jsonMessage.put("key4_id", key4Id);
            if (o1 != null) {
                setKey4ButtonJSON(jsonMessage, o1, 0);
            }
            if (o2 != null) {
                setKey4ButtonJSON(jsonMessage, o2, 1);
            }
            if (o3 != null) {
                setKey4ButtonJSON(jsonMessage, o3, 2);
            }
            if (o4 != null) {
                setKey4ButtonJSON(jsonMessage, o4, 3);
            }
            jsonMessage.put("time", System.currentTimeMillis() / 1000);
            publish(uuid, jsonMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setKey4ButtonJSON(JSONObject jsonObject, Object o, int index) throws JSONException {
        // A DeviceModel writes mac, dev_type and its channel index. Any other object is cast to
        // BaseSceneModel and writes scene_id.
        JSONObject key41 = new JSONObject();
        String name = "";
        switch (index) {
            case 0:
                name = "key4_0";
                break;
            case 1:
                name = "key4_1";
                break;
            case 2:
                name = "key4_2";
                break;
            case 3:
                name = "key4_3";
                break;
        }
        jsonObject.put(name, key41);
        if (o instanceof DeviceModel) {
            DeviceModel d1 = (DeviceModel) o;
            key41.put("mac", d1.mac);
            key41.put("dev_type", d1.type);
            key41.put("index", d1.lightIndex);
        } else {
            key41.put("scene_id", ((BaseSceneModel) o).id);
        }
    }

    public void getOTTMusicList(String mac) {
        // The reply arrives as GET_MUSIC_LIST and replaces that box's music list.
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("cmd", GET_MUSIC_LIST);
            jsonMessage.put("mac", mac);
            publishOTT(mac, jsonMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playMusic(String mac, int musicId, String title, String artist) {
        // play, continue, pause and stop send the music id. The box reports the new state back
        // through OPERATE_MUSIC.
        JSONObject jsonObject = getMusicJSON(mac, "play", musicId, title, artist);
        publishOTT(mac, jsonObject.toString());
    }

    public void continueMusic(String mac, int musicId, String title, String artist) {
        JSONObject jsonObject = getMusicJSON(mac, "continue", musicId, title, artist);
        publishOTT(mac, jsonObject.toString());
    }

    public void pauseMusic(String mac, int musicId, String title, String artist) {
        JSONObject jsonObject = getMusicJSON(mac, "pause", musicId, title, artist);
        publishOTT(mac, jsonObject.toString());
    }

    public void stopMusic(String mac, int musicId, String title, String artist) {
        JSONObject jsonObject = getMusicJSON(mac, "stop", musicId, title, artist);
        publishOTT(mac, jsonObject.toString());
    }

    public void previousMusic(String mac, int musicId, String title, String artist) {
        // previous and next pass null, so getMusicJSON leaves music_id out.
        JSONObject jsonObject = getMusicJSON(mac, "previous", null, title, artist);
        publishOTT(mac, jsonObject.toString());
    }

    public void nextMusic(String mac, int musicId, String title, String artist) {
        JSONObject jsonObject = getMusicJSON(mac, "next", null, title, artist);
        publishOTT(mac, jsonObject.toString());
    }

    private JSONObject getMusicJSON(String mac, String operate, @Nullable Integer musicId, String title, String artist) {
        // A null musicId leaves out the music_id key.
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("cmd", OPERATE_MUSIC);
            jsonMessage.put("mac", mac);
            jsonMessage.put("operate", operate);
            jsonMessage.put("music_title", title);
            jsonMessage.put("music_artist", artist);
            if (musicId != null) jsonMessage.put("music_id", musicId.intValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonMessage;
    }


    public void setOnMusicOperateListener(OnMusicOperateListener onMusicOperateListener) {
        this.onMusicOperateListener = onMusicOperateListener;
    }

    public OnMusicOperateListener getOnMusicOperateListener() {
        return onMusicOperateListener;
    }

    private class SetInviteTask extends AsyncTask {
        /**
         * Sends the invitation answer to the server off the UI thread: 1 to accept, -1 to decline,
         * as the dialog buttons pass.
         */
        private int id;
        private int status;

        public SetInviteTask(int id, int status) {
            this.id = id;
            this.status = status;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().setInviteStatus(id, status);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Nothing is shown once the main screen is gone. Otherwise SERVER_EXCEPTION shows a
            // network error, success reloads the families when the invite was accepted, fail shows
            // a generic failure, and any other text is shown as it came.
            if (mainActivity == null) {
                return;
            }
            String result = o.toString();
            if (result.equals("SERVER_EXCEPTION")) {
                Toast.makeText(ActivityManager.getActivityManager().getCurrentActivity(), R.string.internet_exception, Toast.LENGTH_SHORT).show();
            } else if (result.equals("success")) {
                if (status == 1) {
                    mainActivity.getPresenter().getFamily();
                }
            } else if ("fail".equals(result)) {
                Toast.makeText(ActivityManager.getActivityManager().getCurrentActivity(), R.string.fail, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ActivityManager.getActivityManager().getCurrentActivity(), result, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
