/*
 * Runs the main smart-home screen for MainActivity. It logs the user in or sends them to the login
 * screen, loads the family list, and for the current family loads the rooms, gateway devices,
 * cameras and infrared remotes. Taps on the device grid become MQTT commands, dialogs or
 * remote-control screens. Rooms, gateways, cameras and remotes are read from the local greenDAO
 * database when the version saved in SharedPreferences is at least the family's version and no
 * clear flag is set; otherwise an AsyncTask fetches them and writes the result back. After the
 * rooms load, the gateway, camera and remote loads start in turn. EventBus messages from MQTT, P2P
 * camera calls and other screens are handled in onEventMainThread, and fields hold dialog and
 * pending-operation state between those events.
 */
package com.BRIRARO.jishismart.presenter;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.DeviceAdapter;
import com.BRIRARO.jishismart.adapter.FamilyAdapter;
import com.BRIRARO.jishismart.adapter.RoomAdapter;
import com.BRIRARO.jishismart.adapter.SceneAdapter;
import com.BRIRARO.jishismart.contract.MainContract;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.greendao.UserInfoDao;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.RoomModel;
import com.BRIRARO.jishismart.model.UserInfo;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.RoomManager;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.model.manager.YKManager;
import com.BRIRARO.jishismart.util.Chatter;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.GreenDaoManager;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.MyRecognizerListener;
import com.BRIRARO.jishismart.util.MySynthesizerListener;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;
import com.BRIRARO.jishismart.view.MainActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MenuItem;
import com.BRIRARO.jishismart.model.CameraModel;
import com.BRIRARO.jishismart.model.UserModel;
import com.BRIRARO.jishismart.model.YKCenterModel;
import com.BRIRARO.jishismart.model.manager.DeviceManager;
import com.BRIRARO.jishismart.util.YKCenter.IDeviceControllerListener;
import com.BRIRARO.jishismart.view.Fragment.MonitorFragment;
import com.cydara.entity.ThirdPartyLoginResult;
import com.cydara.http.HttpMethods;
import com.cydara.http.HttpSender;
import com.cydara.subscribers.SubscriberListener;
import com.p2p.core.P2PHandler;
import com.p2p.core.P2PSpecial.HttpSend;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CompoundButton;
import com.BRIRARO.jishismart.greendao.model.RoomInfo;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.EnergySocketDM;
import com.BRIRARO.jishismart.model.MqttOperation;
import com.BRIRARO.jishismart.model.SensorDM;
import com.BRIRARO.jishismart.model.YKModel;
import com.BRIRARO.jishismart.util.OnSwitchChangeListener;
import com.BRIRARO.jishismart.util.OperateResult;
import com.BRIRARO.jishismart.view.Activity.AirConditionActivity;
import com.BRIRARO.jishismart.view.Activity.AlertActivity;
import com.BRIRARO.jishismart.view.Activity.DeviceActivity;
import com.BRIRARO.jishismart.view.Activity.FanActivity;
import com.BRIRARO.jishismart.view.Activity.NetBoxActivity;
import com.BRIRARO.jishismart.view.Activity.ProjectorActivity;
import com.BRIRARO.jishismart.view.Activity.TVActivity;
import com.BRIRARO.jishismart.view.Activity.TVBoxActivity;
import com.BRIRARO.jishismart.view.Activity.YkCustomActivity;
import com.BRIRARO.jishismart.widget.DragGridView;
import java.util.Arrays;
import com.BRIRARO.jishismart.model.manager.CameraManager;
import com.BRIRARO.jishismart.util.Manager.BroadcastManager;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.app.Dialog;
import android.graphics.Paint;
import android.net.wifi.WifiInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import com.BRIRARO.jishismart.adapter.WifiScanAdapter;
import com.BRIRARO.jishismart.model.WifiModel;
import com.BRIRARO.jishismart.view.Activity.ByApHotActivity;
import com.BRIRARO.jishismart.view.Activity.CameraConnectActivity;
import com.BRIRARO.jishismart.view.Activity.YKCodeAPIActivity;
import com.BRIRARO.jishismart.view.Activity.YKWifiConfigActivity;
import com.BRIRARO.jishismart.view.Activity.ZxingActivity;
import com.BRIRARO.jishismart.widget.NormalDialog;
import android.app.Activity;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import com.BRIRARO.jishismart.model.SceneModel;
import com.BRIRARO.jishismart.model.manager.WidgetUserManager;
import com.BRIRARO.jishismart.util.EnUtils;
import com.BRIRARO.jishismart.util.Manager.VibratorManager;
import com.BRIRARO.jishismart.view.Activity.JSWidget;
import com.BRIRARO.jishismart.view.Activity.SpeakActivity;
import com.BRIRARO.jishismart.view.Fragment.SceneFragment;
import com.BRIRARO.jishismart.model.GatewayModel;
import android.graphics.Bitmap;
import com.BRIRARO.jishismart.MyApp;
import com.BRIRARO.jishismart.greendao.model.CameraInfo;
import com.BRIRARO.jishismart.util.Manager.SettingsManager;
import com.BRIRARO.jishismart.view.Activity.GatewayActivity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import com.BRIRARO.jishismart.greendao.model.YKInfo;
import com.BRIRARO.jishismart.util.YKCenter.http.YkanSDKManager;
import com.BRIRARO.jishismart.view.Activity.AddGatewayActivity;
import com.BRIRARO.jishismart.view.Activity.MessageActivity;
import com.bumptech.glide.request.target.Target;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 首页逻辑
 */
public class MainPresenter extends BasePresenter implements MainContract.Presenter, Chatter {
    /**
     * Retry budget for a monitor call. PreCall sets it to 0, and the busy (reason 1) and timeout
     * (reason 10) reject cases each add one and redial only while it is at most 1.
     */
    private int CallCount;
    /**
     * Camera id typed in the add-camera dialog. It is kept in a field because the next step runs
     * later, in the DEV_STATUS event handler.
     */
    private String addCamera_cameraId;
    /**
     * Camera name from the add-camera dialog, kept until the DEV_STATUS handler passes it to
     * editPass.
     */
    private String addCamera_cameraName;
    /**
     * Random string from Tools.getStringRandom. It replaces the camera's default password while
     * the camera is being added, and is later stored on the server and in the local camera table.
     */
    private String addCamera_cameraPass;
    /**
     * Room id resolved from the spinner position when the add-camera dialog is confirmed; read
     * again by the DEV_STATUS handler.
     */
    private int addCamera_roomId;
    /**
     * Set by editPass and set back to null once the SET_CAMERA_PASSWORD_COMPLETE event has been
     * handled; while null, that event is ignored here.
     */
    private String cameraId;
    /**
     * Camera name for the pending password change, used when the follow-up server call is made.
     */
    private String cameraName;
    /**
     * Index into the current room's camera list. PreCall records it, and the DEV_STATUS and reject
     * handlers dial that index again.
     */
    private int camera_index;
    /**
     * Created once by switchRoomDevice and afterwards only given new lists. Many methods here use
     * it without a null check, so switchRoomDevice has to run first.
     */
    public DeviceAdapter deviceAdapter;
    /**
     * Dialog showing an energy socket's readings; created on the first report and shown again for
     * later reports while the long-pressed MAC is still set.
     */
    private MAlertDialog energySocketDialog;
    /**
     * MAC of the socket whose parameters a long press requested. showEnergySocketMenu ignores
     * reports for other sockets, and closing the dialog sets this back to null.
     */
    private String energySocketMac;
    /**
     * Password field of the add-camera dialog, kept as a field so special characters can be
     * blocked on it.
     */
    private EditText etCameraPassword;
    public FamilyAdapter familyAdapter;
    /**
     * Last gateway firmware dialog; a new check dismisses it before showing another, so at most
     * one is on screen.
     */
    private MAlertDialog gatewayUpdateDialog;
    /**
     * The "ir" array of removeIR, read by stopDeletingDevice.
     */
    private JSONArray irrooms;
    /**
     * Chosen by editPass. True sends a successful password change to the server through
     * ModifyCameraPass; false registers a new camera through addCamera.
     */
    private boolean isSample;
    private Menu menu;
    private Menu menu1;
    private MySynthesizerListener mySynthesizerListener;
    /**
     * New plain-text camera password kept for the follow-up server call after the P2P change
     * succeeds.
     */
    private String newPass;
    private AdapterView.OnItemLongClickListener onDeviceLongClickListener;
    private AdapterView.OnItemClickListener onDeviceOperateListener;
    /**
     * True for 300 ms after a successful operation (see operateSucceed). While set, taps on
     * ordinary devices and curtains do nothing, so a double tap does not send two commands.
     */
    private boolean operated;
    private PopupMenu popupMenu;
    private PopupMenu popupMenu1;
    /**
     * Pending removals for stopDeletingDevice, as a JSON object with a "room" array of {room_id,
     * dev_mac}. removeIR holds an "ir" array of {room_id, ir_id}. While both are null, the
     * database step is skipped.
     */
    private JSONObject removeDev;
    private JSONObject removeIR;
    /**
     * Adapter for the room picture pager; rebuilt by initRoomViewPager, and changed in place by
     * the room add, remove and picture events.
     */
    private RoomAdapter roomAdapter;
    private int roomId;
    /**
     * Holds the roomId value of the last UPLOAD_IMG_SUCCESS event, which is then passed to
     * roomAdapter.editRoomPic.
     */
    public int room_index;
    /**
     * The "room" array of removeDev, read by stopDeletingDevice.
     */
    private JSONArray rooms;
    public SceneAdapter sceneAdapter;
    /**
     * Position chosen in the gateway spinner of the add-device dialog; -1 when nothing is chosen.
     * With -1 the OK button only shows a no-gateway toast.
     */
    private int selectGatewayIndex;
    private SpeechRecognizer speechRecognizer;
    private SpeechSynthesizer speechSynthesizer;
    private String ssid;
    /**
     * Views of the energy-socket dialog, kept as fields so setEnergySocketDialog can refresh them
     * when a newer report arrives.
     */
    Switch swDisableBtn;
    Switch swStatusAfterOn;
    TextView tvCurrent;
    TextView tvPower;
    TextView tvVoltage;
    /**
     * Tells the DEV_STATUS handler whether the status answer belongs to adding a camera (true) or
     * to opening the monitor (false). It is cleared when the answer is used or the camera is
     * saved.
     */
    private boolean isAddCamera = false;
    /**
     * Counts DEV_STATUS events. The handler acts only on every second one and resets it to 0 when
     * it acts.
     */
    private int count = 0;
    /**
     * Gate for the OK buttons of the add-camera and add-device dialogs. The duplicate-name checks
     * set it, so a name already used in the chosen room makes OK do nothing.
     */
    boolean doAdd = false;
    private final String TAG;

    public MainPresenter() {
        TAG = "JSHouse";
    }

    /**
     * Narrows the base presenter's view to MainActivity so the screen-specific calls below
     * compile; the cast fails for any other view type.
     */
    @Override
    public MainActivity getView() {
        return (MainActivity) super.getView();
    }

    /**
     * Fragment manager and transactions for the monitor fragment. callToMonitor commits through
     * ftx; removeFragment and releaseMonitor use ftx1.
     */
    private FragmentManager fm;
    private FragmentTransaction ftx, ftx1;

    /**
     * Picks one of three start paths. A user already held in memory goes straight to init. A saved
     * username and cookie, together with a network connection, start AutoLoginTask, which calls
     * init on success. Anything else opens LoginActivity and finishes this screen.
     */
    @Override
    public void checkLogin() {
        // Empty strings mean nothing was saved; the check below requires both values to be
        // non-empty.
        String name = SPManager.getSPManager().getUsername(getView());
        String cookie = SPManager.getSPManager().getCookie(getView());

        if (UserManager.getUserManager().getCurrentUser() != null) {
            getView().DoorRegiest();
            init();

        } else if(!"".equals(name)&&!"".equals(cookie)&& NetManager.getNetManager().isNetworkAvailable(getView())) {
            new AutoLoginTask(name, cookie).execute();
        } else {
            toActivity(LoginActivity.class);
            getView().finish();
        }
    }

    /**
     * Camera login, settings and user info are set up even offline. MQTT, the server id, the
     * family list and the unread count need a network, because each of them calls the server.
     */
    private void init() {
        loginCamera();
        initSettings();
        initUserinfo();

        if(NetManager.getNetManager().isNetworkAvailable(getView())) {
            // MQTT is initialised before getMqttServer and getFamily, whose results feed MQTT
            // state (serverId, gateway subscriptions).
            MqttManager.getMqttManager().init(getView());
            getMqttServer();
            getFamily();
            // true lets GetMessageTask show the "unread messages" dialog on this first load.
            getUnreadMessageCount(true);
            // The MQTT service is opened last, after its manager has been initialised above.
            getView().openMqttService();
        }
    }

    /**
     * Set on touch-down on one of the energy-socket switches and reset whenever a report refreshes
     * the dialog. Only a change made while it is true sends an MQTT command, so switch changes
     * made in code are not echoed to the socket.
     */
    public boolean isHandOperateSwitch;

    /**
     * Sizes the list view so that all family items fit without scrolling.
     */
    private void setListViewHigh(ListView listView) {
        if(listView != null) {
            // Rows are built from the adapter, measured unconstrained with measure(0, 0) and their
            // heights summed; the divider height is then added count + 1 times. Example: 3 rows of
            // 100 px with 2 px dividers give 2*4 + 300 = 308 px.
            int totalHeight = 0;
            // Creates the adapter when initFamily has not run yet, so the loop below has something
            // to count.
            if(familyAdapter == null) {
                familyAdapter = new FamilyAdapter(getView());
            }

            for(int i = 0; i < familyAdapter.getCount(); i++) {
                View listItem = familyAdapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = listView.getDividerHeight()*(familyAdapter.getCount() + 1) + totalHeight;
            listView.setLayoutParams(params);
        }
    }

    /**
     * Bound to the looper of the thread that builds the presenter. It runs the delayed update
     * checks, the 300 ms tap lock, the P2P_READY text clear and the event-handler bodies.
     */
    private Handler myHandler = new Handler();

    @Override
    public void checkUpdate() {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                checkUpdate(false);
            }
        };
        myHandler.postDelayed(r,10000L);
    }

    @Override
    public void getMqttServer() {
        new GetServerTask().execute();
    }

    @Override
    public void initSettings() {
        // Restores the saved current-family id before getFamily resolves the family list.
        SPManager.getSPManager().loadFamilyId(getView());
    }

    /**
     * Created when P2P is initialised in loginCamera or getCameraID. resolveCamera, PreCall and
     * addCameraBynet call setCheckStatus on it, so one of those logins must have run first.
     */
    private SettingListener settingListener;
    /**
     * Spinner positions for the add dialogs. roomIndex is shared by the add-camera, hotspot and
     * add-device dialogs and is set to -1 when each opens. roomIndex2 and roomIndex3 serve the
     * second and third keys of multi-key switches.
     */
    private int roomIndex = -1;
    private int roomIndex2 = -1;
    private int roomIndex3 = -1;

    @Override
    public void checkUpdate(boolean showToast) {
        if(NetManager.getNetManager().isNetworkAvailable(getView())) {
            new CheckUpdateTask(showToast).execute();
        }
    }

    /**
     * The server reports whether the gateway already belongs to a family; UploadGaetwayTask then
     * either opens AddGatewayActivity or explains that it is taken.
     */
    public void uploadGateway(String uuid, String mac) {
        new UploadGaetwayTask(uuid, mac).execute();
    }

    /**
     * Loads the infrared remotes from the local database when it is up to date, otherwise from the server.
     */
    public void getYKIR() {
        // Uses the database copy only when the saved remote version is at least the family's and
        // no clear flag is set. Example: saved 3 and family 4 go to the server; saved 4 and family
        // 4 read the database.
        final FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        if(familyModel != null) {
            int irVer = SPManager.getSPManager().getFamilyIrVer(getView(), familyModel.id);
            if (irVer >= familyModel.irVer && !SPManager.getSPManager().getYKIRIsClearSqlite(getView())) {

                // The database read runs on a new thread and reports through the listener
                // registered below. An empty remote_list there falls back to the server.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DaoHelper.getHelper().queryYKIRForFid(getView(), "" + FamilyManager.getFamilyManager().getCurrentFamily().id);
                    }
                }).start();
                DaoHelper.getHelper().setOnQueryYKCompleteListern(new DaoHelper.QueryComplete() {
                    @Override
                    public void onQueryComplete(JSONObject result) {
                        try {
                            if (result.getJSONArray("remote_list").length() <= 0) {
                                // Runs on the thread pool so it does not wait behind the tasks
                                // started with execute(), which share AsyncTask's one serial
                                // executor.
                                new GetYKIRTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                getYKComplete(result, familyModel.id, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                new GetYKIRTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private class GetYKIRTask extends AsyncTask {

        /**
         * Read when the task is constructed, so a family switched during the request still gets
         * the result stored under the original id.
         */
        private int familyId = FamilyManager.getFamilyManager().getCurrentFamily().id;

        public GetYKIRTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return NetManager.getNetManager().getYKIR(familyId);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                String result = o.toString();
                // The SERVER_EXCEPTION string is treated as a failed request, and only a toast is
                // shown.
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(R.string.internet_exception);
                } else {
                    // A body that is not JSON leaves json null, and getYKComplete still runs with
                    // it; its catch and finally then handle the failure.
                    JSONObject json = null;
                    try {
                        json = new JSONObject(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    getYKComplete(json, familyId, true);
                }
            }
        }
    }

    /**
     * Builds the remote lists from either source. A server result is first stored locally and the
     * clear flag reset, so the next getYKIR can read the database. The finally posts
     * GET_YK_COMPLETE whether resolving succeeded or not.
     */
    private void getYKComplete(JSONObject result, int fid, boolean isFromServer) {
        try {
            if (isFromServer) {
                SPManager.getSPManager().setYKIRIsClearSqlite(getActivity(), false);
                DaoHelper.getHelper().insertYKData(getView(), result, "" + fid);
            }
            // Empties the remote lists before resolveGetYKResult fills them again.
            clearYK();
            YKManager.getykManager().resolveGetYKResult(getView(), result);
            // Re-registers infrared MQTT handling and the grid-refresh listener once the remotes
            // are known.
            initIRMqtt();
            // Refreshes the grid of the room in view, then runs stopDeletingDevice, which also
            // re-attaches the click listeners.
            switchRoomDevice(RoomManager.getRoomManager().getCurrentRoom());
            stopDeletingDevice();
        } catch (Exception e) {
            e.printStackTrace();
            getView().showToast(R.string.exception);
            return;
        }finally {
            EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartGET_YK_COMPLETE"));
        }
    }

    /**
     * Clears the manager's lists and the current room's remote list. The current room must not be
     * null.
     */
    public void clearYK() {
        YKManager.getykManager().gizWifiDevices.clear();
        YKManager.getykManager().YKDevices.clear();
        RoomManager.getRoomManager().getCurrentRoom().yk.clear();
    }

    public void addYKIR(String name, String mac) {
        // name and mac are sent to the server with the current family id, which the task reads
        // when it is constructed.
        new addYKIR(name, mac).execute();
    }

    /**
     * Creates the download folder on external storage if mounted, otherwise in the cache dir.
     */
    private String initDownloadDir() {
        // Creates JSHouse/Download under external storage when it is mounted, otherwise under the
        // app cache dir. It returns "" if storage is not mounted and there is no view.
        String dirDown = "";
        String dirMain;
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (Environment.getExternalStorageState().equals("mounted")) {
            dirMain = Environment.getExternalStorageDirectory().getPath() + "/JSHouse";
            File fileMain = new File(dirMain);
            if (!fileMain.exists()) {
                fileMain.mkdir();
            }
            dirDown = dirMain + "/Download";
            File fileDown = new File(dirDown);
            if (!fileDown.exists()) {
                fileDown.mkdir();
            }
        } else if (getView() != null) {
            dirMain = getView().getCacheDir().getAbsolutePath() + "/JSHouse";
            File fileMain = new File(dirMain);
            if (!fileMain.exists()) {
                fileMain.mkdir();
            }
            dirDown = dirMain + "/Download";
            File fileDown = new File(dirDown);
            if (!fileDown.exists()) {
                fileDown.mkdir();
            }
        }
        return dirDown;
    }

    @Override
    public void getUnreadAlertCount() {
        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        // Without a current family no request is made and the badge is left as it is.
        if (familyModel != null) {
            new GetAlertTask(familyModel.id).execute();
        }
    }

    @Override
    public void getUnreadMessageCount(boolean isFirst) {
        // Needs a logged-in user, because the uid is read without a null check. isFirst decides
        // whether an unread dialog may appear.
        new GetMessageTask(UserManager.getUserManager().getCurrentUser().uid, isFirst).execute();
    }

    @Override
    public void initSpeech() {
        // The iFlytek utility is created before the synthesizer and recognizer, which are built
        // from it.
        SpeechUtility.createUtility(getView(), "appid=YOUR_IFLYTEK_APPID");
        initTTS();
        initRecognizer();
    }

    private void initTTS() {
        // Built once. The voice comes from the device locale's language; speed 65, volume 80 and
        // the cloud engine are fixed iFlytek parameters.
        if(speechSynthesizer == null) {
            speechSynthesizer = SpeechSynthesizer.createSynthesizer(getView(), null);
            String language = getView().getResources().getConfiguration().locale.getLanguage();
            String voicename = new Tools().getXunfeiVoiceName(language);
            speechSynthesizer.setParameter("voice_name", voicename);
            speechSynthesizer.setParameter("speed", "65");
            speechSynthesizer.setParameter("volume", "80");
            speechSynthesizer.setParameter("engine_type", "cloud");
        }
    }

    private void initRecognizer() {
        // Built once, for dictation ("iat") with plain-text results, in the language mapped from
        // the device locale.
        if(speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createRecognizer(getView(), null);
            speechRecognizer.setParameter("domain", "iat");
            String language = getView().getResources().getConfiguration().locale.getLanguage();
            String xunfeiLanguage = new Tools().getXunfeiLanguage(language);
            speechRecognizer.setParameter("language", xunfeiLanguage);
            speechRecognizer.setParameter("accent", "mandarin");
            speechRecognizer.setParameter("result_type", "plain");
        }
    }

    public MyRecognizerListener myRecognizerListener;

    @Override
    public void installApk(String url) {
        File apkfile = new File(url);
        String ext=apkfile.getName().substring(apkfile.getName().lastIndexOf(".")+1, apkfile.getName().length()).toLowerCase();
        if("apk".equals(ext)){
            Intent intent = new Intent();
            // Needed because the install screen is opened as a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(apkfile);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            getView().startActivity(intent);
        }
    }

    /**
     * Loads the rooms from the local database when it is up to date, otherwise from the server.
     */
    @Override
    public void initRooms() {
        // Loads rooms for the current family and keeps the room in view. With no family, the room,
        // pager dots and device grid are cleared instead.
        final FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        if(familyModel != null) {
            int roomVer = SPManager.getSPManager().getFamilyRoomVer(getView(), familyModel.id);
            RoomModel roomModel = RoomManager.getRoomManager().getCurrentRoom();
            // Position of the current room in the family's list, so the pager reopens on it; 0
            // when no room is selected yet.
            int roomIndex;
            if(roomModel != null) {
                roomIndex = familyModel.getRoomIndexById(roomModel.id);
            } else {
                roomIndex = 0;
            }

            // Same rule as for remotes: the database copy is used only when the saved room version
            // is at least the family's and the clear flag is unset.
            if (roomVer >= familyModel.roomVer && !SPManager.getSPManager().getRoomIsClearSqlite(getView())) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DaoHelper.getHelper().queryRoomForFid(getView(), "" + familyModel.id);
                    }
                }).start();
                // Copied into a final local because the anonymous listener below can only capture
                // final values.
                final int index = roomIndex;
                DaoHelper.getHelper().setOnQueryRoomCompleteListern(new DaoHelper.QueryComplete() {
                    @Override
                    public void onQueryComplete(JSONObject result) {
                        try {
                            if (result.getJSONArray("room_list").length() <= 0) {
                                new GetRoomTask(familyModel.id, index).execute();
                            } else {
                                // A non-empty local result goes through the same steps as
                                // GetRoomTask: resolve, build the pager, then load gateways,
                                // cameras and remotes.
                                RoomManager.getRoomManager().resolveGetRoomResult(getView(), result);
                                initRoomViewPager(index);
                                initGatewayDevices();
                                initCamera();
                                getYKIR();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                new GetRoomTask(familyModel.id, roomIndex).execute();
            }
        } else {
            RoomManager.getRoomManager().clearCurrentRoom();

            if(roomAdapter != null) {
                roomAdapter.clear();
            }

            // Removes the pager dots so no dots remain for the rooms just cleared.
            getView().getRoomsFragment().layoutDots.removeAllViews();

            if(deviceAdapter != null) {
                deviceAdapter.clear();
            }
        }
    }

    /**
     * Builds one ImageView per room of the current family, attaches the adapter and page listener,
     * then moves to pos. Changing a page also switches the device grid and camera icon to the new
     * room.
     */
    private void initRoomViewPager(int pos) {
        List<ImageView> listRoomPics = new ArrayList<>();

        for(RoomModel roomModel: FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
            ImageView roomPic = new ImageView(getView());
            // Prefixes the stored file name with the image base URL from the system property
            // jishismart.img or its default. Example: "a.jpg" becomes base +
            // "Public/img/room/a.jpg". The model field itself is overwritten.
            roomModel.room_img = System.getProperty("jishismart.img", "http://smarthome.example/") + "Public/img/room/" + roomModel.room_img;
            UserInfoDao userInfoDao = GreenDaoManager.getInstance().getNewSession().getUserInfoDao();
            String room_img = null;
            // Cached room pictures are stored in the UserInfo table under the room id.
            UserInfo userInfo = userInfoDao.load(Long.parseLong(String.valueOf(roomModel.id)));
            if(userInfo != null) {
                room_img = userInfo.getRoom_img();
            }

            // a locally cached picture is stored as Base64
            if(room_img != null) {
                try {
                    Glide.with(getView()).load(Base64.decode(room_img, 0)).skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().centerCrop().into(roomPic);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(roomModel.room_img.length() > 0) {
                // Without a cached picture, GetRoomPic downloads and caches it for next time,
                // while Glide shows the remote image now, falling back to the default room image
                // on error.
                new GetRoomPic(roomModel.room_img, roomModel.id).execute();
                Glide.with(getView()).load(roomModel.room_img).dontAnimate().centerCrop().skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE).error(R.mipmap.living_room).into(roomPic);
            } else {
                // No picture at all: the default living-room image is used.
                roomPic.setBackgroundResource(R.mipmap.living_room);
            }

            listRoomPics.add(roomPic);
        }

        roomAdapter = new RoomAdapter(getView(), listRoomPics);
        getView().getRoomsFragment().setRoomAdapter(roomAdapter);
        getView().getRoomsFragment().setRoomPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The pager position is the room's index in the family list, so the same index
                // selects the current room, its name, its dot, its devices and its cameras.
                RoomManager.getRoomManager().setCurrentRoom(position);
                getView().getRoomsFragment().setRoomName(FamilyManager.getFamilyManager().getCurrentFamily().rooms.get(position).name);
                getView().getRoomsFragment().moveDot(position);
                switchRoomDevice(RoomManager.getRoomManager().getCurrentRoom());
                switchRoomCamera(RoomManager.getRoomManager().getCurrentRoom());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        // One dot per room, or 1 when there is no family.
        getView().getRoomsFragment().initViewPagerDots(familyModel != null ? familyModel.rooms.size() : 1);
        // Position 0 needs no move, because a new pager starts on its first page.
        if(pos != 0) {
            getView().getRoomsFragment().moveDot(pos);
            getView().getRoomsFragment().vpRooms.setCurrentItem(pos);
        }
        // The name comes from the page actually shown; with no family a fixed default name is
        // used.
        getView().getRoomsFragment().setRoomName(familyModel != null ? familyModel.rooms.get(getView().getRoomsFragment().vpRooms.getCurrentItem()).name : "\u5ba2\u5385");
    }

    @Override
    public void startDownloading(float version, String url){
        // Without a network nothing is downloaded and no message is shown.
        if(NetManager.getNetManager().isNetworkAvailable(getView())){
            new DownloadTask(version, url).execute();
        }
    }

    @Override
    public String getCurrentRoomName() {
        // Requires a current room; there is no null check.
        return RoomManager.getRoomManager().getCurrentRoom().name;
    }

    @Override
    public ArrayList<ImageView> getAllRoomPic() {
        ArrayList<ImageView> listRoomPic = new ArrayList<>();
        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();

        if(familyModel != null) {
            for(RoomModel roomModel: familyModel.rooms) {
                ImageView roomPic = new ImageView(getView());
                UserInfoDao userInfoDao = GreenDaoManager.getInstance().getNewSession().getUserInfoDao();
                String room_img = null;

                try {
                    // A room with no cached record makes load return null; the exception is caught
                    // and room_img stays null, so the next branches apply.
                    room_img = userInfoDao.load(Long.parseLong(String.valueOf(roomModel.id))).getRoom_img();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(room_img != null) {
                    Glide.with(getView()).load(Base64.decode(room_img, 0)).skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().centerCrop().into(roomPic);
                } else if(roomModel.room_img.length() > 0) {
                    new GetRoomPic(roomModel.room_img, roomModel.id).execute();
                    Glide.with(getView()).load(roomModel.room_img).dontAnimate().centerCrop().skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE).error(R.mipmap.living_room).into(roomPic);
                } else {
                    roomPic.setImageResource(R.mipmap.living_room);
                }

                listRoomPic.add(roomPic);
            }
        }

        return listRoomPic;
    }

    @Override
    public int getCurrentRoomType() {
        return 0;
    }

    /**
     * Asks for the family's unread alert count and shows it as a badge.
     */
    private class GetAlertTask extends AsyncTask {
        private int familyId;

        public GetAlertTask(int familyId) {
            this.familyId = familyId;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return NetManager.getNetManager().getUnreadAlertCount(familyId);
        }

        @Override
        protected void onPostExecute(Object o) {
            if(getView() != null) {
                String result = o.toString();
                // Only a numeric body is used, so an error text never reaches parseInt.
                if(!result.equals("SERVER_EXCEPTION") && (new Tools()).isNumeric(result)) {
                    int unreadAlertCount = Integer.parseInt(result);
                    getView().setUnreadAlertCount(unreadAlertCount);
                }
            }
        }
    }

    /**
     * Fetches the MQTT server record for MqttManager.
     */
    private class GetServerTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return NetManager.getNetManager().getMqttServer();
        }

        @Override
        protected void onPostExecute(Object o) {
            if(getView() != null) {
                String result = o.toString();
                // "fail" and the fixed error text are the other failure answers besides
                // SERVER_EXCEPTION; only a different body is parsed for its id.
                if(!result.equals("SERVER_EXCEPTION") && !"fail".equals(result) && !"code错误".equals(result)) {
                    try {
                        JSONObject jsonServer = new JSONObject(result);
                        MqttManager.getMqttManager().serverId = jsonServer.getInt("id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    @Override
    public void initGatewayDevices() {
        final FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        if (familyModel != null) {
            int oldgwver = SPManager.getSPManager().getFamilyGatewayDeviceVer(getView(), familyModel.id);
            if (oldgwver >= familyModel.gatewayDeviceVer && !SPManager.getSPManager().getGWIsClearSqlite(getView())) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DaoHelper.getHelper().queryGatewayForFid(getView(), "" + familyModel.id, false);
                    }
                }).start();
                DaoHelper.getHelper().setOnQueryGWCompleteListern(new DaoHelper.QueryComplete() {
                    @Override
                    public void onQueryComplete(JSONObject jsonObject) {
                        try {
                            // A local gateway_list with entries is used as is; an empty one is
                            // treated as no cache.
                            if (jsonObject.getJSONArray("gateway_list").length() > 0) {
                                getGatewayComplete(jsonObject, familyModel.id, false);
                            } else {
                                new GetGatewayDevicesTask(familyModel.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // Runs on the thread pool so it does not queue behind tasks on the serial
                // executor.
                new GetGatewayDevicesTask(familyModel.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    /**
     * A server result is first saved locally and the clear flag reset. Then devices are resolved,
     * gateway info is requested over MQTT and the grid is refreshed. GET_DEV_COMPLETE is posted
     * from the finally, so listeners hear even about a failure.
     */
    private void getGatewayComplete(JSONObject jsonObject, int fid, boolean isFromNet) {
        try {
            if (isFromNet) {
                SPManager.getSPManager().setGWIsClearSqlite(getView(), false);
                DaoHelper.getHelper().insertGatewayData(getView(), jsonObject, "" + fid);
            }
            DeviceManager.getDeviceManager().resolveGetGWDevResult(getView(), jsonObject);
            MqttManager.getMqttManager().getGatewayInfo();
            switchRoomDevice(RoomManager.getRoomManager().getCurrentRoom());
            stopDeletingDevice();
        } catch (Exception e) {
            e.printStackTrace();
            getView().showToast(getView().getString(R.string.exception));
        } finally {
            EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartGET_DEV_COMPLETE"));
        }
    }

    @Override
    public void initCameraClickListener(final ImageView ivCamera) {
        // With more than one camera in the room, a popup lists them with item ids index + 1;
        // otherwise the first camera is called directly.
        ivCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RoomModel CurrentRoom = RoomManager.getRoomManager().getCurrentRoom();
                final List<CameraModel> listCameras = CurrentRoom.cameras;
                popupMenu = new PopupMenu(getView(), ivCamera);
                menu = popupMenu.getMenu();

                if (listCameras.size() > 1) {
                    for (int i = 0; i < listCameras.size(); i++) {
                        menu.add(0, i + 1, 0, listCameras.get(i).name);
                    }
                    popupMenu.show();
                    popmenulistener();
                } else {
                    callToMonitor(0);
                }

            }
        });
    }

    private void popmenulistener() {
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Menu ids start at 1 so that 0 is never used; subtracting 1 gets back the list
                // index. Example: the third camera has id 3 and index 2.
                int position = item.getItemId() - 1;
                callToMonitor(position);
                // false leaves the menu to its default handling after the click.
                return false;

            }
        });

    }

    /**
     * Opens the monitor for the camera at position, or first forces a password change when the
     * camera still has the default one.
     */
    private void callToMonitor(final int position) {
        final CameraModel cameraModel = RoomManager.getRoomManager().getCurrentRoom().cameras.get(position);
        // A camera still using the default password must get a new one before it can be viewed
        if ("123".equals(cameraModel.password)) {
            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
            final View modifyview = getView().getLayoutInflater().inflate(R.layout.layout_modify_password, null);
            builder.setContentView(modifyview);
            builder.setTitle(getView().getString(R.string.update_pass))
                    .setPositiveButton(getView().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditText ensurepass = (EditText) modifyview.findViewById(R.id.edit_enturepass);
                            EditText passWard = (EditText) modifyview.findViewById(R.id.edit_newpass);
                            // At least 6 characters is required; the error stays on the field and
                            // no change is sent.
                            if (passWard.getText().length() < 6) {
                                passWard.setError(getView().getString(R.string.password_length_incorrect));
                            } else {
                                // Both fields are compared after trimming, so surrounding spaces
                                // do not count as a mismatch.
                                if (passWard.getText().toString().trim().equals(ensurepass.getText().toString().trim())) {
                                    dialog.dismiss();
                                    // Passwords that Tools.isSimplePass rejects are refused with a
                                    // toast after the dialog closes.
                                    boolean isSimplePass = new Tools().isSimplePass(passWard.getText().toString().trim());
                                    if (isSimplePass) {
                                        getView().showToast(R.string.pass_too_simple);
                                    } else {
                                        // isSample true means a successful P2P change is then
                                        // saved on the server through ModifyCameraPass, not
                                        // registered as a new camera.
                                        editPass("" + cameraModel.cameraId, "123", passWard.getText().toString().trim(), RoomManager.getRoomManager().getCurrentRoom().id, cameraModel.name, true, false);
                                    }
                                } else {
                                    ensurepass.setError(getView().getString(R.string.password_not_confirm));
                                }
                            }

                        }
                    });
            builder.setNegativeButton(R.string.btn_cancel, null);
            builder.create().show();
        } else {
            Bundle camerabundle = new Bundle();
            // The index is passed so MonitorFragment knows which camera of the current room to
            // show.
            camerabundle.putInt("camera_index", position);
            MonitorFragment monitorFragment = new MonitorFragment();
            monitorFragment.setArguments(camerabundle);
            fm = getView().getSupportFragmentManager();
            ftx = fm.beginTransaction();
            // On the back stack, so Back removes the monitor; the "monitor" tag is how
            // removeFragment and releaseMonitor find it.
            ftx.addToBackStack(null);
            ftx.replace(getView().getRoomsFragment().monitor.getId(), monitorFragment, "monitor");
            getView().setMonitorFragment(monitorFragment);
            ftx.commit();
        }
    }

    @Override
    public void switchRoomDevice(@Nullable RoomModel roomModel) {
        if (deviceAdapter == null) {
            if (roomModel == null) {
                deviceAdapter = new DeviceAdapter(getView(), new ArrayList<>(), new ArrayList<>());
            } else {
                deviceAdapter = new DeviceAdapter(getView(), roomModel.devices, roomModel.yk);
            }
            deviceAdapter.setShowNetStatus(true);
            deviceAdapter.setShowAlert(true);
            getView().getRoomsFragment().setGridViewDevices(deviceAdapter);
        } else {
            if (roomModel == null) {
                deviceAdapter.setData(new ArrayList<>(), new ArrayList<>());
            } else {
                deviceAdapter.setData(roomModel.devices, roomModel.yk);
            }
            deviceAdapter.notifyDataSetChanged();
        }
        // Shows or hides the empty-room view to match the new data.
        notifyEmpty();
    }

    @Override
    public void loginCamera() {
        UserModel userModel = UserManager.getUserManager().getCurrentUser();
        // The text "null" counts as missing, as well as an empty string.
        if (!"".equals(userModel.session1) && !userModel.session1.equals("null")) {
            settingListener = new SettingListener();
            P2PHandler.getInstance().p2pInit(getView().getApplication(), new P2PListener(), settingListener);
            // The session values are parsed as long and cast to int, which keeps the low 32 bits.
            // Example: "4294967295" becomes -1.
            boolean res = P2PHandler.getInstance().p2pConnect(userModel.camera_userid, (int) Long.parseLong(userModel.session1), Integer.parseInt(userModel.session2), Integer.parseInt(userModel.camera_verify1), (int) Long.parseLong(userModel.camera_verify2));
            Log.e("connect", "res =" + res);
        } else {
            getCameraID();
        }
    }

    /**
     * Logs into the camera service with an email login built from the username. On success it
     * initialises P2P, connects, and saves the new credentials on the server so the next
     * loginCamera can reuse them.
     */
    private void getCameraID() {
        SubscriberListener<ThirdPartyLoginResult> subscriberListener = new SubscriberListener<ThirdPartyLoginResult>() {

            @Override
            public void onStart() {

            }

            @Override
            public void onNext(ThirdPartyLoginResult o) {
                o.getError_code();
                // Same narrowing as in loginCamera: long parse, then cast to int.
                int session = (int) Long.parseLong(o.getSessionID());
                int session2 = (int) Long.parseLong(o.getSessionID2());
                settingListener = new SettingListener();
                P2PHandler.getInstance().p2pInit(getView().getApplication(), new P2PListener(), settingListener);
                P2PHandler.getInstance().p2pConnect(o.getUserID(), session, session2, Integer.parseInt(o.getP2PVerifyCode1()), (int) Long.parseLong(o.getP2PVerifyCode2()));
                // saveCameraInfo copies these values onto the current user only after the server
                // confirms it stored them.
                new saveCameraInfo(UserManager.getUserManager().getCurrentUser().uid,
                        o.getUserID(),
                        o.getP2PVerifyCode1(),
                        o.getP2PVerifyCode2(),
                        String.valueOf(session),
                        String.valueOf(session2)).execute();

            }

            @Override
            public void onError(String error_code, Throwable throwable) {
                Log.e("MainPresenter", "Connect Error:" + error_code + "throwable：" + throwable.getMessage());
            }
        };
        // Both HTTP helpers need the context before SpecialEmailLogin runs.
        HttpMethods.getInstance().initContext(getView());
        HttpSender.getInstance().initContext(getView());
        try {
            // The login name is the username with a fixed suffix appended.
            HttpSend.getInstance().SpecialEmailLogin(UserManager.getUserManager().getCurrentUser().username + "JSHouse0", subscriberListener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /*******************************红外***************************/
    public void initIRMqtt(){
        // initIR runs before the listener is registered, so state updates after that refresh the
        // grid.
        MqttManager.getMqttManager().initIR();
        setLisntern();
    }

    public void setLisntern(){
        // Each controller state update redraws the device grid, if it exists.
        MqttManager.getMqttManager().setOnDeviceControllerListener(new IDeviceControllerListener() {
            @Override
            public void updateDeviceState(YKCenterModel ykCenterModel) {
                if(deviceAdapter!=null){
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void stopDeletingDevice() {
        if (removeDev != null || removeIR != null) {
            try {
                rooms = removeDev.getJSONArray("room");
                irrooms = removeIR.getJSONArray("ir");
                if (rooms.length() > 0) {
                    List<String> remove = new ArrayList<>();
                    for (int i = 0; i < rooms.length(); i++) {
                        RoomInfo room = DaoHelper.getHelper().queryRoomfromRid(getView(), rooms.getJSONObject(i).getString("room_id"));
                        if (room != null) {
                            // Room MACs are kept as one comma-separated string. Example: "A,B,C"
                            // splits into [A, B, C].
                            List<String> devarr = Arrays.asList(room.getMac().split(","));
                            List<String> dev = new ArrayList<>(devarr);
                            // Returning here also skips the listener setup below for this call.
                            if (dev.size() <= 0) {
                                return;
                            }
                            JSONArray jsonArray = rooms.getJSONObject(i).getJSONArray("dev_mac");
                            for (int j = 0; j < jsonArray.length(); j++) {
                                String dev_mac = (String) jsonArray.get(j);
                                // Matches are collected in one list shared by all rooms in the
                                // array, then removed from this room's list.
                                for (String s : dev) {
                                    if (dev_mac.equals(s)) {
                                        remove.add(s);
                                    }

                                }
                            }
                            // The rest is joined back with a trailing comma. Example: [A, B, C]
                            // minus [B] is stored as "A,C,".
                            dev.removeAll(remove);
                            String mac = "";
                            for (String s : dev) {
                                mac += s + ",";
                            }
                            room.setMac(mac);

                            // Saved with code 1, the same code every RoomInfo save in this file
                            // uses.
                            DaoHelper.getHelper().save(getView(), room, 1);
                        }
                    }

                }
                if (irrooms.length() > 0) {

                    List<String> remove = new ArrayList<>();
                    for (int i = 0; i < irrooms.length(); i++) {
                        RoomInfo room = DaoHelper.getHelper().queryRoomfromRid(getView(), irrooms.getJSONObject(i).getString("room_id"));
                        if (room != null) {
                            List<String> irarr = Arrays.asList(room.getIr_id().split(","));
                            List<String> ir = new ArrayList<>(irarr);
                            if (ir.size() <= 0) {
                                return;
                            }
                            JSONArray jsonArray = irrooms.getJSONObject(i).getJSONArray("ir_id");
                            for (int j = 0; j < jsonArray.length(); j++) {
                                // Remote ids arrive as JSON integers and are turned into text so
                                // they can be compared with the stored comma list.
                                String ir_id = (Integer) jsonArray.get(j) + "";
                                for (String s : ir) {
                                    if (ir_id.equals(s)) {
                                        remove.add(s);
                                    }

                                }
                            }
                            ir.removeAll(remove);
                            String ir_ids = "";
                            for (String s : ir) {
                                ir_ids += s + ",";
                            }
                            room.setIr_id(ir_ids);

                            DaoHelper.getHelper().save(getView(), room, 1);

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        //初始化设备点击操作监听
        if (onDeviceOperateListener == null) {
            // Created once and reused on later calls, so it reads the current room and adapter
            // when tapped rather than capturing them.
            onDeviceOperateListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    RoomModel currentRoom = RoomManager.getRoomManager().getCurrentRoom();
                    // Grid items are either DeviceModel (gateway devices) or YKModel (infrared
                    // remotes); anything else only releases the monitor.
                    Object obj = deviceAdapter.getItem(position);
                    if (currentRoom != null) {
                        if (obj instanceof DeviceModel) {//点击设备图标
                            final DeviceModel deviceModel = (DeviceModel) obj;
                            // One fixed MAC gets a two-button lock dialog that publishes raw
                            // commands to its gateway over MQTT.
                            if (deviceModel.mac.equals("00124B0011EE3921")) {
                                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
                                View v = LayoutInflater.from(getView()).inflate(R.layout.layout_door_lock, null);
                                Button btnOpen = v.findViewById(R.id.btnOpenLock);
                                btnOpen.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Open and close build the same message except for the
                                        // tran payload: cmd 2001, model, seq, the gateway uuid and
                                        // a timestamp, with the device's MAC and type under
                                        // set_dat.
                                        JSONObject jsonMessage = new JSONObject();
                                        JSONObject jsonSensor = new JSONObject();
                                        try {
                                            jsonMessage.put("cmd", 2001);
                                            jsonMessage.put("model", "ZBX5");
                                            jsonMessage.put("seq", 23);
                                            jsonMessage.put("uuid", deviceModel.gateway.uuid);
                                            jsonSensor.put("mac", deviceModel.mac);
                                            jsonSensor.put("dev_type", deviceModel.type);
                                            jsonSensor.put("tran", "7F0CA14EE6FA5606313233343536EB");
                                            jsonMessage.put("set_dat", jsonSensor);
                                            jsonMessage.put("time", System.currentTimeMillis());
                                            MqttManager.getMqttManager().publish(deviceModel.gateway.uuid, jsonMessage.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                Button btnClose = v.findViewById(R.id.btnCloseLock);
                                btnClose.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        JSONObject jsonMessage = new JSONObject();
                                        JSONObject jsonSensor = new JSONObject();
                                        try {
                                            jsonMessage.put("cmd", 2001);
                                            jsonMessage.put("model", "ZBX5");
                                            jsonMessage.put("seq", 23);
                                            jsonMessage.put("uuid", deviceModel.gateway.uuid);
                                            jsonSensor.put("mac", deviceModel.mac);
                                            jsonSensor.put("dev_type", deviceModel.type);
                                            jsonSensor.put("tran", "7f059f4EE6FA56A7");
                                            jsonMessage.put("set_dat", jsonSensor);
                                            jsonMessage.put("time", System.currentTimeMillis());
                                            MqttManager.getMqttManager().publish(deviceModel.gateway.uuid, jsonMessage.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                                builder.setContentView(v).setCanceledOnTouchOutside(true);
                                builder.create().show();
                            } else if ("door_lock_1".equals(deviceModel.type)) {
                                // pass holds the text "true" when a password has been set.
                                // Otherwise the user is offered the device screen to set one.
                                if ("true".equals(deviceModel.pass)) {
                                    LayoutInflater inflater = LayoutInflater.from(getView());
                                    final View v = inflater.inflate(R.layout.layout_finger_pass, null); //获取layout文件
                                    final EditText editText = v.findViewById(R.id.etFingerPw);
                                    new MAlertDialog.Builder(getView())
                                            .setTitle(R.string.finger_pw)
                                            .setContentView(v)
                                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    if (!"".equals(editText.getText().toString().trim())) {
                                                        dialogInterface.dismiss();
                                                        // Only a non-empty password is checked;
                                                        // CheckDoorPass opens the lock over MQTT if the
                                                        // server accepts it.
                                                        new CheckDoorPass(deviceModel.mac, editText.getText().toString().trim(), deviceModel).execute();
                                                    } else {
                                                        getView().showToast(getView().getString(R.string.finger_pw_et));
                                                    }
                                                }
                                            })
                                            .setNegativeButton(R.string.btn_cancel, null)
                                            .create().show();
                                } else {
                                    new MAlertDialog.Builder(getView())
                                            .setTitle(R.string.remind_msg)
                                            .setMessage(R.string.finger_no_pw)
                                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                    toActivityFinger(DeviceActivity.class, deviceModel.mac);
                                                }
                                            })
                                            .setNegativeButton(R.string.btn_cancel, null)
                                            .create().show();
                                }
                            } else {
                                // An alert sensor with an unseen alert shows when it fired and
                                // offers the alert list. It clears the flag and returns, so this
                                // tap sends no command.
                                if (DeviceManager.getDeviceManager().isAlertSensor(deviceModel.type)) {//报警传感器
                                    final SensorDM sensorDM = (SensorDM) deviceModel;
                                    if (sensorDM.alert == 1) {
                                        new MAlertDialog.Builder(getView()).setTitle("设备报警")
                                                .setMessage("[" + sensorDM.name + "]" + "在" + new Tools().getProbableTime(sensorDM.lastAlertTime) + "报警过，前去查看详细信息吗？")
                                                .setPositiveButton("查看", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        toActivity(AlertActivity.class);
                                                    }
                                                }).setNegativeButton(R.string.btn_cancel, null)
                                                .create().show();
                                        // Clearing the flag means the next tap on this sensor
                                        // reaches the normal operate path.
                                        sensorDM.alert = 0;
                                        deviceAdapter.notifyDataSetChanged();
                                        return;
                                    }
                                }
                                // Ignored while the 300 ms lock from operateSucceed is active.
                                if (!operated) {
                                    if (!deviceModel.type.equals("curtain")) {//普通设备
                                        // Ordinary devices get operate with value 2. Success gives
                                        // a short vibration and the tap lock; failure gives a long
                                        // vibration.
                                        if (MqttManager.getMqttManager().operate(deviceModel, 2).getCode() == OperateResult.SUCCESS) {
                                            operateSucceed();
                                        } else {
                                            vibrateNegative();
                                        }
                                    } else {//窗帘
                                        // Curtains open a dialog with close (value 0), stop and
                                        // open (value 1) buttons instead of acting on the tap.
                                        View v = getView().getLayoutInflater().inflate(R.layout.layout_curtain, null);
                                        ImageView ivCurtainClose = v.findViewById(R.id.ivCurtainClose);
                                        ivCurtainClose.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {//关帘
                                                OperateResult operateResult = MqttManager.getMqttManager().operate(deviceModel, 0);
                                                if (operateResult.getCode() == OperateResult.SUCCESS) {
                                                    operateSucceed();
                                                } else {
                                                    vibrateNegative();
                                                }
                                            }
                                        });
                                        ImageView ivCurtainStop = v.findViewById(R.id.ivCurtainStop);
                                        ivCurtainStop.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {//停帘
                                                // Stop sends touch and touch_1, both 0, in a single
                                                // operate call.
                                                MqttOperation mqttOperation = new MqttOperation("touch", 0);
                                                MqttOperation mqttOperation2 = new MqttOperation("touch_1", 0);
                                                OperateResult operateResult = MqttManager.getMqttManager().operate(deviceModel, mqttOperation, mqttOperation2);
                                                if (operateResult.getCode() == OperateResult.SUCCESS) {
                                                    operateSucceed();
                                                } else {
                                                    vibrateNegative();
                                                }
                                            }
                                        });
                                        ImageView ivCurtainOpen = v.findViewById(R.id.ivCurtainOpen);
                                        ivCurtainOpen.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {//开帘
                                                OperateResult operateResult = MqttManager.getMqttManager().operate(deviceModel, 1);
                                                if (operateResult.getCode() == OperateResult.SUCCESS) {
                                                    operateSucceed();
                                                } else {
                                                    vibrateNegative();
                                                }
                                            }
                                        });
                                        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                                .setTitle(deviceModel.name)
                                                .setContentView(v);
                                        builder.setCanceledOnTouchOutside(true);
                                        builder.create().show();
                                    }
                                }
                            }
                        } else if (obj instanceof YKModel) {//点击遥控器
                            // The remote's name, code, id, version and room go to the control
                            // screen as extras; the screen is chosen by the remote's type.
                            final YKModel ykModel = (YKModel) obj;
                            Intent intent = new Intent();
                            intent.putExtra("name", ykModel.name);
                            intent.putExtra("code", ykModel.code);
                            intent.putExtra("id", ykModel.id + "");
                            intent.putExtra("version", ykModel.version);
                            intent.putExtra("room", currentRoom.name);
                            // Types 0, 1, 2, 5, 6, 7 and 10 have their own screens; any other type
                            // opens the air-conditioner screen.
                            switch (ykModel.type) {
                                case 0:
                                    intent.setClass(getView(), YkCustomActivity.class);
                                    break;
                                case 1:
                                    intent.setClass(getView(), TVBoxActivity.class);
                                    break;
                                case 2:
                                    intent.setClass(getView(), TVActivity.class);
                                    break;
                                case 7:
                                    intent.setClass(getView(), AirConditionActivity.class);
                                    break;
                                case 10:
                                    intent.setClass(getView(), NetBoxActivity.class);
                                    break;
                                case 6:
                                    intent.setClass(getView(), FanActivity.class);
                                    break;
                                case 5:
                                    intent.setClass(getView(), ProjectorActivity.class);
                                    break;
                                default:
                                    intent.setClass(getView(), AirConditionActivity.class);
                            }
                            // A running camera monitor is torn down before another screen opens.
                            releaseMonitor();
                            getView().startActivity(intent);
                        } else {
                            releaseMonitor();
                        }
                    } else {
                        releaseMonitor();
                    }
                }
            };
        }
        // Registered on every call, so the rooms fragment always has the listener after a refresh.
        getView().getRoomsFragment().setOnDeviceClickListener(onDeviceOperateListener);

        DragGridView.DrageOnItemLongClickListener drageOnItemLongClickListener = new DragGridView.DrageOnItemLongClickListener() {
            @Override
            public boolean onDrageItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                Object object = adapterView.getAdapter().getItem(position);
                if (object instanceof DeviceModel) {
                    final DeviceModel deviceModel = (DeviceModel) object;
                    if ("energy_sw".equals(deviceModel.type)) {
                        EnergySocketDM energySocketDM = (EnergySocketDM) deviceModel;
                        // Remembered so that only reports for this socket open the dialog.
                        energySocketMac = energySocketDM.mac;
                        MqttManager.getMqttManager().operate(energySocketDM, new MqttOperation[]{new MqttOperation("para_read", 1)});
                    }
                }
                // true consumes the long press for every item, not only energy sockets.
                return true;
            }
        };

        getView().getRoomsFragment().setOnDeviceLongClickListener(drageOnItemLongClickListener);
        // Any refresh through this method ends delete mode on the grid.
        deviceAdapter.setDeleting(false);
    }

    /**
     * Short vibration, then a 300 ms lock. operated blocks repeat taps and the selector is turned
     * off; both are restored when the delay ends.
     */
    private void operateSucceed() {
        vibratePositive();
        operated = true;
        deviceAdapter.setUseSelector(false);
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                operated = false;
                deviceAdapter.setUseSelector(true);
            }
        }, 300);
    }

    @Override
    public void showEnergySocketMenu(final EnergySocketDM energySocketDM) {
        getView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reports for sockets other than the long-pressed one are dropped.
                if (energySocketDM.mac.equals(energySocketMac)) {
                    // Reset before the switches are set from the report, so those changes do not
                    // send commands.
                    isHandOperateSwitch = false;
                    // A new dialog is built when none exists or the last one is closed; otherwise
                    // the open one is refreshed.
                    if (energySocketDialog == null || !energySocketDialog.isShowing()) {
                        View v = LayoutInflater.from(getView()).inflate(R.layout.layout_energy_socket,null);
                        swDisableBtn = v.findViewById(R.id.swDisableBtn);
                        swStatusAfterOn = v.findViewById(R.id.swStatusAfterOn);
                        tvCurrent = v.findViewById(R.id.tvCurrent);
                        tvVoltage = v.findViewById(R.id.tvVoltage);
                        tvPower = v.findViewById(R.id.tvPower);
                        setEnergySocketDialog(energySocketDM);
                        // A real touch sets the flag; returning false lets the switch handle the
                        // touch normally.
                        swDisableBtn.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    isHandOperateSwitch = true;
                                }
                                return false;
                            }
                        });
                        // The user's toggle is sent and then undone, so the switch shows the
                        // socket's state only after the next report. Example: unchecked, user
                        // taps: isChecked is true, key_enable 0 is sent, the switch goes back to
                        // unchecked.
                        OnSwitchChangeListener onDisableBtnImpl = new OnSwitchChangeListener() {
                            @Override
                            public void check(boolean isHandOperate) {
                                if (isHandOperate) {
                                    MqttManager.getMqttManager().operate(energySocketDM, new MqttOperation[]{new MqttOperation("key_enable", swDisableBtn.isChecked() ? 0 : 1)});
                                    swDisableBtn.setChecked(!swDisableBtn.isChecked());
                                }
                            }
                        };
                        swDisableBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                onDisableBtnImpl.check(isHandOperateSwitch);
                            }
                        });
                        // Same pattern for the power-on state: checked sends switch_attr 1, and
                        // the switch is flipped back until a report confirms.
                        OnSwitchChangeListener onStatusAfterOnImpl = new OnSwitchChangeListener() {
                            @Override
                            public void check(boolean isHandOperate) {
                                if (isHandOperate) {
                                    MqttManager.getMqttManager().operate(energySocketDM, new MqttOperation[]{new MqttOperation("switch_attr", swStatusAfterOn.isChecked() ? 1 : 0)});
                                    swStatusAfterOn.setChecked(!swStatusAfterOn.isChecked());
                                }
                            }
                        };
                        swStatusAfterOn.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    isHandOperateSwitch = true;
                                }
                                return false;
                            }
                        });
                        swStatusAfterOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                onStatusAfterOnImpl.check(isHandOperateSwitch);
                            }
                        });
                        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                .setTitle(energySocketDM.name)
                                .setContentView(v)
                                .setCanceledOnTouchOutside(true);
                        energySocketDialog = builder.create();
                        // Closing the dialog forgets the MAC, so later reports do not reopen it
                        // until another long press.
                        energySocketDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                energySocketMac = null;
                            }
                        });
                        energySocketDialog.show();
                    } else {
                        // Reached when the stored dialog exists but is hidden; it is shown again
                        // and then refreshed.
                        if (!energySocketDialog.isShowing()) {
                            energySocketDialog.show();
                        }
                        setEnergySocketDialog(energySocketDM);
                    }
                }
            }
        });
    }

    /*根据传入的实体对象设置Dialog属性*/
    private void setEnergySocketDialog(EnergySocketDM energySocketDM) {
        // Maps the report onto the dialog: the disable switch is on when isEnableBtn is not 1, and
        // the power-on switch is on when statusAfterOn is 1.
        swDisableBtn.setChecked(energySocketDM.isEnableBtn != 1);
        swStatusAfterOn.setChecked(energySocketDM.statusAfterOn == 1);
        tvCurrent.setText(energySocketDM.current);
        tvVoltage.setText(energySocketDM.voltage);
        tvPower.setText(energySocketDM.power);
    }

    @Override
    public void notifyEmpty() {
        RoomModel r = RoomManager.getRoomManager().getCurrentRoom();
        if (r != null) {
            if (r.devices.size() == 0&&r.yk.size()==0) {
                getView().getRoomsFragment().showEmpty();
            } else {
                getView().getRoomsFragment().hideEmpty();
            }
        } else {
            getView().getRoomsFragment().showEmpty();
        }
    }


    @Override
    public void registerEventBus() {
        // Must be paired with unregisterEventBus, otherwise events keep reaching this presenter.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final EventMessage eventMessage) {
        myHandler.post(new Runnable() {
            @Override
            public void run() {

                String action = eventMessage.getAction();

                if (action.equals("com.BRIRARO.jishismartADD_DEV_COMPLETE")) {
                    // The sender can ask for the grid to be rebuilt for the current room;
                    // otherwise only a redraw happens.
                    boolean doSwich = (boolean) eventMessage.get("switchCurrentRoom", false);
                    if (doSwich) {
                        switchRoomDevice(RoomManager.getRoomManager().getCurrentRoom());
                    }
                    deviceAdapter.notifyDataSetChanged();
                    notifyEmpty();



                } else if (action.equals("com.BRIRARO.jishismartADD_CAMERA_COMPLETE")) {
                    // Shows the camera icon only when the current room has cameras; requires a
                    // current room.
                    RoomModel r = RoomManager.getRoomManager().getCurrentRoom();
                    if (r.cameras.size() > 0) {
                        getView().getRoomsFragment().showCamera();
                    } else {
                        getView().getRoomsFragment().hideCamera();
                    }

                }  else if (action.equals("com.BRIRARO.jishismartREFRESH_GATEWAY")) {
                    initGatewayDevices();
                } else if (action.equals("com.BRIRARO.jishismartADD_IR_COMPLETE")){
                    //刷新遥控界面(添加遥控)
                    deviceAdapter.notifyDataSetChanged();
                    notifyEmpty();
                } else if (action.equals("com.BRIRARO.jishismartREFRESH_YK")){

                    getYKIR();
                } else if (action.equals("com.BRIRARO.jishismartREFRESH_CAMERA")) {
                    //刷新摄像机
                    initCamera();
                } else if (action.equals("com.BRIRARO.jishismartREFRESH_ALERT")) {
                    //刷新摄像机告警
                    getUnreadAlertCount();
                }else if (action.equals("com.BRIRARO.jishismartREFRESH_MESSAGE")) {
                    //刷新消息
                    getUnreadMessageCount(false);
                } else if (action.equals("com.BRIRARO.jishismartREFRESH_FAMILY")) {
                    //刷新家
                    getFamily();
                } else if (action.equals("com.BRIRARO.jishismartREFRESH_ROOMS")) {
                    //刷新房间
                    initRooms();
                } else if (action.equals("com.BRIRARO.jishismartGET_FAMILY_COMPLETE")) {
                    // The family list is resized to fit every row, then redrawn.
                    setListViewHigh(getView().lvFamily);
                    familyAdapter.notifyDataSetChanged();
                }else if(action.equals("DEV_STATUS")){
                       count++;
                       // status 1 is treated as online and 0 as offline; other values do nothing.
                       int status = (int) eventMessage.get("status", 0);
                    // Acts only on every second DEV_STATUS. Example: the first event sets count to
                    // 1 and does nothing; the second reaches 2, acts and resets to 0.
                    if(count>=2){
                        count=0;
                        // Opening the monitor: offline shows a message in the monitor, online
                        // dials camera_index.
                        if(!isAddCamera) {
                            if (status == 0) {
                                getView().getMonitorFragment().setContent(getView().getString(R.string.camera_offline));
                            } else if (status == 1) {
                                callDevice(camera_index);
                            }
                        }else {
                            // Adding a camera: the flag is cleared, and an online camera gets its
                            // default password replaced with the random one.
                            isAddCamera=false;
                            if (status == 0) {
                               getView().showToast(getView().getString(R.string.camera_offline));
                            } else if (status == 1) {//添加摄像机时设备在线，修改默认密码
                                editPass(addCamera_cameraId,"123",addCamera_cameraPass,addCamera_roomId,addCamera_cameraName,false,false);
                           }

                        }

                    }
                }else if (action.equals("com.BRIRARO.jishismartEDIT_HEAD_COMPLETE")) {
                    String head = null;
                    try {
                        // The saved head picture is Base64 text in a file named after the
                        // username. If it is missing or empty, the head is loaded from its URL.
                        head = Tools.readFile(getView(), UserManager.getUserManager().getCurrentUser().username);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (head != null && !"".equals(head)) {
                        byte[] bytes = Base64.decode(head, Base64.DEFAULT);
                        getView().setUserHead(bytes);
                    } else {

                        Glide.with(getView()).load(UserManager.getUserManager().getCurrentUser().
                                head).dontAnimate().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(getView().ivHead);
                    }
                } else if (action.equals(BroadcastManager.P2P_ACCEPT)) {
                    // 清除显示提示信息
                    getView().getMonitorFragment().setContent("");
                    //开始视频和监听
                    EventBus.getDefault().post(new EventMessage(BroadcastManager.CAMEARA_VB));
                } else if (action.equals(BroadcastManager.P2P_READY)) {//对方已经准备接受
                    // Ready means the camera accepted; playback starts, the message clears after 1
                    // s and the refresh button appears. Nothing happens if the monitor view is
                    // gone.
                    if (MonitorFragment.pView != null) {

                        getView().setSpeakEnable(false);

                        getView().getMonitorFragment().tvContent.append(getView().getString(R.string.ready_minitor));
                        MonitorFragment.pView.sendStartBrod();//发送开始播放


                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getView().getMonitorFragment().setContent("");
                            }
                        }, 1000);
                        getView().getMonitorFragment().hideViewWrapper();
                        getView().getMonitorFragment().showBtnRefresh();
                    }
                } else if (action.equals(BroadcastManager.P2P_REJECT)) {
                    //拒绝，退出
                    getView().setSpeakEnable(true);
                    // A rejected call is ended, the speak button is enabled again and the reason
                    // is shown.
                    P2PHandler.getInstance().reject();
                    getView().getMonitorFragment().showViewWrapper();
                    getView().getMonitorFragment().showBtnRefresh();
                    // BroadcastManager.Reject_Reson selects the message; only reasons 1 and 10
                    // redial.
                    switch (BroadcastManager.Reject_Reson) {
                        case 0:
                            // 密码错误
                            getView().getMonitorFragment().setContent(getView().getString(R.string.pass_error));
                            break;
                        case 1:
                            // 其他客户连接
                            getView().getMonitorFragment().setContent(getView().getString(R.string.camera_busy));
                            // This retry shares CallCount with the timeout retry, so a busy
                            // camera is called again at most once.
                            CallCount++;
                            if (CallCount <= 1) {
                                callDevice(camera_index);//未连上重新连一次
                            }
                            break;
                        case 2:
                            // 未知错误
                            getView().getMonitorFragment().setContent(getView().getString(R.string.unknow_error));
                            break;
                        case 3:
                            getView().getMonitorFragment().setContent(getView().getString(R.string.camera_userid_invaild));
                            break;
                        case 4:
                            getView().getMonitorFragment().setContent(getView().getString(R.string.userid_invaild));
                            break;
                        case 5:
                            getView().getMonitorFragment().setContent(getView().getString(R.string.camera_userid_invaild));
                            break;
                        case 6:
                            getView().getMonitorFragment().setContent(getView().getString(R.string.camera_offline));
                            break;
                        case 7:
                            getView().getMonitorFragment().setContent(getView().getString(R.string.not_message));
                            break;
                        case 9:
                            getView().getMonitorFragment().setContent(getView().getString(R.string.camera_hungup));
                            break;
                        case 10:
                            getView().getMonitorFragment().setContent(getView().getString(R.string.connect_timeout));
                            // A timeout redials once while CallCount is still at most 1, with a
                            // "connecting again" message.
                            CallCount++;
                            if (CallCount <= 1) {
                                Log.e("monitor", "first monitor fail");
                                getView().getMonitorFragment().setContent(getView().getString(R.string.second_connect));
                                callDevice(camera_index);
                            }
                            break;
                        case 13:
                            getView().getMonitorFragment().setContent(getView().getString(R.string.connect_fail_remind));
                            break;
                        default:
                            getView().getMonitorFragment().setContent(getView().getString(R.string.monitor_disconnect));
                            break;
                    }
                } else if (action.equals(BroadcastManager.FinishMonitor)) {
                    // Removes the monitor fragment without posting KillMonitor (compare
                    // releaseMonitor).
                    removeFragment();
                } else if (action.equals("com.BRIRARO.jishismartEDIT_NICK_COMPLETE")) {
                    getView().setNick(UserManager.getUserManager().getCurrentUser().name);
                } else if (action.equals("com.BRIRARO.jishismartADD_ROOM_SUCCESS")) {



                    // A new room gets a dot and a page, and the pager moves to it as the last
                    // page.
                    getView().getRoomsFragment().addDot();
                    roomAdapter.add();
                    //切换到添加的房间
                    getView().getRoomsFragment().setCurrentPage(roomAdapter.getCount() - 1);






                } else if (action.equals("com.BRIRARO.jishismartREMOVE_ROOM_SUCCESS")) {
                    // Position -1 is passed on as is when the event carries no position.
                    int position = (int) eventMessage.get("position", -1);
                    roomAdapter.remove(position);
                    getView().getRoomsFragment().removeDot();
                    getView().getRoomsFragment().setCurrentPage(0);
                } else if (action.equals("com.BRIRARO.jishismartEDIT_ROOM_NAME_SUCCESS")) {
                    int roomId = (int) eventMessage.get("roomId", -1);
                    String roomName = (String) eventMessage.get("roomName", -1);
                    // The title changes only if the renamed room is in view; the model is renamed
                    // in every case.
                    if (RoomManager.getRoomManager().getCurrentRoom().id == roomId) {
                        getView().getRoomsFragment().setRoomName(roomName);
                    }
                    // Looks up the room's list position by id. A missing id is not checked here.
                    int p = FamilyManager.getFamilyManager().getRoomPositionById(roomId);
                    RoomModel r = FamilyManager.getFamilyManager().getCurrentFamily().rooms.get(p);
                    r.name = roomName;
                } else if (action.equals("com.BRIRARO.jishismartUPLOAD_IMG_SUCCESS")) {
                 room_index = (int) eventMessage.get("roomId", -1);
                    roomAdapter.editRoomPic(room_index, (String) eventMessage.get("roomUrl", -1));
                    roomAdapter.notifyDataSetChanged();
                } else if (action.equals("com.BRIRARO.jishismartACK_SET_CAMERA_PASSWORD_COMPLETE")) {
                    // Codes 9996, 9998 and 9999 hide the loading indicator with their own message;
                    // 9997 changes nothing; any other code shows an unknown error.
                    int result = (int) eventMessage.get("result", 0);
                    switch (result) {
                        case 9996:
                            //无权修改用户密码
                            getView().hideLoading();
                            getView().showToast(R.string.permission_error);
                            break;
                        case 9997:
                            break;
                        case 9998:
                            //修改用户密码失败
                            getView().hideLoading();
                            getView().showLongToast(R.string.modifypass_error);
                            break;
                        case 9999:
                            //验证原密错误
                            getView().hideLoading();
                            getView().showToast(R.string.prepass_error);
                            break;
                        default:
                            //其他未知错误
                            getView().hideLoading();
                            getView().showToast(R.string.unknow_error);
                            break;
                    }
                } else if (action.equals("com.BRIRARO.jishismartSET_CAMERA_PASSWORD_COMPLETE") && cameraId != null) {
                    // Only a change editPass asked for: the camera list screen changes passwords
                    // too, and its answer comes under the same name.
                    int result = (int) eventMessage.get("result", 0);
                    switch (result) {
                        case 0:
                            getView().hideLoading();
                            // Set by editPass: a default-password change on an existing camera is
                            // saved with ModifyCameraPass; one made while adding goes to
                            // addCamera.
                            if (isSample) {
                                new ModifyCameraPass(Integer.valueOf(cameraId),
                                        cameraName, newPass).execute();
                            } else {
                               addCamera(cameraName, Integer.valueOf(cameraId), newPass, roomId);
                            }
                            break;
                        default:
                            getView().hideLoading();
                            getView().showToast(R.string.modifypass_error);
                            break;
                    }
                    // Cleared so a later answer with the same name is ignored unless editPass runs
                    // again.
                    cameraId = null;
                }  else if (action.equals("com.BRIRARO.jishismartGET_DEV_STATUS_COMPLETE")) {
                   
                    // Parallel arrays: status[i] belongs to cameraIds[i]. Empty arrays are used
                    // when the event lacks them.
                    int[] status = (int[]) eventMessage.get("status", new int[0]);
                    String[] cameraIds = (String[]) eventMessage.get("cameraIds", new String[0]);
                    for (int i = 0; i < status.length; i++) {
                        CameraManager.getCameraManager().setCameraOnline(Integer.valueOf(cameraIds[i]),
                                status[i]);
                    }
                }else if (action.equals("com.BRIRARO.jishismartNO_INTERNET")) {
                    // 2 selects the no-internet title state.
                    getView().setRoomTitle(2);
                }
            }
        });
    }

    @Override
    public void unregisterEventBus() {
        // Pairs with registerEventBus.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initCamera() {

        final FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();

        if (familyModel != null) {
            final int cameraVer = SPManager.getSPManager().getFamilyCameraVer(
                    getView(), familyModel.id);


            if (cameraVer >= familyModel.cameraVer && !SPManager.getSPManager().getCameraIsClearSqlite(getView())) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DaoHelper.getHelper().querycameraForFid(getView(), "" + familyModel.id);
                    }
                }).start();

                DaoHelper.getHelper().setOnQueryCameraCompleteListern(new DaoHelper.QueryComplete() {
                    @Override
                    public void onQueryComplete(JSONObject jsonObject) {
                        // The database answer is used unless it has no cameras (then the server is
                        // asked instead). A JSON error keeps the flag true, so resolveCamera still
                        // runs.
                        boolean isLocalCache = true;

                        try {

                            if (jsonObject.getJSONArray("camera_list").length() <= 0) {
                                isLocalCache = false;

                                new GetCameraTask(familyModel.id).executeOnExecutor
                                        (AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (isLocalCache) {
                            resolveCamera(jsonObject);
                        }

                    }
                });
            } else {
                new GetCameraTask(familyModel.id).executeOnExecutor
                        (AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Sends the grid order of the current room to the server as {room_id, equipment: [{mac,
     * position}], ir: [{ir_id, position}]}.
     */
    public void EditDevicePosition(List<Object> listingData) {
        final JSONObject object = new JSONObject();
        JSONObject equipmentjb;
        JSONObject irjb;
        final JSONArray equipment= new JSONArray();
        final JSONArray ir=new JSONArray();
        final int roomid=RoomManager.getRoomManager().getCurrentRoom().id;
        final int Fid=FamilyManager.getFamilyManager().getCurrentFamily().id;
        for (Object ld:listingData) {
            if(ld instanceof DeviceModel) {
                DeviceModel dev = (DeviceModel) ld;
                try {
                    equipmentjb = new JSONObject();
                    // A device entry's key is the MAC and light index joined by an underscore.
                    // Example: MAC "ABC", index 2 gives "ABC_2".
                    equipmentjb.put("mac", dev.mac+"_"+dev.lightIndex);
                    equipmentjb.put("position", dev.getDevPosition());
                    equipment.put(equipmentjb);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(ld instanceof YKModel) {
                YKModel ykdev= (YKModel) ld;
                try {
                    irjb = new JSONObject();
                    irjb.put("ir_id", ykdev.id);
                    irjb.put("position", ykdev.getYKPosition());
                    ir.put(irjb);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            object.put("room_id",roomid);
            object.put("equipment",equipment);
            object.put("ir",ir);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Room and family ids go with the task so the stored room can be updated if the server
        // accepts.
        new EditDevicePositionTask( object,roomid,Fid).execute();
    }

    /**
     * Rebuilds the cameras of every room from camera_list. It asks P2P for each camera's defence
     * state and, in one batch, for online state, then updates the camera icon. The finally sends
     * GET_CAMERA_COMPLETE even after a failure.
     */
    public  void resolveCamera(final JSONObject jsonObject){

        try {
            JSONArray cameraArray = jsonObject.getJSONArray("camera_list");



            // 清除原有摄像头和家房间的关联
            for (RoomModel roomModel : FamilyManager.getFamilyManager()
                    .getCurrentFamily().rooms) {
                // Every room is emptied first, so each camera ends up in exactly one room.
                roomModel.cameras.clear();
            }

            String[] cameraIds = new String[cameraArray.length()];
            for (int i = 0; i < cameraArray.length(); i++) {
                JSONObject cameraJSON = cameraArray.getJSONObject(i);

                CameraModel cameraModel = new CameraModel(
                        cameraJSON.getInt("id"),
                        cameraJSON.getString("name"),
                        cameraJSON.getString("pass"));

                // putCamera2Room decides the room from the saved mapping.
                putCamera2Room(cameraModel);

                // 获取该摄像机的布撤防状态
                P2PHandler.getInstance()
                        .getDefenceStates(
                                String.valueOf(cameraModel.cameraId),
                                P2PHandler.getInstance().EntryPassword(cameraModel.password));

                // Ids collected for a single online-status query.
                cameraIds[i] = cameraJSON.getString("id");
            }

            if (cameraIds.length > 0) {
                // The flag is set true for this bulk query, whereas PreCall and addCameraBynet set
                // it false before their single-camera queries.
                settingListener.setCheckStatus(true);

                P2PHandler.getInstance().getFriendStatus(cameraIds, 1);
            }

            RoomModel roomModel = RoomManager.getRoomManager().getCurrentRoom();

            // Updates the icon for the room in view; requires a current room.
            switchRoomCamera(roomModel);

        } catch (Exception e) {
            e.printStackTrace();
            getView().showToast(getView().getString(R.string.exception));
        } finally {
            Intent intent = new Intent();
            intent.setAction("com.BRIRARO.jishismartGET_CAMERA_COMPLETE");
            getView().sendBroadcast(intent);
        }


    }

    /**
     * Places a camera in its saved room, or in the first room when none is saved or the saved room
     * is gone. A new mapping is saved locally and sent to the server.
     */
    private void putCamera2Room(CameraModel cameraModel) {
        // 摄像头和房间的关联由sharepreferences保存

        List<CameraModel> cameraModelList = new ArrayList<>();
        // The room id saved in SharedPreferences for this camera; -1 and -2 are treated as no
        // room.
        int roomId = SPManager.getSPManager().getCameraRoomId(getView(), cameraModel.cameraId);

        // Unmapped cameras go to the first room without saving a mapping; with no rooms they are
        // not placed anywhere.
        if (roomId == -1||roomId == -2) {
            //未关联房间，放入默认房间
            if (FamilyManager.getFamilyManager().getCurrentFamily().rooms.size() > 0) {
                RoomModel curRoom = FamilyManager.getFamilyManager().getCurrentFamily().rooms.get(0);
                curRoom.cameras.add(cameraModel);
                cameraModel.room = curRoom;

            }
        } else {

            RoomModel currentRoom = FamilyManager.getFamilyManager().getCurrentFamily().getRoom(roomId);

            if (currentRoom != null) {
                // When addCamera returns false, the camera is added to the list directly, its
                // mapping saved and queued for the server.
                boolean doAdded = currentRoom.addCamera(cameraModel);
                if (!doAdded) {

                    currentRoom.cameras.add(cameraModel);
                    cameraModel.room = currentRoom;
                    SPManager.getSPManager().setCameraRoomId(getView(), cameraModel.cameraId, currentRoom.id);
                    cameraModelList.add(cameraModel);

                }

            } else {

                //如果房间不存在了，放入默认房间
                if (FamilyManager.getFamilyManager().getCurrentFamily().rooms.size() > 0) {
                    // The saved room no longer exists, so the first room takes the camera and the
                    // mapping is rewritten to it.
                    RoomModel curRoom= FamilyManager.getFamilyManager().getCurrentFamily().rooms.get(0);
                    curRoom.cameras.add(cameraModel);
                    cameraModel.room = curRoom;
                    SPManager.getSPManager().setCameraRoomId(getView(), cameraModel.cameraId, curRoom.id);
                    cameraModelList.add(cameraModel);
                }
            }
        }

        // The list has at most this one camera, since only one camera is handled per call.
        if (cameraModelList.size() > 0) {

            try {
                final JSONObject jsonSave = new JSONObject();

                jsonSave.put("room_id", cameraModel.room.id);

                JSONArray cameraID = new JSONArray();

                for (CameraModel cameraModel1 : cameraModelList) {
                    cameraID.put(cameraModel1.cameraId);
                }

                jsonSave.put("camera_id", cameraID);

                // saveRoomDev makes a network request, so it runs on its own thread; failures are
                // only logged.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NetManager.getNetManager().saveRoomDev(jsonSave);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 根据房间是否有摄像机显示或隐藏摄像机入口
     *
     */
    @Override
    public void switchRoomCamera(RoomModel roomModel) {


        // Requires a room; the camera icon shows only when it has at least one camera.
        if (roomModel.cameras.size() > 0) {
            getView().getRoomsFragment().showCamera();
        } else {
            getView().getRoomsFragment().hideCamera();
        }

    }

    @Override
    public void initPopupMenu(final PopupMenu popupMenu) {
        Menu menu = popupMenu.getMenu();
        menu.add(Menu.NONE, 1, Menu.NONE, getView().getString(R.string.menu_plus_qr_code));
        menu.add(Menu.NONE, 2, Menu.NONE, getView().getString(R.string.menu_plus_add_camera));
        menu.add(Menu.NONE, 3, Menu.NONE, getView().getString(R.string.popmenu_3));
        menu.add(Menu.NONE, 4, Menu.NONE, getView().getString(R.string.menu_plus_add_yk));
        menu.add(Menu.NONE, 5, Menu.NONE, getView().getString(R.string.menu_plus_drag));


        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case 1://二维码添加
                        // Request code 2 lets the activity tell the scan result apart in
                        // onActivityResult.
                        toActivity(ZxingActivity.class, 2);
                        break;

                    case 2:
                        // Adding a camera needs at least one family and ownership of the current
                        // one; otherwise a no-family or no-permission dialog appears.
                        if (FamilyManager.getFamilyManager().familyList.size() > 0) {
                        if (FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily) {
                        MAlertDialog.Builder Menth_builder = new MAlertDialog.Builder(getView());
                        View view_Menth = getView().getLayoutInflater().inflate(R.layout.layout_add_camera_menth, null);
                        Button btn_by_net = view_Menth.findViewById(R.id.btn_by_net);
                        Button btn_no_net = view_Menth.findViewById(R.id.btn_no_net);
                        final Button btn_hot_net = view_Menth.findViewById(R.id.btn_hotPoint);
                        Menth_builder.setContentView(view_Menth);
                        Menth_builder.setTitle(R.string.add_camera_mode);
                        Menth_builder.setCanceledOnTouchOutside(true);
                        final MAlertDialog dialog = Menth_builder.create();
                        dialog.show();
                        btn_by_net.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // false: the camera is already online, so its status is checked
                                // before its password is changed.
                                addCameraBynet(false);
                            }
                        });
                        btn_no_net.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                final Tools tools = new Tools();
                                // Sound-wave setup needs the phone on a 2.4 GHz Wi-Fi network; no
                                // Wi-Fi or 5 GHz Wi-Fi shows the same 2.4 GHz prompt.
                                if (tools.isWIFIConnect(getView())) {
                                    if (tools.is5GWIFI(getView())) {
                                        final NormalDialog dialog3 = new NormalDialog(getView());
                                        dialog3.setTitle(R.string.prompt);
                                        dialog3.setContentStr(R.string.connect_2_4G);
                                        dialog3.showPromptDialog();
                                    } else {
                                        WifiInfo wifiInfo = tools.getCurWifi(getView());
                                        ssid = wifiInfo.getSSID();
                                        // The SSID is stripped of surrounding double quotes.
                                        // Example: "\"Home\"" becomes "Home".
                                        if ("\"".equals(ssid.substring(0, 1)) && "\"".equals(ssid.substring(ssid.length() - 1, ssid.length()))) {
                                            ssid = ssid.substring(1, ssid.length() - 1);
                                        }
                                        View input_wifi = getView().getLayoutInflater().inflate(R.layout.layout_camera_connect_wifi, null);
                                        final MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
                                        builder.setContentView(input_wifi);
                                        builder.setTitle(R.string.cameara_connect_wifi);
                                        TextView wifi_ssid = input_wifi.findViewById(R.id.wifi_ssid);
                                        final EditText wifi_pass = input_wifi.findViewById(R.id.wifi_pass);
                                        wifi_ssid.setText(ssid);
                                        builder.setPositiveButton(R.string.btn_next, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // An empty Wi-Fi password keeps the dialog open with
                                                // an error.
                                                if (!"".equals(wifi_pass.getText().toString()) && wifi_pass.getText().toString() != null) {
                                                    dialog.dismiss();
                                                    final MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
                                                    builder.setMessage(R.string.camear_ready_ok);
                                                    builder.setTitle(R.string.camera_ok);
                                                    builder.setPositiveButton(R.string.btn_next, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            final MAlertDialog.Builder build = new MAlertDialog.Builder(getView());
                                                            View view_send_wave = getView().getLayoutInflater().inflate(R.layout.activity_send_sound_wave_guide, null);
                                                            build.setContentView(view_send_wave);
                                                            build.setTitle(R.string.wait_connect);
                                                            final MAlertDialog d2 = build.create();
                                                            d2.show();
                                                            Button next_btn = view_send_wave.findViewById(R.id.send_wave);
                                                            next_btn.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    final String wifipass = wifi_pass.getText().toString();
                                                                    d2.dismiss();
                                                                    Bundle wifi_data = new Bundle();
                                                                    wifi_data.putString("wifi_ssid", ssid);
                                                                    wifi_data.putString("wifi_pass", wifipass);
                                                                    Intent i = new Intent(getView(), CameraConnectActivity.class);
                                                                    i.putExtra("wifi_ssid", ssid);
                                                                    i.putExtra("wifi_pass", wifipass);
                                                                    // Request code 30001 marks the result of
                                                                    // CameraConnectActivity.
                                                                    getView().startActivityForResult(i, 30001);
                                                                }
                                                            });

                                                        }
                                                    });
                                                    // The not-heard help dialog leads back to the same
                                                    // ready dialog through its close text.
                                                    builder.setNegativeButton(R.string.not_listen_voice, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                             dialog.dismiss();
                                                             MAlertDialog.Builder bl = new MAlertDialog.Builder(getView());
                                                             View view_no_voice = getView().getLayoutInflater().inflate(R.layout.dialog_no_listen, null);
                                                             TextView txKnow = view_no_voice.findViewById(R.id.tx_know);
                                                             bl.setContentView(view_no_voice);
                                                             bl.setTitle(R.string.not_listen_voice);
                                                             final MAlertDialog d = bl.create();
                                                             d.show();
                                                             txKnow.setOnClickListener(new View.OnClickListener() {
                                                                 @Override
                                                                 public void onClick(View v) {
                                                                     d.dismiss();
                                                                     builder.create().show();
                                                                 }
                                                             });

                                                        }
                                                    });
                                                    builder.create().show();
                                                } else {
                                                    wifi_pass.setError(getView().getString(R.string.wifi_pass_null));
                                                }
                                            }
                                        });
                                        builder.setNegativeButton(R.string.btn_cancel, null);
                                        builder.create().show();
                                    }
                                } else {
                                    final NormalDialog dialog3 = new NormalDialog(getView());
                                    dialog3.setTitle(R.string.prompt);
                                    dialog3.setContentStr(R.string.connect_2_4G);
                                    dialog3.showPromptDialog();
                                }
                            }
                        });
                        btn_hot_net.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                final  MAlertDialog.Builder builder  = new MAlertDialog.Builder(getView());
                                View view = getView().getLayoutInflater().inflate(R.layout.layout_hot_net_ready, null);
                                TextView tv_no_voice = view.findViewById(R.id.tv_no_voice);
                                // Underlines the "no voice heard" link text.
                                tv_no_voice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                                Button btn_listen_voice = view.findViewById(R.id.btn_notice_next);
                                builder.setTitle(R.string.camera_ok).setContentView(view);
                                final Dialog dialog1 = builder.create();
                                dialog1.show();
                                tv_no_voice.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        MAlertDialog.Builder bl = new MAlertDialog.Builder(getView());
                                        View view_no_voice = getView().getLayoutInflater().inflate(R.layout.dialog_no_listen, null);
                                        TextView txKnow = view_no_voice.findViewById(R.id.tx_know);
                                        bl.setContentView(view_no_voice);
                                        bl.setTitle(R.string.not_listen_voice);
                                        final MAlertDialog d = bl.create();
                                        d.show();
                                        txKnow.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                d.dismiss();
                                            }
                                        });
                                    }
                                });
                                btn_listen_voice.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Tools tools = new Tools();
                                        //先判断手机是否已经连接wifi
                                        if (!tools.isWIFIConnect(getView())) {
                                            final NormalDialog dialog = new NormalDialog(getView());
                                            dialog.setTitle(R.string.prompt);
                                            dialog.setContentStr(R.string.connect_2_4G);
                                            dialog.showPromptDialog();
                                        } else {
                                            dialog1.dismiss();
                                            View confirView = getView().getLayoutInflater().inflate(R.layout.layout_camera_configure, null);

                                            String[] roomNames = FamilyManager.getFamilyManager().getRoomNames();
                                            // A null room list is replaced with an empty one so
                                            // the adapter can still be built.
                                            if(roomNames == null) roomNames = new String[0];
                                            final ArrayAdapter<String> roomAdapter = new ArrayAdapter<String>(getView(),android.R.layout.simple_spinner_item,roomNames);
                                            roomAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                            final Spinner spDeviceRoom = confirView.findViewById(R.id.spDeviceRoom);
                                            spDeviceRoom.setAdapter(roomAdapter);
                                            roomIndex = -1;
                                            spDeviceRoom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                    roomIndex = position;
                                                }
                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) {}
                                            });

                                            final AutoCompleteTextView etWifi = confirView.findViewById(R.id.etWifi);
                                            final EditText etWifiPd = confirView.findViewById(R.id.et_wifi_Password);
                                            final EditText etDevicePd = confirView.findViewById(R.id.et_camear_Password);
                                            final EditText etDeviceName = confirView.findViewById(R.id.et_camear_name);
                                            Button btn_next = confirView.findViewById(R.id.btn_camera_next);
                                            MAlertDialog.Builder builder1 = new MAlertDialog.Builder(getView());
                                            builder1.setTitle("配置摄像头");
                                            builder1.setContentView(confirView);
                                            final Dialog dialogConfigure = builder1.create();
                                            // A one-element array so the Wi-Fi list listener can
                                            // store the chosen network's type for the Next button.
                                            final int[] ssid_type = new int[1];
                                            dialogConfigure.show();
                                            etWifi.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    final MAlertDialog.Builder build = new MAlertDialog.Builder(getView());
                                                    View wifiView = getView().getLayoutInflater().inflate(R.layout.layout_wifi_list, null);
                                                    ListView lvWifi = wifiView.findViewById(R.id.wifi_list);
                                                    // The list of scanned networks; the user's choice
                                                    // fills the Wi-Fi field and its type.
                                                    List<WifiModel> wifis = tools.getWifiList(getView(), false);
                                                    final WifiScanAdapter adapter = new WifiScanAdapter(getView(), wifis);
                                                    lvWifi.setAdapter(adapter);
                                                    build.setContentView(wifiView);
                                                    build.setTitle("Wifi列表");
                                                    final Dialog dialog2 = build.create();
                                                    dialog2.show();
                                                    lvWifi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                        @Override
                                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                            dialog2.dismiss();
                                                            WifiModel wifiModel = adapter.getItem(position);
                                                            ssid_type[0] = wifiModel.getSsid_type();
                                                            etWifi.setText(wifiModel.getWifiName());
                                                        }
                                                    });
                                                }
                                            });

                                            btn_next.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    String wifi_ssid = etWifi.getText().toString().trim();
                                                    String wifi_pd = etWifiPd.getText().toString().trim();
                                                    // The device password is generated, not typed; the
                                                    // checks below apply to the generated string.
                                                    String deivce_pd = new Tools().getStringRandom();
                                                    String device_name = etDeviceName.getText().toString().trim();
                                                    //判断是否连接了2.4G
                                                    if (tools.is5GWIFI(getView(),wifi_ssid)) {
                                                        etWifi.setError(getView().getString(R.string.connect_2_4G));
                                                    } else if (wifi_ssid.equals("")) {
                                                        etWifi.setError("Wifi为空");
                                                    } else if (wifi_pd.equals("")) {
                                                        etWifiPd.setError(getView().getString(R.string.wifi_pass_null));
                                                    } else if (deivce_pd.equals("")) {
                                                        etDevicePd.setError("设备密码为空");
                                                    } else if (deivce_pd.matches("^[A-Z0-9]{1,5}") || deivce_pd.matches("^[a-z0-9]{1,5}") || tools.isNumeric(deivce_pd)) {
                                                        etDevicePd.setError(getView().getString(R.string.pass_too_simple));
                                                    } else if(device_name.equals("")) {
                                                        etDeviceName.setError("设备名称为空");
                                                    } else {
                                                        dialogConfigure.dismiss();
                                                        Intent intentwifi = new Intent(getView(), ByApHotActivity.class);
                                                        intentwifi.putExtra("wifi_name", wifi_ssid);
                                                        intentwifi.putExtra("wifi_pd", wifi_pd);
                                                        intentwifi.putExtra("wifi_type", ssid_type[0]);
                                                        intentwifi.putExtra("device_pd", deivce_pd);
                                                        intentwifi.putExtra("device_name", device_name);
                                                        // The room comes from the shared roomIndex, which
                                                        // stays -1 if no spinner selection was made.
                                                        int roomId = FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomIndex);
                                                        intentwifi.putExtra("roomId", roomId);
                                                        getView().startActivity(intentwifi);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                        } else {
                            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                    .setTitle(R.string.no_permission)
                                    .setMessage(R.string.cant_edit_family)
                                    .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(R.string.btn_cancel, null);
                            builder.create().show();
                        }
                        } else {
                            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                    .setTitle(R.string.have_no_family)
                                    .setMessage(R.string.create_or_join_family)
                                    .setPositiveButton(R.string.btn_scan, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            getView().startActivity(new Intent(getView(),ZxingActivity.class));
                                        }
                                    }).setNegativeButton(R.string.btn_wait, null);
                            builder.create().show();
                        }
                        break;
                    case 3:

                        // With no current family, this branch shows the no-permission dialog.
                        // releaseMonitor runs before the config activity starts.
                        if (FamilyManager.getFamilyManager().getCurrentFamily() != null && FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily) {
                            releaseMonitor();
                            toActivity(YKWifiConfigActivity.class);
                        } else {
                            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                    .setTitle(R.string.no_permission)
                                    .setMessage(R.string.cant_edit_family)
                                    .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(R.string.btn_cancel, null);
                            builder.create().show();
                        }
                        break;
                    case 4://代码配网

                        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
                        if (familyModel != null) {
                            if (FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily) {
                                releaseMonitor();
                                toActivity(YKCodeAPIActivity.class);
                            } else {
                                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                        .setTitle(R.string.no_permission)
                                        .setMessage(R.string.cant_edit_family)
                                        .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).setNegativeButton(R.string.btn_cancel, null);
                                builder.create().show();
                            }
                        } else {
                            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                    .setTitle(R.string.have_no_family)
                                    .setMessage(R.string.create_or_join_family)
                                    .setPositiveButton(R.string.btn_scan, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            getView().startActivity(new Intent(getView(), ZxingActivity.class));
                                        }
                                    }).setNegativeButton(R.string.btn_wait, null);
                            builder.create().show();
                        }

                        break;
                    case 5://拖拽提示

                        // Drag mode needs a current family that the user owns.
                        if (FamilyManager.getFamilyManager().getCurrentFamily() != null) {
                            if (FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily) {
                                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                        .setTitle(R.string.remind_msg)
                                        .setMessage(R.string.drag_hint)
                                        .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Turns on dragging in the grid and swaps the menu
                                                // and plus icons for the save and cancel texts.
                                                getView().getRoomsFragment().gvDevices.changeDrage(true);
                                                getView().getRoomsFragment().ivPlus_text.setVisibility(View.VISIBLE);
                                                getView().getRoomsFragment().ivPlus_cancel_text.setVisibility(View.VISIBLE);
                                                getView().getRoomsFragment().ivMenu.setVisibility(View.GONE);
                                                getView().getRoomsFragment().ivPlus.setVisibility(View.GONE);
                                            }
                                        }).setNegativeButton(R.string.btn_cancel, null);
                                builder.create().show();
                            } else {
                                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                        .setTitle(R.string.no_permission)
                                        .setMessage(R.string.cant_edit_family)
                                        .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).setNegativeButton(R.string.btn_cancel, null);
                                builder.create().show();
                            }
                        } else {
                            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                    .setTitle(R.string.have_no_family)
                                    .setMessage(R.string.create_or_join_family)
                                    .setPositiveButton(R.string.btn_scan, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            getView().startActivity(new Intent(getView(),ZxingActivity.class));
                                        }
                                    }).setNegativeButton(R.string.btn_wait, null);
                            builder.create().show();
                        }
                        break;

                    default:break;
                }
                // false leaves the menu to its default handling after the click.
                return false;
            }
        });

    }
    /**
     * Shows the add-camera dialog. isWave true changes the default password after 2 s without a
     * status check; false first asks whether the camera is online, and the DEV_STATUS handler
     * continues.
     */
    public void addCameraBynet(final boolean isWave) {
        // Reset so OK does nothing until a name has passed the duplicate check.
        doAdd=false;
        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
        View view = getView().getLayoutInflater().inflate(R.layout.layout_add_camera, null);
        String[] roomNames = FamilyManager.getFamilyManager().getRoomNames();
        if (roomNames == null) {
            roomNames = new String[0];
        }
        ArrayAdapter<String> roomAdapter = new ArrayAdapter<>(getView(), android.R.layout.simple_spinner_item, roomNames);
        roomAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spDeviceRoom = (Spinner) view.findViewById(R.id.spDeviceRoom);
        spDeviceRoom.setAdapter(roomAdapter);


        final EditText etCameraName = (EditText) view.findViewById(R.id.etCameraName);
        etCameraName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //添加摄像头时，检测摄像头名是否与同房间的摄像头重名
                doAdd=!FamilyManager.getFamilyManager().haveSameCameraInRoom(getView(),s.toString(),roomIndex,etCameraName);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // -1 until the spinner reports a selection.
        roomIndex=-1;
        spDeviceRoom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                roomIndex=position;
                //添加摄像头时，检测摄像头名是否与同房间的摄像头重名
                doAdd=!FamilyManager.getFamilyManager().haveSameCameraInRoom(getView(),etCameraName.getText().toString(),roomIndex,etCameraName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        final EditText etCameraId = (EditText) view.findViewById(R.id.etCameraId);
        etCameraPassword = (EditText) view.findViewById(R.id.etCameraPassword);
        Tools tools = new Tools();
        // Blocks special characters in the name and password fields.
        tools.setEditTextInhibitInputSpeChat(getView(), etCameraName);
        tools.setEditTextInhibitInputSpeChat(getView(), etCameraPassword);
        builder
                .setTitle(R.string.menu_plus_add_camera)
                .setContentView(view)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A name that duplicates one in the chosen room, or that was never
                        // checked, keeps OK from doing anything.
                        if(doAdd) {
                            addCamera_cameraName = etCameraName.getText().toString().trim();
                            addCamera_cameraId = etCameraId.getText().toString().trim();

                            if (!"".equals(addCamera_cameraName)) {
                                if (!"".equals(addCamera_cameraId)) {
                                    // Only numeric ids are accepted; the id is still kept as text.
                                    if (new Tools().isNumeric(addCamera_cameraId)) {

                                        Integer.parseInt(addCamera_cameraId);
                                        dialog.dismiss();

                                        //先获取随机字符串作为密码，采用P2P修改密码
                                        addCamera_cameraPass = new Tools().getStringRandom();
                                        //调用P2P获取设备在线状态
                                        addCamera_roomId = FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomIndex);
                                        // Routes the coming DEV_STATUS answer to the add path.
                                        isAddCamera = true;
                                        if (!isWave) {
                                            // Single-camera query, flagged false as in PreCall.
                                            settingListener.setCheckStatus(false);
                                            P2PHandler.getInstance().getFriendStatus(new String[]{addCamera_cameraId}, 1);
                                        } else {
                                            //wave直接修改密码
                                            editPass(addCamera_cameraId, "123", addCamera_cameraPass, addCamera_roomId, addCamera_cameraName, false, true);
                                        }
                                    } else {
                                        etCameraId.setError(getView().getString(R.string.camera_id_incorrect));
                                    }
                                } else {
                                    etCameraId.setError(getView().getString(R.string.camera_id_empty));
                                }
                            } else {
                                etCameraName.setError(getView().getString(R.string.camera_name_empty));
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create().show();
    }

    /**
     * Stores the details the SET_CAMERA_PASSWORD_COMPLETE handler needs, then asks P2P to change
     * the password from oldpass to newPass.
     */
    private void editPass(String cameraId, String oldpass, final String newPass, int roomId, String cameraName, boolean isSample, boolean isWave) {
        getView().showLoading();
        this.cameraId=cameraId;
        this.roomId=roomId;
        this.cameraName=cameraName;
        this.isSample=isSample;

        this.newPass=newPass;
        // Both passwords go through P2PHandler.EntryPassword before being sent; the plain new
        // password is passed as well.
        final String old=P2PHandler.getInstance().EntryPassword(oldpass);
        final String newpass = P2PHandler.getInstance().EntryPassword(newPass);
        final String callId = cameraId;
        // In wave mode the change is delayed 2 s; exceptions are only logged, and the loading
        // indicator stays until an answer event.
        if(isWave) {
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        P2PHandler.getInstance().setDevicePassword(String.valueOf(callId), old, newpass, newPass, newPass);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 2000);
        }else{
            try {
                P2PHandler.getInstance().setDevicePassword(String.valueOf(callId), old, newpass, newPass, newPass);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
    @Override
    public void addCamera(final String name, final int id, final String password, int roomId) {
        Tools tools = new Tools();
        boolean isSample = tools.isSimplePass(password);
        new AddCameraTask(FamilyManager.getFamilyManager().getCurrentFamily().id, name, id, password, isSample, roomId).execute();
    }
    /**
     * Appends the camera id to the room record's comma list. Example: "5," plus id 7 becomes
     * "5,7,". The room record must exist.
     */
    private void addCamera2Room(int roomId,int cameraId){
        /*
            获取摄像头id列表，将当前摄像头id加入列表，
            将列表存入数据库
        */
        RoomInfo roomInfo=DaoHelper.getHelper().queryRoomfromRid(getView(), String.valueOf(roomId));
        String cameraIdDB=roomInfo.getCamera_id()+cameraId+",";
        roomInfo.setCamera_id(cameraIdDB);
        DaoHelper.getHelper().save(getView(), roomInfo, 1);

    }
    @Override
    public boolean isDeleting() {
        return deviceAdapter.isDeleting();
    }

    @Override
    public void initVibrator() {
        // Must run before the vibrate methods below.
        VibratorManager.getVibratorManager().init(getView());
    }

    @Override
    public void vibratePositive() {

        if(SPManager.getSPManager().getVibrateMode(getView())){
            VibratorManager.getVibratorManager().vibrateShort();
        }
    }

    @Override
    public void vibrateNegative() {
        if(SPManager.getSPManager().getVibrateMode(getView())){
            VibratorManager.getVibratorManager().vibrateLong();
        }
    }


    @Override
    public void toActivity(Class activity) {
        // Every navigation helper here tears down a running monitor before starting the next
        // screen.
        releaseMonitor();
        Intent intent = new Intent(getView(), activity);
        getView().startActivity(intent);
    }

    @Override
    public void toActivity(Class activity, int requestCode) {
        releaseMonitor();
        Intent intent = new Intent(getView(), activity);
        getView().startActivityForResult(intent, requestCode);
    }

    @Override
    public void toActivityFinger (Class Activity, String mac) {
        // The lock's MAC goes along as deviceMac.
        releaseMonitor();
        Intent intent = new Intent(getView(), Activity);
        intent.putExtra("deviceMac", mac);
        getView().startActivity(intent);
    }
    /**
     * Starts opening the monitor. It resets the retry budget, remembers the camera index and asks
     * whether that camera is online; the DEV_STATUS handler calls callDevice when it is.
     */
    public void PreCall(int index){
        CallCount=0;
        camera_index=index;
        CameraModel cm = RoomManager.getRoomManager().getCurrentRoom().cameras.get(index);
        settingListener.setCheckStatus(false);
        P2PHandler.getInstance().getFriendStatus(new String[]{String.valueOf(cm.cameraId)},1);
    }

    /*
    * 监控
    * */
    @Override
    public void callDevice(int index) {
        // Shows the connecting text before dialing.
        getView().getMonitorFragment().showViewWrapper();
        getView().getMonitorFragment().setContent("             正在连接监控...\n流畅观看需要50K以上网络上行");
        // An index outside the current room's cameras does nothing beyond the text above.
        if(index<RoomManager.getRoomManager().getCurrentRoom().cameras.size()) {

            CameraModel cm = RoomManager.getRoomManager().getCurrentRoom().cameras.get(index);
            final String pwd = P2PHandler.getInstance().EntryPassword(cm.password);
            String callID=String.valueOf(""+cm.cameraId);
            getView().getMonitorFragment().setCurrentCamera(cm.name);
            // A missing user leaves contactId null, which shows the no-id message below.
            String contactId=null;
            try {
                 contactId = UserManager.getUserManager().getCurrentUser().camera_userid;
            }catch (Exception e){

            }
            if(contactId!=null&&!"".equals(contactId)) {
                // Calls with the encoded password and the camera id, then starts audio playback on
                // channel 1.
                P2PHandler.getInstance().call(contactId, pwd, true, 1, callID, "", "", 2, callID);
                P2PHandler.getInstance().openAudioAndStartPlaying(1);
            }else{
                getView().getMonitorFragment().setContent(getView().getString(R.string.user_no_id));
            }

        }

    }
    /**
     * Removes the "monitor" fragment if present. commitAllowingStateLoss lets this run after the
     * activity has saved its state.
     */
    public void removeFragment() {
        fm = getView().getSupportFragmentManager();
        ftx1 = fm.beginTransaction();
        Fragment monitor = fm.findFragmentByTag("monitor");

        if( monitor!= null){
            ftx1.remove( monitor );
            ftx1.commitAllowingStateLoss();
        }
    }
    /**
     * Like removeFragment, but first posts KillMonitor so the monitor can stop its stream.
     */
    public void releaseMonitor() {
        fm = getView().getSupportFragmentManager();
        ftx1 = fm.beginTransaction();
        Fragment monitor = fm.findFragmentByTag("monitor");
        if( monitor!= null){
            EventBus.getDefault().post(new EventMessage(BroadcastManager.KillMonitor));

            ftx1.remove( monitor );
            ftx1.commitAllowingStateLoss();
        }
    }
    @Override
    public void toSpeakActivity() {
        toActivity(SpeakActivity.class);
    }

    @Override
    public void checkAddRomete() {
        FamilyModel fm = FamilyManager.getFamilyManager().getCurrentFamily();
        if(fm!=null){
            final List<String> remotes=SPManager.getSPManager().getYKRomete(getView(),fm.id);
            if(remotes.size()>0){
                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                        .setTitle(R.string.remind_msg)
                        .setMessage("您有"+remotes.size()+"个遥控中心需要添加，现在添加吗？")
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                for(String s:remotes){
                                    // Each one is named with the last 4 characters of its MAC.
                                    // Example: "AABBCCDDEEFF" becomes "EEFF"; strings shorter than
                                    // 4 throw.
                                    addYKIR(s.substring(s.length()-4,s.length()),s);
                                }
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, null);
                builder.create().show();
            }
        }
    }

    @Override
    public void initScene() {
        List<SceneModel> list;
        FamilyModel fm = FamilyManager.getFamilyManager().getCurrentFamily();
        if (fm != null) {
            list = fm.scenes;
            if (fm.scenes.size() > 0) {
                getView().getSceneFragment().hideEmpty();
            } else {
                getView().getSceneFragment().showEmpty();
            }
        } else {
            list = new ArrayList<>();
            getView().getSceneFragment().showEmpty();
        }
        sceneAdapter = new SceneAdapter(getView(), list);

        getView().getSceneFragment().setSceneAdapter(sceneAdapter);
    }

    @Override
    public void showScene() {
        SceneFragment sceneFragment = getView().getSceneFragment();
        if (sceneFragment != null) {
            FamilyModel fm = FamilyManager.getFamilyManager().getCurrentFamily();
            if (fm != null && sceneAdapter != null) {
                sceneAdapter.setData(fm.scenes);
            }
            notifySceneEmpty();
        }
    }

    @Override
    public void initFamily() {
        familyAdapter = new FamilyAdapter(getView());
        getView().lvFamily.setAdapter(familyAdapter);
        getView().lvFamily.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                /*
                    切换家庭
                */
                releaseMonitor();
                FamilyModel familyModel = familyAdapter.getItem(position);
                // Unsubscribed before switching so the old family's gateways stop sending.
                MqttManager.getMqttManager().unsubscribeGateway();
                FamilyManager.getFamilyManager().setCurrentFamily(familyModel.id);
                SPManager.getSPManager().changeFamily(getView(), familyModel.id);

                familyAdapter.notifyDataSetChanged();
                initRooms();
                getUnreadAlertCount();
                showScene();
            }
        });
    }

    @Override
    public void getFamily() {
        new GetFamilyTask(UserManager.getUserManager().getCurrentUser().uid).execute();
        EnUtils enUtils=new EnUtils();
        long count=  enUtils.getEncode();
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("count",count+"");
            jsonObject.put("uid",enUtils.EnData(UserManager.getUserManager().getCurrentUser().uid+"",count));
        }catch (Exception e){
            e.printStackTrace();
        }
        enUtils.writeTxtToFile(jsonObject.toString(),getView());
        WidgetUserManager.getWidgetUserManager().clearCurrentUser();
        JSWidget jsWidget=new JSWidget();
        jsWidget.initData(getView());
    }

    @Override
    public void initUserinfo() {
        UserModel user = UserManager.getUserManager().getCurrentUser();
        /*
                设置用户名
            */
        getView().setUserName(user.name);

        /*
            设置用户账号
        */
        getView().setUserAccount(user.username);
        String head_img=Tools.readFile(getView(),user.username);
        if("".equals(head_img)){
            new getUserHead(user.head).execute();
        }else {
            byte[] bytes= Base64.decode(head_img,Base64.DEFAULT);
            getView().setUserHead(bytes);
        }

    }
    @Override
    public void checkGatewayUpdate() {
        if (FamilyManager.getFamilyManager().getCurrentFamily() != null && FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily) {
            /*
            遥控中心更新检测
            */
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new GetGatewaySoftware().execute();
                }
            }, 15000);
        }
    }

    @Override
    public Activity getActivity() {
        return getView();
    }

    @Override
    public boolean isEnabled() {
        return getView().isSpeakEnable();
    }

    @Override
    public void instruct(String text) {}

    @Override
    public void chat(String[] text, int who) {
        if(who != SEND_FROM_ME){
            if(speechSynthesizer==null){
                initTTS();
            }
            for(String t:text){
                if(mySynthesizerListener==null) {
                    mySynthesizerListener=new MySynthesizerListener(this);
                }
                speechSynthesizer.startSpeaking(t,mySynthesizerListener);
            }
        }
    }

    @Override
    public void toggleChatButton(boolean status) {
        getView().setSpeakEnable(status);
    }

    @Override
    public void toggleChatLong(boolean status) {
    }

    @Override
    public void toggleChatIndicator(int STATUS) {
        switch (STATUS) {
            case INDICATOR_ON:
                getView().cancelZoneOn();
                break;
            case INDICATOR_DELETE:
                getView().removeCancelZone();
                break;
            case INDICATOR_OFF:
                getView().cancelZoneOff();
                break;

        }
    }

    @Override
    public void cancelSpeaking() {
        speechRecognizer.cancel();
    }

    @Override
    public void stopSpeaking() {
        speechRecognizer.stopListening();
    }

    @Override
    public void startSpeaking() {
        // One listener is created and reused for every recognition session.
        if(myRecognizerListener==null){
            myRecognizerListener=new MyRecognizerListener(this);
        }
        speechRecognizer.startListening(myRecognizerListener);
    }

    @Override
    public void checkDevice(String mac, String type) {
        new CheckDeviceTask(mac, type).execute();
    }

    public void notifyScene() {
        // Redraws scenes only once initScene has created the adapter.
        if (sceneAdapter != null) {
            sceneAdapter.notifyDataSetChanged();
        }
    }

    public void notifySceneEmpty() {
        // Empty view when there is no family or it has no scenes.
        if (FamilyManager.getFamilyManager().getCurrentFamily() != null) {
            if (FamilyManager.getFamilyManager().getCurrentFamily().scenes.size() > 0) {
                getView().getSceneFragment().hideEmpty();
            } else {
                getView().getSceneFragment().showEmpty();
            }
        } else {
            getView().getSceneFragment().showEmpty();
        }
    }

    @Override
    public void loginOTTWithName(String mac, String name, String id) {
        new LoginOTTTask(mac, id, name).execute();
    }

    @Override
    public void loginOTT(String mac, String id) {
        new LoginOTTTask(mac, id, null).execute();
    }

    /**
     * Binds an OTT device to the user and reports the QR login result over MQTT on success.
     */
    private class LoginOTTTask extends AsyncTask {
        private String id;
        private String mac;
        private String name;

        public LoginOTTTask(String mac, String id, @Nullable String name) {
            this.mac = mac;
            this.id = id;
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // A name means addOTTName; without one editOTT is called.
            if (name != null) {
                return NetManager.getNetManager().addOTTName(mac, name, UserManager.getUserManager().getCurrentUser().uid);
            }
            return NetManager.getNetManager().editOTT(UserManager.getUserManager().getCurrentUser().uid, mac);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (getView() != null) {
                getView().hideLoading();
                try {
                    JSONObject json = new JSONObject(o.toString());
                    boolean success = json.getBoolean("success");
                    if (success) {
                        // Tells the device through MQTT that the QR login succeeded.
                        MqttManager.getMqttManager().sendQrLoginResult(id, 1, 4, mac);
                        getView().showToast(R.string.operate_success);
                    } else {
                        getView().showToast(R.string.operator_error);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getView().showToast(R.string.exception);
                }
            }
        }
    }

    /**
     * Checks whether a device is registered. If it is not, it shows a naming dialog that sends an
     * add request to the chosen gateway over MQTT.
     */
    private class CheckDeviceTask extends AsyncTask {

        private String mac;
        private String type;

        public CheckDeviceTask(String mac, String type) {
            this.mac = mac;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().checkDevice(mac);
        }

        @Override
        protected void onPostExecute(final Object response) {


            if (getView() != null) {
                getView().hideLoading();

                String result = response.toString();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(R.string.internet_exception);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // exist true means someone else has the device, and adding stops.
                        boolean isExist = jsonObject.getBoolean("exist");
                        if (isExist) {
                            new MAlertDialog.Builder(getView()).setTitle("无法添加")
                                    .setMessage("这个设备已经被人添加过了，换一台设备试试")
                                    .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.btn_cancel, null)
                                    .create().show();


                        } else {

                            final FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
                            if (familyModel != null) {
                                // Adding needs at least one gateway.
                                if (familyModel.gateways.size() <= 0) {
                                    getView().showLongToast("添加设备前请先添加一个网关");
                                    return;
                                }
                                // OK stays inert until a name has passed the duplicate check.
                                doAdd=false;

                                View dialogView = getView().getLayoutInflater().inflate(R.layout.layout_add_device, null);

                                Tools tools = new Tools();
                                final  EditText etDeviceName = (EditText) dialogView.findViewById(R.id.etDeviceName);
                                etDeviceName.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                       // Each name field is checked against the room chosen for
                                       // that key; the last check to run sets doAdd.
                                       doAdd= !FamilyManager.getFamilyManager().haveSameDeviceInRoom(getView(),s.toString(),roomIndex,etDeviceName);

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {

                                    }
                                });
                               tools.setEditTextInhibitInputSpeChat(getView(), etDeviceName);
                                final  EditText etDeviceName2 = (EditText) dialogView.findViewById(R.id.etDeviceName2);
                                etDeviceName2.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        doAdd= !FamilyManager.getFamilyManager().haveSameDeviceInRoom(getView(),s.toString(),roomIndex2,etDeviceName2);

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {

                                    }
                                });
                                tools.setEditTextInhibitInputSpeChat(getView(), etDeviceName2);
                                final  EditText etDeviceName3 = (EditText) dialogView.findViewById(R.id.etDeviceName3);
                                etDeviceName3.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                        doAdd= !FamilyManager.getFamilyManager().haveSameDeviceInRoom(getView(),s.toString(),roomIndex3,etDeviceName3);


                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {

                                    }
                                });
                                tools.setEditTextInhibitInputSpeChat(getView(), etDeviceName3);
                                 String[]roomNames=FamilyManager.getFamilyManager().getRoomNames();
                                if(roomNames==null){
                                    roomNames=new String[0];
                                }
                                ArrayAdapter<String> roomAdapter=new ArrayAdapter<String>(getView(),android.R.layout.simple_spinner_item,roomNames);
                                roomAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                Spinner spDeviceRoom= (Spinner) dialogView.findViewById(R.id.spDeviceRoom);
                                spDeviceRoom.setAdapter(roomAdapter);
                                // -1 until the first spinner reports a selection.
                                roomIndex=-1;

                                spDeviceRoom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        roomIndex=position;
                                        doAdd= !FamilyManager.getFamilyManager().haveSameDeviceInRoom(getView(),etDeviceName.getText().toString(),roomIndex,etDeviceName);


                                    }
                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                                // Two- and three-key switches show extra name fields, each with
                                // its own room spinner.
                                if(type.equals("light_sw_2")||type.equals("light_sw_3")){
                                    etDeviceName.setHint("一位开关名称");
                                    View layoutDeviceName2=  dialogView.findViewById(R.id.layoutDeviceName2);
                                    layoutDeviceName2.setVisibility(View.VISIBLE);
                                    tools.setEditTextInhibitInputSpeChat(getView(), etDeviceName2);

                                    ArrayAdapter<String> roomAdapter2=new ArrayAdapter<String>(getView(),android.R.layout.simple_spinner_item,roomNames);
                                    roomAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    Spinner spDeviceRoom2= (Spinner) dialogView.findViewById(R.id.spDeviceRoom2);
                                    spDeviceRoom2.setAdapter(roomAdapter2);
                                    spDeviceRoom2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            roomIndex2=position;
                                            doAdd= !FamilyManager.getFamilyManager().haveSameDeviceInRoom(getView(),etDeviceName2.getText().toString(),roomIndex2,etDeviceName2);


                                        }
                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {

                                        }
                                    });
                                    if(type.equals("light_sw_3")) {
                                        View layoutDeviceName3 = dialogView.findViewById(R.id.layoutDeviceName3);
                                        layoutDeviceName3.setVisibility(View.VISIBLE);
                                        tools.setEditTextInhibitInputSpeChat(getView(), etDeviceName3);

                                        ArrayAdapter<String> roomAdapter3=new ArrayAdapter<String>(getView(),android.R.layout.simple_spinner_item,roomNames);
                                        roomAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        Spinner spDeviceRoom3= (Spinner) dialogView.findViewById(R.id.spDeviceRoom3);
                                        spDeviceRoom3.setAdapter(roomAdapter3);
                                        spDeviceRoom3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                roomIndex3=position;
                                                doAdd= !FamilyManager.getFamilyManager().haveSameDeviceInRoom(getView(),etDeviceName3.getText().toString(),roomIndex3,etDeviceName3);
                                            }
                                            @Override
                                            public void onNothingSelected(AdapterView<?> parent) {

                                            }
                                        });
                                    }
                                }
                                Spinner spGateway = (Spinner) dialogView.findViewById(R.id.spGateway);

                                String []gatewayNames=FamilyManager.getFamilyManager().getGatewayNames();
                                if(gatewayNames==null){
                                    gatewayNames=new String[0];
                                }
                                ArrayAdapter<String> arrayAdapter=new ArrayAdapter<String>(getView(),android.R.layout.simple_spinner_item,gatewayNames);
                                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                spGateway.setAdapter(arrayAdapter);
                                // -1 until the gateway spinner reports a selection.
                                selectGatewayIndex = -1;
                                spGateway.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        selectGatewayIndex = position;

                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                        selectGatewayIndex = -1;
                                    }
                                });
                                ImageView ivDevice= (ImageView) dialogView.findViewById(R.id.ivDevice);
                                // The device picture for this type in its default state (0, 0).
                                ivDevice.setImageResource(DeviceManager.getDeviceManager().getDevPicture(type,0,0));
                                TextView tvDeviceType= (TextView) dialogView.findViewById(R.id.tvDeviceType);
                                tvDeviceType.setText( DeviceManager.getDeviceManager().getDevTypeName(type));

                                new MAlertDialog.Builder(getView())
                                        .setTitle("给设备起个名字吧")
                                        .setContentView(dialogView)
                                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // A duplicate or unchecked name makes OK do nothing.
                                                if (doAdd == false) {

                                                    return;
                                                }


                                                String name = etDeviceName.getText().toString().trim();
                                                String name2 = etDeviceName2.getText().toString().trim();
                                                String name3 = etDeviceName3.getText().toString().trim();
                                                if (!"".equals(name)) {
                                                    if (type.equals("light_sw_3") || type.equals("light_sw_2")) {
                                                        // Every key of a multi-key switch needs a name.
                                                        if (type.equals("light_sw_2") && "".equals(name2)) {
                                                            etDeviceName2.setError("二位开关名称不能为空");
                                                            return;
                                                        }
                                                        if (type.equals("light_sw_3")) {
                                                            if ("".equals(name2)) {
                                                                etDeviceName2.setError("二位开关名称不能为空");
                                                                return;
                                                            }
                                                            if ("".equals(name3)) {
                                                                etDeviceName3.setError("三位开关名称不能为空");
                                                                return;
                                                            }
                                                        }
                                                    }
                                                    if (selectGatewayIndex != -1) {

                                                        // The spinner position indexes the family's gateway
                                                        // list directly.
                                                        GatewayModel gatewayModel = FamilyManager.getFamilyManager().getCurrentFamily().gateways.get(selectGatewayIndex);
                                                        // Only an online gateway is sent the add command; an
                                                        // offline one gets a long toast.
                                                        if (gatewayModel.online == 1) {

                                                            // single-key devices use roomIdTem, multi-key switches one id per key
                                                            Integer roomIdTem = null;
                                                            Integer roomIdTem1 = null;
                                                            Integer roomIdTem2 = null;
                                                            Integer roomIdTem3 = null;

                                                            if (type.equals("light_sw_2")) {
                                                                // Key names are joined with commas and each key gets
                                                                // its own room id. Example: "Hall" and "Porch" give
                                                                // "Hall,Porch" with roomIdTem null.
                                                                name = name + "," + name2;
                                                                roomIdTem1 = FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomIndex);
                                                                roomIdTem2 = FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomIndex2);
                                                            } else if (type.equals("light_sw_3")) {
                                                                name = name + "," + name2 + "," + name3;
                                                                roomIdTem1 = FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomIndex);
                                                                roomIdTem2 = FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomIndex2);
                                                                roomIdTem3 = FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomIndex3);
                                                            } else {
                                                                roomIdTem = FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomIndex);

                                                            }

                                                            // Unused room slots go as null.
                                                            MqttManager.getMqttManager().addDev(gatewayModel.uuid, mac, name, roomIdTem, roomIdTem1, roomIdTem2, roomIdTem3, type);

                                                            // key4 devices also show a caution dialog after the
                                                            // request is sent.
                                                            if ("key4".equals(type)) {
                                                                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
                                                                builder.setTitle(R.string.caution)
                                                                        .setMessage(R.string.before_add_key_4)
                                                                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                dialog.dismiss();
                                                                            }
                                                                        })
                                                                        .setNegativeButton(R.string.btn_cancel, null);

                                                                builder.create().show();
                                                            }
                                                            getView().showToast(R.string.adding_dev);
                                                            dialog.dismiss();
                                                        } else {
                                                            getView().showLongToast(R.string.gateway_offline);
                                                        }
                                                    } else {
                                                        getView().showToast(R.string.have_not_gateway_yet);
                                                    }
                                                } else {
                                                    etDeviceName.setError(getView().getString(R.string.device_null));
                                                }


                                            }
                                        })
                                        .setNegativeButton(R.string.btn_cancel, null)
                                        .create().show();
                            }

                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        getView().showToast(R.string.exception);
                    }
                }
            }
        }

    }

    /**
     * 获取网关软件版本
     */
    private class GetGatewaySoftware extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().getGatewaySoftware(4);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                String result = o.toString();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(R.string.internet_exception);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        final String url = jsonObject.getString("url");
                        String version = jsonObject.getString("new_version");
                        String min_version = jsonObject.getString("min_version");
                        // The minimum version is kept globally in MyApp for other screens.
                        MyApp.min_gateway_version = min_version;
                        final String md5 = jsonObject.getString("md5");

                        FamilyModel familyModel = FamilyManager.getFamilyManager()
                                .getCurrentFamily();
                        if (familyModel != null) {
                            List<GatewayModel> gatewayModels = new ArrayList<>();
                            List<GatewayModel> mingatewayModels = new ArrayList<>();
                            Tools tools = new Tools();
                            for (GatewayModel gatewayModel : familyModel.gateways) {
                                // Only online gateways with a known version other than "0" that
                                // are not already updating are considered.
                                if (gatewayModel.online == 1 && gatewayModel.softwareVer != null && !"0".equals(gatewayModel.softwareVer) && !gatewayModel.isUpdating) {
                                    // Below the minimum means the mandatory list; otherwise below
                                    // the newest means the optional list.
                                    if (tools.needUpdate(gatewayModel.softwareVer, min_version)) {
                                        mingatewayModels.add(gatewayModel);
                                    } else if (tools.needUpdate(gatewayModel.softwareVer, version)) {
                                        gatewayModels.add(gatewayModel);
                                    }
                                }
                            }
                            // A mandatory update has no cancel button, and confirming also updates
                            // the optional gateways.
                            if (mingatewayModels.size() > 0) {
                                if (gatewayUpdateDialog != null && gatewayUpdateDialog.isShowing()) {
                                    gatewayUpdateDialog.dismiss();
                                }
                                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView()).setTitle("网关检查到新版本").setMessage("为了方便您的使用，您的网关需要升级到最新版固件。").setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        for (GatewayModel gatewayModel : mingatewayModels) {
                                            if (!gatewayModel.isUpdating) {
                                                try {
                                                    MqttManager.getMqttManager().updateGateway(gatewayModel.uuid, url, md5);
                                                    // The flag is set only after the MQTT call returns,
                                                    // and cleared again if it throws.
                                                    gatewayModel.isUpdating = true;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    gatewayModel.isUpdating = false;
                                                }
                                            }
                                        }
                                        if (gatewayModels.size() > 0) {
                                            if (gatewayUpdateDialog != null && gatewayUpdateDialog.isShowing()) {
                                                gatewayUpdateDialog.dismiss();
                                            }
                                            for (GatewayModel gatewayModel : gatewayModels) {
                                                if (!gatewayModel.isUpdating) {
                                                    try {
                                                        MqttManager.getMqttManager().updateGateway(gatewayModel.uuid, url, md5);
                                                        gatewayModel.isUpdating = true;
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        gatewayModel.isUpdating = false;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                                gatewayUpdateDialog = builder.create();
                                gatewayUpdateDialog.show();
                            }
                            else if (gatewayModels.size() > 0) {
                                if (gatewayUpdateDialog != null && gatewayUpdateDialog.isShowing()) {
                                    gatewayUpdateDialog.dismiss();
                                }
                                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView()).setTitle("网关检查到新版本").setMessage("您有" + gatewayModels.size() + "个网关可以升级到最新版固件。现在就升级吗？").setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        for (GatewayModel gatewayModel : gatewayModels) {
                                            if (!gatewayModel.isUpdating) {
                                                try {
                                                    MqttManager.getMqttManager().updateGateway(gatewayModel.uuid, url, md5);
                                                    gatewayModel.isUpdating = true;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    gatewayModel.isUpdating = false;
                                                }
                                            }
                                        }
                                    }
                                }).setNegativeButton(R.string.btn_cancel, null);
                                gatewayUpdateDialog = builder.create();
                                gatewayUpdateDialog.show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        getView().showToast(R.string.exception);
                    }
                }
            }
        }
    }

    /**
     * Downloads the user's head picture, shows it, and saves it as Base64 in a file named after
     * the username.
     */
    class getUserHead extends AsyncTask{
        String url;

        public getUserHead(String url) {
            this.url = url;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Object o ;
            try {
                // Integer.MIN_VALUE for both sizes is Glide's Target.SIZE_ORIGINAL, so the
                // full-size bitmap is fetched; get() blocks on this background thread.
                o = Glide.with(getView())
                        .load(url)
                        .asBitmap()
                        .into(Integer.MIN_VALUE, Integer.MIN_VALUE)
                        .get();
            } catch (Exception e) {
                e.printStackTrace();
                o = "SERVER_EXCEPTION";
            }
            return o;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (getView() != null) {
                // On failure o is the SERVER_EXCEPTION string instead of a Bitmap.
                if(o.equals("SERVER_EXCEPTION")){
                    getView().showToast(R.string.internet_exception);
                }else{
                    Bitmap bitmap =(Bitmap)o;
                    getView().setUserHead(Tools.convertByte(bitmap));
                    // 头像以Base64写入文件
                    Tools.writeFile(getView(), UserManager.getUserManager().getCurrentUser().username, Base64.encodeToString(Tools.convertByte((Bitmap) o), Base64.DEFAULT));
                }
            }
        }
    }
    /**
     * 获取家庭列表任务
     */
    private class GetFamilyTask extends AsyncTask {

        private int uid;

        public GetFamilyTask(int uid) {
            this.uid = uid;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();

            Log.d("JSHouse", "getFamily() start");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().getFamily(uid);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();

                Log.d("JSHouse", "getFamily() end; length = " + result.length());

                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(R.string.internet_exception);
                } else {
                    try {
                        JSONObject familyJSON = new JSONObject(result);
                        // The old family list and current family are cleared once the body
                        // parses, so a body that is not JSON leaves both as they were.
                        FamilyManager.getFamilyManager().familyList.clear();
                        FamilyManager.getFamilyManager().clearCurrentFamily();
                        FamilyManager.getFamilyManager().resolveGetFamilyResult(getView(), familyJSON);


                        // A pending gateway uuid in SettingsManager opens GatewayActivity.
                        if (SettingsManager.gatewayUuid != null) {
                            Intent intent = new Intent(getView(), GatewayActivity.class);
                            getView().startActivity(intent);
                        }
                        familyAdapter.notifyDataSetChanged();

                        // With no family, a join-or-create dialog appears and the device grid is
                        // emptied.
                        if (FamilyManager.getFamilyManager().familyList.size() < 1) {
                            //获得家庭数=0，必须加入或创建
                            getView().getRoomsFragment().hideSubTitle();

                            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                    .setTitle(R.string.have_no_family)
                                    .setMessage(R.string.create_or_join_family)
                                    .setPositiveButton(R.string.btn_scan, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            getView().startActivity(
                                                    new Intent(getView(), ZxingActivity.class));
                                        }
                                    })
                                    .setNegativeButton(R.string.btn_wait, null);
                            builder.create().show();


                            // Empties the grid, then re-attaches its listeners and leaves delete
                            // mode.
                            switchRoomDevice(null);
                            stopDeletingDevice();
                        } else {

                            getView().getRoomsFragment().showSubTitle();

                            // With families present, rooms load (and then gateways, cameras and
                            // remotes) and the alert count is refreshed.
                            initRooms();

                            getUnreadAlertCount();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        getView().showToast(R.string.exception);
                    } finally {
                        // getFamily完毕，即使异常了也算成功返回了
                        EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartGET_FAMILY_COMPLETE"));
                    }
                }
            }
        }
    }

    /**
     * 添加摄像头
     */
    private class AddCameraTask extends AsyncTask<String, String, String> {

        private int familyId;
        private String cameraName;
        private int cameraId;
        private String cameraPass;
        private boolean isSimplePass;
        private int roomId;

        public AddCameraTask(int familyId, String cameraName, int cameraId, String cameraPass, boolean isSimplePass, int roomId) {
            this.familyId = familyId;
            this.cameraName = cameraName;
            this.cameraId = cameraId;
            this.cameraPass = cameraPass;
            this.isSimplePass = isSimplePass;
            this.roomId = roomId;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected String doInBackground(String[] params) {
            return NetManager.getNetManager().addCamera(familyId, cameraName, cameraId, cameraPass, roomId);
        }

        @Override
        protected void onPostExecute(String o) {
            if (getView() != null) {
                getView().hideLoading();
                if (o.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    // Anything other than "success" or SERVER_EXCEPTION is shown to the user as
                    // the server's text.
                    if (o.equals("success")) {
                        isAddCamera = false;
                        CameraModel cameraModel = new CameraModel(cameraId, cameraName, cameraPass);
                        List<RoomModel> roomModels = FamilyManager.getFamilyManager().getCurrentFamily().rooms;
                        // Adds it to the first room with a matching id; none matching means no
                        // model is changed.
                        for (RoomModel room : roomModels) {
                            if (room.id == roomId) {
                                room.addCamera(cameraModel);
                                break;
                            }
                        }
                        // An existing local record is updated, otherwise a new one is created;
                        // code 5 is used for camera records.
                        CameraInfo cameraInfo = DaoHelper.getHelper().queryCamerafromCid(getView(), "" + cameraId);
                        if (cameraInfo == null) {
                            cameraInfo = new CameraInfo();
                        }
                        cameraInfo.setCid("" + cameraId);
                        cameraInfo.setPass(cameraPass);
                        cameraInfo.setName(cameraName);
                        DaoHelper.getHelper().save(getView(), cameraInfo, 5);
                        getView().showToast(getView().getString(R.string.add_success));
                        addCamera2Room(roomId, cameraId);
                        EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartADD_CAMERA_COMPLETE"));

                    } else {
                        getView().showToast(o);
                    }
                }

            }
        }
    }

    /**
     * Saves a changed camera password on the server, then in the local camera record and in every
     * camera model with that id.
     */
    private class ModifyCameraPass extends AsyncTask {

        private int cid;
        private String name;
        private String pass;

        public ModifyCameraPass(int cid, String name, String pass) {
            this.cid = cid;
            this.name = name;
            this.pass = pass;

        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return NetManager.getNetManager().editCameraPass(cid, name, pass);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                String result = o.toString();
                getView().hideLoading();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    if ("success".equals(result)) {

                        CameraInfo cameraInfo = DaoHelper.getHelper().queryCamerafromCid(getView(), "" + cid);
                        if (cameraInfo != null) {
                            cameraInfo.setPass(pass);
                            DaoHelper.getHelper().save(getView(), cameraInfo, 5);
                        }
                        List<RoomModel> roomModels = FamilyManager.getFamilyManager().getCurrentFamily().rooms;
                        // Stops at the first matching camera in each room.
                        for (RoomModel roomModel : roomModels) {
                            List<CameraModel> cameraModels = roomModel.cameras;
                            for (CameraModel cameraModel : cameraModels) {
                                if (cid == cameraModel.cameraId) {
                                    cameraModel.password = pass;
                                    break;
                                }
                            }
                        }
                        getView().showToast(getView().getString(R.string.edit_success));
                    } else if ("fail".equals(result)) {
                        getView().showToast(R.string.pass_edit_same);
                    } else {
                        getView().showToast(result);
                    }
                }
            }
        }

    }

    /**
     * 编辑设备位置任务
     */
    private class EditDevicePositionTask extends AsyncTask {
        JSONObject jsonObject;
        int roomid, Fid;

        public EditDevicePositionTask(JSONObject jsonObject, int roomid, int Fid) {
            this.jsonObject = jsonObject;
            this.roomid = roomid;
            this.Fid = Fid;
        }

        @Override
        protected void onPreExecute() {

            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().editDevicePosition(jsonObject);
        }


        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
                try {
                    String result = o.toString();
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {

                        DaoHelper.getHelper().updateRoom(getView(), "" + roomid, "" + Fid, jsonObject);
                    }

                    getView().showToast(jsonObject.getString("info"));
                } catch (Exception e) {
                    e.printStackTrace();
                    getView().showToast(getView().getString(R.string.exception));
                }
            }
        }
    }


    /**
     * Fetches the family's cameras. Apart from failures and "fail", it resolves them into rooms
     * and stores them locally.
     */
    private class GetCameraTask extends AsyncTask {

        private int familyId;

        public GetCameraTask(int familyId) {
            this.familyId = familyId;

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().getCamera(familyId);
        }


        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                String result = o.toString();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    if (!"fail".equals(result)) {
                        try {
                            // The clear flag is reset before parsing, and resolving comes before
                            // saving to the database.
                            SPManager.getSPManager().setCameraIsClearSqlite(getView(), false);
                            JSONObject jsonObject = new JSONObject(result);
                            resolveCamera(jsonObject);
                            DaoHelper.getHelper().insertCameraData(getView(), jsonObject, "" + familyId);

                        } catch (Exception e) {
                            e.printStackTrace();
                            getView().showToast(getView().getString(R.string.exception));
                        }
                    }
                }
            }
        }
    }


    /**
     * Checks a door-lock password with the server and opens the lock with operate value 2 if it is
     * accepted. The server's info is shown in both cases.
     */
    private class CheckDoorPass extends AsyncTask {
        private String mac;
        private String pass;    // 门锁密码
        private DeviceModel deviceModel;

        public CheckDoorPass(String mac, String pass, DeviceModel deviceModel) {
            this.mac = mac;
            this.pass = pass;
            this.deviceModel = deviceModel;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().checkDoorPass(mac, pass);
        }


        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(R.string.internet_exception);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("success")) {
                            // 密码正确，网关开锁

                            OperateResult operateResult = MqttManager.getMqttManager().operate(deviceModel, 2);
                            if (operateResult.getCode() == OperateResult.SUCCESS) {
                                operateSucceed();
                            }
                            else {
                                vibrateNegative();
                            }
                        }

                        String info = jsonObject.getString("info");
                        getView().showLongToast(info);
                    } catch (Exception e) {
                        e.printStackTrace();
                        getView().showToast(R.string.exception);
                    }
                }
            }
        }
    }

    //保存摄像头用户的凭据
    private class saveCameraInfo extends AsyncTask {

        private int uid;
        private String camera_userid;
        private String camera_verify1;
        private String camera_verify2;
        private String session1;
        private String session2;

        public saveCameraInfo(int uid, String camera_userid, String camera_verify1, String camera_verify2, String session1, String session2) {
            this.uid = uid;
            this.camera_userid = camera_userid;
            this.camera_verify1 = camera_verify1;
            this.camera_verify2 = camera_verify2;
            this.session1 = session1;
            this.session2 = session2;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().saveCameraInfo(uid, camera_userid, camera_verify1, camera_verify2, session1, session2);
        }


        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    if (result.equals("success")) {
                        UserModel userModel = UserManager.getUserManager().getCurrentUser();
                        if (userModel != null) {
                            userModel.camera_userid = camera_userid;
                            userModel.camera_verify1 = camera_verify1;
                            userModel.camera_verify2 = camera_verify2;
                            userModel.session1 = session1;
                            userModel.session2 = session2;
                        }
                    } else {
                        Log.e("camera_userid", "camera userid save fail");
                    }
                }
            }
        }
    }


    /**
     * Fetches the family's gateways and devices. A body that is not JSON is passed on as null to
     * getGatewayComplete, whose catch reports it.
     */
    private class GetGatewayDevicesTask extends AsyncTask {
        private int familyId;

        public GetGatewayDevicesTask(int familyId) {
            this.familyId = familyId;
        }

        @Override
        protected void onPreExecute() {
            Log.i("JSHouse", "getGatewayDevice() start");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().getGateway(familyId);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() == null) {
                return;
            }
            String result = o.toString();
            if (result.equals("SERVER_EXCEPTION")) {
                getView().showToast(getView().getString(R.string.internet_exception));
            } else {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                getGatewayComplete(jsonObject, familyId, true);
            }
        }
    }



    /**
     * Fetches rooms, replaces the local copy and starts the gateway, camera and remote loads.
     */
    private class GetRoomTask extends AsyncTask {
        private int familyId; //所要获取房间的家庭ID
        private int index; //跳转至的子界面

        public GetRoomTask(int familyId, int index) {
            this.familyId = familyId;
            this.index = index;
        }

        @Override
        protected void onPreExecute() {
            //开始获取房间，显示滚动条
            getView().showLoading();
            Log.d("JSHouse", "getRoom() start");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().getRoom(familyId);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() == null) {
                return;
            }
            getView().hideLoading();
            String result = o.toString();
            Log.d("JSHouse", "getRoom() end; length = " + result.length());
            if (result.equals("SERVER_EXCEPTION")) {
                getView().showToast(getView().getString(R.string.internet_exception));
            } else {
                try {
                    //清理本地房间数据
                    SPManager.getSPManager().setRoomIsClearSqlite(getView(), false);
                    // Deletes every cached room picture, so the pictures are downloaded again for
                    // the new room list.
                    UserInfoDao userInfoDao = GreenDaoManager.getInstance().getNewSession().getUserInfoDao();
                    if (userInfoDao != null) {
                        userInfoDao.deleteAll();
                    }

                    // Saves to the database before resolving, then builds the pager at index
                    // before the device loads, which need the rooms.
                    JSONObject roomJSON = new JSONObject(result);
                    DaoHelper.getHelper().insertRoomData(getView(), roomJSON, familyId + "");
                    RoomManager.getRoomManager().resolveGetRoomResult(getView(), roomJSON);
                    initRoomViewPager(index);
                    initGatewayDevices();
                    initCamera();
                    getYKIR();
                } catch (Exception e) {
                    e.printStackTrace();
                    getView().showToast(getView().getString(R.string.exception));
                }
            }
        }
    }




    /**
     * Fetches the unread message count for the badge.
     */
    private class GetMessageTask extends AsyncTask {
        private int uid;
        private boolean isFirst;

        public GetMessageTask(int uid, boolean isFirst) {
            this.uid = uid;
            this.isFirst = isFirst;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().getUnreadMessageCount(uid);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() == null) {
                return;
            }
            String result = o.toString();
            if (!result.equals("SERVER_EXCEPTION") && new Tools().isNumeric(result)) {
                int unreadAlertCount = Integer.parseInt(result);
                getView().setUnreadMessageCount(unreadAlertCount);
                // Only the first load after init offers to open the message list.
                if (unreadAlertCount > 0 && isFirst) {
                    MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
                    builder.setTitle(R.string.btn_message);
                    builder.setMessage("您有" + unreadAlertCount + "条讯息未读，现在去看看吗?");
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            toActivity(MessageActivity.class);
                        }
                    })
                            .setNegativeButton(R.string.btn_cancel, null)
                            .create().show();
                }
            }
        }
    }



    /**
     * Compares the server's app version with the installed one as floats. Example: "2.3" installed
     * and "2.4" on the server mean an update.
     */
    private class CheckUpdateTask extends AsyncTask {
        private boolean showDialog;

        public CheckUpdateTask(boolean showDialog) {
            this.showDialog = showDialog;
        }

        @Override
        protected void onPreExecute() {
            if (showDialog) {
                getView().showLoading();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().checkUpdate(4);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() == null) {
                return;
            }
            if (showDialog) {
                getView().hideLoading();
            }
            String result = o.toString();
            if (result.equals("SERVER_EXCEPTION")) {
                getView().showToast(getView().getString(R.string.internet_exception));
            } else {
                try {
                    JSONObject updateJSON = new JSONObject(result);
                    if (updateJSON.getBoolean("success")) {
                        float lastVersion = Float.parseFloat(updateJSON.getString("version"));
                        PackageManager pm = getView().getPackageManager();
                        PackageInfo pi = pm.getPackageInfo(getView().getPackageName(), 0);
                        Float currentVersion = Float.parseFloat(pi.versionName);
                        if (currentVersion < lastVersion) {
                            // 有更新
                            if (showDialog) {
                                String updateLog = updateJSON.getString("log");
                                String downloadUrl = updateJSON.getString("url");
                                getView().ensureUpdate(lastVersion, downloadUrl, updateLog);
                            } else {
                                getView().showLongToast(R.string.new_version_available);
                            }
                        } else {
                            // 没有更新
                            if (showDialog) {
                                getView().showToast(getView().getString(R.string.lastest_version_already));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getView().showToast(getView().getString(R.string.exception));
                }
            }
        }
    }


    /**
     * Downloads the new APK to the download dir, reporting progress. The file is installed only if
     * it has the same package name and signatures as the installed app.
     */
    class DownloadTask extends AsyncTask {
        private float version;
        private String downloadUrl;
        private String apkPath;

        public DownloadTask(float version, String url) {
            this.version = version;
            this.downloadUrl = url;
        }

        @Override
        protected void onPreExecute() {
            getView().startDownloading();
        }

        @Override
        protected String doInBackground(Object... o) {
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                String downloadPath = initDownloadDir();
                // The download path is appended to the base from the jishismart.img system
                // property or its default.
                URL url = new URL(System.getProperty("jishismart.img", "http://www.app-host.example") + downloadUrl);
                URLConnection conn = url.openConnection();
                // Asks for no compression, so the content length matches the bytes written.
                conn.setRequestProperty("Accept-Encoding", "identity");
                inputStream = conn.getInputStream();
                // The file name includes the version. Example: version 2.1 gives
                // "/JSHouse2.1.apk".
                String apkName = "/JSHouse" + version + ".apk";
                apkPath = downloadPath + apkName;
                File lastApk = new File(apkPath);
                fileOutputStream = new FileOutputStream(lastApk);
                // -1 when the server does not send a length.
                int fileSize = conn.getContentLength();
                int downSize = 0;
                byte[] buffer = new byte[10240];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, len);
                    downSize = downSize + len;
                    // Published as (bytes so far, total) and parsed back in onProgressUpdate.
                    publishProgress(downSize, fileSize);
                }
                inputStream.close();
                fileOutputStream.close();
                // A file that fails the signer check is deleted and reported as a network failure.
                if (!hasInstalledSigner(lastApk)) {
                    lastApk.delete();
                    return "SERVER_EXCEPTION";
                }
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (fileOutputStream != null) fileOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return "SERVER_EXCEPTION";
        }

        /**
         * true only if the archive parses, has signatures, has this app's package name, and its
         * signature array equals the installed one.
         */
        private boolean hasInstalledSigner(File apk) throws PackageManager.NameNotFoundException {
            if (getView() == null) {
                return false;
            }
            PackageManager pm = getView().getPackageManager();
            String packageName = getView().getPackageName();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !packageName.equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signatures element by element, in order.
            return Arrays.equals(archive.signatures, installed.signatures);
        }

        @Override
        protected void onProgressUpdate(Object... ints) {
            if (getView() != null) {
                getView().showDownload(Integer.parseInt(ints[0].toString()), Integer.parseInt(ints[1].toString()));
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() == null) {
                return;
            }
            getView().endDownloading();
            String result = o.toString();
            if (result.equals("SERVER_EXCEPTION")) {
                getView().showToast(getView().getString(R.string.internet_exception));
            } else if (result.equals("success")) {
                // Shows the install prompt for the saved path.
                getView().ensureInstall(apkPath);
            }
        }
    }

    /**
     * Downloads a room picture and caches it as Base64 in the UserInfo table. Both callers pass a
     * room id as the second argument, and it becomes the record key.
     */
    class GetRoomPic extends AsyncTask {
        private String url;
        private int room_index;

        public GetRoomPic(String pic_url, int room_index) {
            this.url = pic_url;
            this.room_index = room_index;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getView().showLoading();
        }

        @Override
        protected String doInBackground(Object[] params) {
            String bite = null;
            try {
                // The Glide get() call blocks until the image is loaded, which is why it runs in
                // doInBackground. On failure nothing is stored.
                Bitmap bitmap = Glide.with(getView())
                        .load(url).asBitmap()
                        .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                bite = Base64.encodeToString(Tools.convertByte(bitmap), Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bite;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (getView() != null) {
                getView().hideLoading();
            } else {
                return;
            }
            // A failed download returns null, and nothing is stored.
            if (o == null) {
                return;
            }
            UserInfo userInfo = new UserInfo(room_index, (String) o);
            UserInfoDao userInfoDao = GreenDaoManager.getInstance().getNewSession().getUserInfoDao();
            try {
                // An insert whose key already exists fails, and the error is only logged.
                userInfoDao.insert(userInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers a remote center with the server under the current family. The pending entry is
     * removed either way, and on success the remote is saved locally.
     */
    private class addYKIR extends AsyncTask {
        private String name;
        private String mac;
        private String family_id;

        public addYKIR(String name, String mac) {
            this.mac = mac;
            // The family id is read when the task is built; a current family is required.
            this.family_id = FamilyManager.getFamilyManager().getCurrentFamily().id + "";
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().addYKIR(family_id, name, mac);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
            } else {
                return;
            }
            String result = o.toString();
            if (result.equals("SERVER_EXCEPTION")) {
                getView().showToast(getView().getString(R.string.internet_exception));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        String remote_id = jsonObject.getString("remote_id");
                        String remote_uuid = jsonObject.getString("remote_uuid");
                        // The server's uuid becomes the remote SDK's device id.
                        YkanSDKManager.getInstance().setDeviceId(remote_uuid);
                        SPManager.getSPManager().removeYKRomete(getView(), Integer.parseInt(family_id), mac);
                        YKInfo ykInfo = DaoHelper.getHelper().queryYKfromUUid(getView(), remote_uuid);
                        if (ykInfo == null) {
                            ykInfo = new YKInfo();
                        }
                        ykInfo.setMac(mac);
                        ykInfo.setUuid(remote_uuid);
                        ykInfo.setYid(remote_id);
                        ykInfo.setName(name);
                        // Upserts the local remote record, using code 3 as for every YKInfo save
                        // here.
                        DaoHelper.getHelper().save(getView(), ykInfo, 3);
                        getView().showToast(R.string.configuration_successful);
                    } else {
                        getView().showToast(jsonObject.getString("info"));
                        // The pending entry is removed on failure too, so it is not offered again.
                        SPManager.getSPManager().removeYKRomete(getView(), Integer.parseInt(family_id), mac);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An answer that cannot be parsed is shown raw.
                    getView().showToast(result);
                }
            }
        }
    }

    /**
     * Asks the server whether a gateway already belongs to a family, and opens AddGatewayActivity
     * when it does not.
     */
    private class UploadGaetwayTask extends AsyncTask {
        private String uuid;
        private String mac;

        public UploadGaetwayTask(String uuid, String mac) {
            this.uuid = uuid;
            this.mac = mac;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().checkGateway(uuid);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
            } else {
                return;
            }
            String result = o.toString();
            try {
                JSONObject jsonObject = new JSONObject(result);
                // true means another family already holds the gateway.
                boolean isCheck = jsonObject.getBoolean("gateway_family");
                if (!isCheck) {
                    Intent intent = new Intent(getView(), AddGatewayActivity.class);
                    intent.putExtra("uuid", uuid);
                    intent.putExtra("mac", mac);
                    getView().startActivity(intent);
                } else {
                    //您已经接管
                    MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                            .setTitle(R.string.tv_become_child)
                            .setMessage(R.string.tv_child_user_info)
                            .setPositiveButton(R.string.btn_i_know
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(R.string.btn_cancel, null);
                    builder.create().show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Logs in with the saved cookie; any failure leads back to the login screen.
     */
    private class AutoLoginTask extends AsyncTask {
        private String username;
        private String cookie;

        public AutoLoginTask(String username, String cookie) {
            this.username = username;
            this.cookie = cookie;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return NetManager.getNetManager().autoLogin(username, cookie);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() == null) {
                return;
            }
            String result = o.toString();
            getView().hideLoading();
            // Starts true so every path except a successful login goes to the login screen.
            boolean toLogin = true;
            try {
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    JSONObject loginJSON = new JSONObject(result);
                    if (loginJSON.getBoolean("success")) {
                        // The login result is resolved before init, which needs the current user.
                        UserManager.getUserManager().resolveLoginResult(getView(), loginJSON);
                        init();
                        toLogin = false;
                    } else {
                        getView().showLongToast(loginJSON.getString("info"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                getView().showToast(getView().getString(R.string.exception));
            } finally {
                // any failed auto login sends the user back to the login screen
                if (toLogin) {
                    toActivity(LoginActivity.class);
                    getView().finish();
                }
            }
        }
    }
}
