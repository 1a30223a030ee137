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

/**
 * 首页逻辑
 */
public class MainPresenter extends BasePresenter implements MainContract.Presenter, Chatter {
    private int CallCount;
    private String addCamera_cameraId;
    private String addCamera_cameraName;
    private String addCamera_cameraPass;
    private int addCamera_roomId;
    private String cameraId;
    private String cameraName;
    private int camera_index;
    public DeviceAdapter deviceAdapter;
    private MAlertDialog energySocketDialog;
    private String energySocketMac;
    private EditText etCameraPassword;
    public FamilyAdapter familyAdapter;
    private MAlertDialog gatewayUpdateDialog;
    private JSONArray irrooms;
    private boolean isSample;
    private Menu menu;
    private Menu menu1;
    private MySynthesizerListener mySynthesizerListener;
    private String newPass;
    private AdapterView.OnItemLongClickListener onDeviceLongClickListener;
    private AdapterView.OnItemClickListener onDeviceOperateListener;
    private boolean operated;
    private PopupMenu popupMenu;
    private PopupMenu popupMenu1;
    private JSONObject removeDev;
    private JSONObject removeIR;
    private RoomAdapter roomAdapter;
    private int roomId;
    public int room_index;
    private JSONArray rooms;
    public SceneAdapter sceneAdapter;
    private int selectGatewayIndex;
    private SpeechRecognizer speechRecognizer;
    private SpeechSynthesizer speechSynthesizer;
    private String ssid;
    Switch swDisableBtn;
    Switch swStatusAfterOn;
    TextView tvCurrent;
    TextView tvPower;
    TextView tvVoltage;
    private boolean isAddCamera = false;
    private int count = 0;
    boolean doAdd = false;
    private final String TAG;

    public MainPresenter() {
        TAG = "JSHouse";
    }

    @Override
    public MainActivity getView() {
        return (MainActivity) super.getView();
    }

    private FragmentManager fm;
    private FragmentTransaction ftx, ftx1;

    @Override
    public void checkLogin() {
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
     * Camera login, settings and user info run even offline; MQTT, family, message count and the
     * MQTT service start only when the network is available.
     */
    private void init() {
        loginCamera();
        initSettings();
        initUserinfo();

        if(NetManager.getNetManager().isNetworkAvailable(getView())) {
            MqttManager.getMqttManager().init(getView());
            getMqttServer();
            getFamily();
            getUnreadMessageCount(true);
            getView().openMqttService();
        }
    }

    public boolean isHandOperateSwitch;

    /**
     * Sizes the list view so that all family items fit without scrolling.
     */
    private void setListViewHigh(ListView listView) {
        if(listView != null) {
            int totalHeight = 0;
            if(familyAdapter == null) {
                familyAdapter = new FamilyAdapter(getView());
            }

            for(int i = 0; i < familyAdapter.getCount(); i++) {
                View listItem = familyAdapter.getView(i, null, listView);
                // A measure spec of 0 is UNSPECIFIED, so each item reports its own height without
                // a parent limit.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = listView.getDividerHeight()*(familyAdapter.getCount() + 1) + totalHeight;
            listView.setLayoutParams(params);
        }
    }

    private Handler myHandler = new Handler();

    @Override
    public void checkUpdate() {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                checkUpdate(false);
            }
        };
        // The silent check, with no toast, starts 10 seconds after this call.
        myHandler.postDelayed(r,10000L);
    }

    @Override
    public void getMqttServer() {
        new GetServerTask().execute();
    }

    @Override
    public void initSettings() {
        SPManager.getSPManager().loadFamilyId(getView());
    }

    private SettingListener settingListener;
    private int roomIndex = -1;
    private int roomIndex2 = -1;
    private int roomIndex3 = -1;

    @Override
    public void checkUpdate(boolean showToast) {
        if(NetManager.getNetManager().isNetworkAvailable(getView())) {
            new CheckUpdateTask(showToast).execute();
        }
    }

    public void uploadGateway(String uuid, String mac) {
        new UploadGaetwayTask(uuid, mac).execute();
    }

    /**
     * Loads the infrared remotes from the local database when it is up to date, otherwise from the server.
     */
    public void getYKIR() {
        final FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        if(familyModel != null) {
            int irVer = SPManager.getSPManager().getFamilyIrVer(getView(), familyModel.id);
            // The local copy is used only when its stored version is at least the family's version
            // and the clear flag is not set. Any other case goes to the server.
            if (irVer >= familyModel.irVer && !SPManager.getSPManager().getYKIRIsClearSqlite(getView())) {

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
                            // An empty local remote list is treated as "no cache" and falls back
                            // to the server.
                            if (result.getJSONArray("remote_list").length() <= 0) {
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
         * The family id is captured when the task is created, so the result is stored under that
         * family even if the current family changes before it finishes. The current family must be
         * non-null at construction.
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
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(R.string.internet_exception);
                } else {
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

    private void getYKComplete(JSONObject result, int fid, boolean isFromServer) {
        try {
            if (isFromServer) {
                // Only server data resets the clear flag and is written to the database; data read
                // from the database is not written back.
                SPManager.getSPManager().setYKIRIsClearSqlite(getActivity(), false);
                DaoHelper.getHelper().insertYKData(getView(), result, "" + fid);
            }
            // Existing remotes are cleared before the new result is resolved, so entries are
            // replaced rather than added twice.
            clearYK();
            YKManager.getykManager().resolveGetYKResult(getView(), result);
            initIRMqtt();
            switchRoomDevice(RoomManager.getRoomManager().getCurrentRoom());
            stopDeletingDevice();
        } catch (Exception e) {
            e.printStackTrace();
            getView().showToast(R.string.exception);
            return;
        }finally {
            // This is in finally, so the completion event is posted on success and also after the
            // exception toast and return.
            EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartGET_YK_COMPLETE"));
        }
    }

    /**
     * The current room must be non-null here.
     */
    public void clearYK() {
        YKManager.getykManager().gizWifiDevices.clear();
        YKManager.getykManager().YKDevices.clear();
        RoomManager.getRoomManager().getCurrentRoom().yk.clear();
    }

    public void addYKIR(String name, String mac) {
        new addYKIR(name, mac).execute();
    }

    /**
     * Creates the download folder on external storage if mounted, otherwise in the cache dir.
     */
    private String initDownloadDir() {
        String dirDown = "";
        String dirMain;
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (Environment.getExternalStorageState().equals("mounted")) {
            dirMain = Environment.getExternalStorageDirectory().getPath() + "/JSHouse";
            File fileMain = new File(dirMain);
            if (!fileMain.exists()) {
                // mkdir creates one level only, so the main folder must exist before the Download
                // folder is made.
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
        // This returns an empty string when storage is not mounted and there is no view.
        return dirDown;
    }

    @Override
    public void getUnreadAlertCount() {
        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        if (familyModel != null) {
            new GetAlertTask(familyModel.id).execute();
        }
    }

    @Override
    public void getUnreadMessageCount(boolean isFirst) {
        // The current user must be non-null.
        new GetMessageTask(UserManager.getUserManager().getCurrentUser().uid, isFirst).execute();
    }

    @Override
    public void initSpeech() {
        SpeechUtility.createUtility(getView(), "appid=YOUR_IFLYTEK_APPID");
        initTTS();
        initRecognizer();
    }

    private void initTTS() {
        // The synthesizer is created and configured once; later calls keep the first settings.
        if(speechSynthesizer == null) {
            speechSynthesizer = SpeechSynthesizer.createSynthesizer(getView(), null);
            // The voice follows the device locale language at creation time.
            String language = getView().getResources().getConfiguration().locale.getLanguage();
            String voicename = new Tools().getXunfeiVoiceName(language);
            speechSynthesizer.setParameter("voice_name", voicename);
            speechSynthesizer.setParameter("speed", "65");
            speechSynthesizer.setParameter("volume", "80");
            speechSynthesizer.setParameter("engine_type", "cloud");
        }
    }

    private void initRecognizer() {
        if(speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createRecognizer(getView(), null);
            speechRecognizer.setParameter("domain", "iat");
            String language = getView().getResources().getConfiguration().locale.getLanguage();
            String xunfeiLanguage = new Tools().getXunfeiLanguage(language);
            speechRecognizer.setParameter("language", xunfeiLanguage);
            speechRecognizer.setParameter("accent", "mandarin ");
            speechRecognizer.setParameter("result_type", "plain");
        }
    }

    public MyRecognizerListener myRecognizerListener;

    @Override
    public void installApk(String url) {
        File apkfile = new File(url);
        // The extension is the text after the last dot, lowercased. "app.APK" gives "apk". A name
        // with no dot yields the whole name, because lastIndexOf returns -1 and the start becomes
        // 0.
        String ext=apkfile.getName().substring(apkfile.getName().lastIndexOf(".")+1, apkfile.getName().length()).toLowerCase();
        if("apk".equals(ext)){
            Intent intent = new Intent();
            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(268435456);
            intent.setAction("android.intent.action.VIEW");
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
        final FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        if(familyModel != null) {
            int roomVer = SPManager.getSPManager().getFamilyRoomVer(getView(), familyModel.id);
            RoomModel roomModel = RoomManager.getRoomManager().getCurrentRoom();
            // The page of the current room is kept across reloads; with no current room it starts
            // at the first page.
            int roomIndex;
            if(roomModel != null) {
                roomIndex = familyModel.getRoomIndexById(roomModel.id);
            } else {
                roomIndex = 0;
            }

            // This uses the same cache rule as getYKIR: the local version must be current and the
            // clear flag unset, and an empty local list falls back to the server.
            if (roomVer >= familyModel.roomVer && !SPManager.getSPManager().getRoomIsClearSqlite(getView())) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DaoHelper.getHelper().queryRoomForFid(getView(), "" + familyModel.id);
                    }
                }).start();
                final int index = roomIndex;
                DaoHelper.getHelper().setOnQueryRoomCompleteListern(new DaoHelper.QueryComplete() {
                    @Override
                    public void onQueryComplete(JSONObject result) {
                        try {
                            if (result.getJSONArray("room_list").length() <= 0) {
                                new GetRoomTask(familyModel.id, index).execute();
                            } else {
                                // Rooms are resolved before the pager, gateways, cameras and
                                // remotes are set up, since those read the current family's rooms.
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
            // With no current family, the current room, pages, dots and device list are all
            // emptied.
            RoomManager.getRoomManager().clearCurrentRoom();

            if(roomAdapter != null) {
                roomAdapter.clear();
            }

            getView().getRoomsFragment().layoutDots.removeAllViews();

            if(deviceAdapter != null) {
                deviceAdapter.clear();
            }
        }
    }

    private void initRoomViewPager(int pos) {
        List<ImageView> listRoomPics = new ArrayList<>();

        for(RoomModel roomModel: FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
            ImageView roomPic = new ImageView(getView());
            roomModel.room_img = "http://smarthome.example/Public/img/room/" + roomModel.room_img;
            UserInfoDao userInfoDao = GreenDaoManager.getInstance().getNewSession().getUserInfoDao();
            String room_img = null;
            // A room's cached picture is looked up in the user info table by the room id.
            UserInfo userInfo = userInfoDao.load(Long.parseLong(String.valueOf(roomModel.id)));
            if(userInfo != null) {
                room_img = userInfo.getRoom_img();
            }

            // a locally cached picture is stored as Base64
            if(room_img != null) {
                // Base64 flag 0 is Base64.DEFAULT.
                try {
                    Glide.with(getView()).load(Base64.decode(room_img, 0)).skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().centerCrop().into(roomPic);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(roomModel.room_img.length() > 0) {
                // The picture is fetched in the background while Glide shows the remote URL,
                // falling back to the living room image on error.
                new GetRoomPic(roomModel.room_img, roomModel.id).execute();
                Glide.with(getView()).load(roomModel.room_img).dontAnimate().centerCrop().skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE).error(R.mipmap.living_room).into(roomPic);
            } else {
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
                // The current room is set first because switchRoomDevice and switchRoomCamera are
                // given the current room.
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
        // Without a family, one dot is drawn.
        getView().getRoomsFragment().initViewPagerDots(familyModel != null ? familyModel.rooms.size() : 1);
        // The pager starts on page 0, so only a nonzero position needs moving.
        if(pos != 0) {
            getView().getRoomsFragment().moveDot(pos);
            getView().getRoomsFragment().vpRooms.setCurrentItem(pos);
        }
        getView().getRoomsFragment().setRoomName(familyModel != null ? familyModel.rooms.get(0).name : "\u5ba2\u5385");
    }

    @Override
    public void startDownloading(float version, String url){
        // Offline, no download starts and nothing is reported.
        if(NetManager.getNetManager().isNetworkAvailable(getView())){
            new DownloadTask(version, url).execute();
        }
    }

    @Override
    public String getCurrentRoomName() {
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
                    // load returns null for a room with no stored row; the resulting exception is
                    // caught and room_img stays null, so the remote or default picture is used.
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
        // This always returns 0.
        return 0;
    }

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
                // Only a numeric reply updates the count; the exception marker and any other text
                // leave it unchanged.
                if(!result.equals("SERVER_EXCEPTION") && (new Tools()).isNumeric(result)) {
                    int unreadAlertCount = Integer.parseInt(result);
                    getView().setUnreadAlertCount(unreadAlertCount);
                }
            }
        }
    }

    private class GetServerTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return NetManager.getNetManager().getMqttServer();
        }

        @Override
        protected void onPostExecute(Object o) {
            if(getView() != null) {
                String result = o.toString();
                // Three failure replies are skipped; otherwise only the "id" field is read, and a
                // parse failure leaves serverId unchanged.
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
}
