package com.BRIRARO.jishismart.presenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.DeviceAdapter;
import com.BRIRARO.jishismart.adapter.FamilyAdapter;
import com.BRIRARO.jishismart.adapter.RoomAdapter;
import com.BRIRARO.jishismart.adapter.SceneAdapter;
import com.BRIRARO.jishismart.contract.MainContract;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.greendao.model.RoomInfo;
import com.BRIRARO.jishismart.model.CameraModel;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.SceneModel;
import com.BRIRARO.jishismart.model.UserModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.RoomManager;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.model.manager.WidgetUserManager;
import com.BRIRARO.jishismart.util.Chatter;
import com.BRIRARO.jishismart.util.EnUtils;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.BroadcastManager;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.Manager.VibratorManager;
import com.BRIRARO.jishismart.util.MyRecognizerListener;
import com.BRIRARO.jishismart.util.MySynthesizerListener;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Activity.JSWidget;
import com.BRIRARO.jishismart.view.Activity.SpeakActivity;
import com.BRIRARO.jishismart.view.Fragment.SceneFragment;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.p2p.core.P2PHandler;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MainPresenter extends BasePresenter implements MainContract.Presenter,Chatter {

    public DeviceAdapter deviceAdapter;
    public FamilyAdapter familyAdapter;
    private RoomAdapter roomAdapter;
    private SpeechSynthesizer speechSynthesizer;
    private SpeechRecognizer speechRecognizer;
    private SettingListener settingListener;

    private int camera_index;//监控的摄像头序号

    private MySynthesizerListener mySynthesizerListener;
    public MyRecognizerListener myRecognizerListener;
    private boolean isSample;
    private int CallCount;
    private int roomIndex=-1;
    private FragmentManager fm;
    private FragmentTransaction ftx1;

    private String addCamera_cameraId;
    private int addCamera_roomId;
    private String addCamera_cameraPass;
    private String addCamera_cameraName;

    private boolean isAddCamera=false;

    /*
    * 添加摄像头先比较摄像头是否和同房间里的摄像头重名
    * */
    boolean doAdd=false;
    public void addCameraBynet(final boolean isWave) {
        doAdd=false;
        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
        View view = getView().getLayoutInflater().inflate(R.layout.layout_add_camera, null);
        String[] roomNames = FamilyManager.getFamilyManager().getRoomNames();
        // A null list becomes an empty one so the adapter can still be built. The spinner then has
        // no items.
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
        // Reset so a room picked in an earlier dialog is not reused. It stays -1 until the spinner
        // reports a selection, and always when there are no rooms.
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
        tools.setEditTextInhibitInputSpeChat(getView(), etCameraName);
        tools.setEditTextInhibitInputSpeChat(getView(), etCameraPassword);
        builder
                .setTitle(R.string.menu_plus_add_camera)
                .setContentView(view)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // doAdd is true only after the latest name or room change found no
                        // same-named camera in the room. Otherwise the click does nothing.
                        if(doAdd) {
                            addCamera_cameraName = etCameraName.getText().toString().trim();
                            addCamera_cameraId = etCameraId.getText().toString().trim();

                            if (!"".equals(addCamera_cameraName)) {
                                if (!"".equals(addCamera_cameraId)) {
                                    if (new Tools().isNumeric(addCamera_cameraId)) {

                                        // The result is unused, but the call throws
                                        // NumberFormatException for a digit string outside int
                                        // range. That happens inside the click handler, before the
                                        // dialog is dismissed and before any field below is set.
                                        Integer.parseInt(addCamera_cameraId);
                                        dialog.dismiss();

                                        //先获取随机字符串作为密码，采用P2P修改密码
                                        addCamera_cameraPass = new Tools().getStringRandom();
                                        //调用P2P获取设备在线状态
                                        addCamera_roomId = FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomIndex);
                                        isAddCamera = true;
                                        if (!isWave) {
                                            settingListener.setCheckStatus(false);
                                            // The reply arrives asynchronously, so the addCamera_*
                                            // fields above must already be filled when this is
                                            // sent.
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
    private EditText etCameraPassword;
    private String cameraId;
    private int roomId;
    private String cameraName;

    /**
     * Values are kept in fields because this method only issues the P2P request; it does not add
     * the camera itself. The loading indicator shown here is not hidden in this method, even when
     * the call throws.
     */
    private void editPass(String cameraId, String oldpass, final String newPass, int roomId, String cameraName, boolean isSample, boolean isWave) {
        getView().showLoading();
        this.cameraId=cameraId;
        this.roomId=roomId;
        this.cameraName=cameraName;
        this.isSample=isSample;

        this.newPass=newPass;
        // Both passwords go through EntryPassword before sending, while the plain newPass is
        // passed as well.
        final String old=P2PHandler.getInstance().EntryPassword(oldpass);
        final String newpass = P2PHandler.getInstance().EntryPassword(newPass);
        final String callId = cameraId;
        if(isWave) {
            // Delayed by 2000 ms on the wave path only; the non-wave path sends immediately.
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
    private String newPass;
    @Override
    public void addCamera(final String name, final int id, final String password, int roomId) {
        Tools tools = new Tools();
        // The simple-password result travels with the task together with the unchanged password.
        boolean isSample = tools.isSimplePass(password);
        new AddCameraTask(FamilyManager.getFamilyManager().getCurrentFamily().id, name, id, password, isSample, roomId).execute();
    }
    private void addCamera2Room(int roomId,int cameraId){
        /*
            获取摄像头id列表，将当前摄像头id加入列表，
            将列表存入数据库
        */
        RoomInfo roomInfo=DaoHelper.getHelper().queryRoomfromRid(getView(), String.valueOf(roomId));
        // The camera_id column holds comma-terminated ids, so appending keeps the format: "12,34,"
        // plus 56 gives "12,34,56,". A room row for roomId must already exist.
        String cameraIdDB=roomInfo.getCamera_id()+cameraId+",";
        roomInfo.setCamera_id(cameraIdDB);
        DaoHelper.getHelper().save(getView(), roomInfo, 1);

    }
    public SceneAdapter sceneAdapter;

    private Handler myHandler=new Handler();
    @Override
    public boolean isDeleting() {
        return deviceAdapter.isDeleting();
    }

    @Override
    public void initVibrator() {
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
        // The monitor is released before every navigation.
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
        releaseMonitor();
        Intent intent = new Intent(getView(), Activity);
        intent.putExtra("deviceMac", mac);
        getView().startActivity(intent);
    }
    /**
     * Resets the call counter and remembers the index before the status query is sent. Here the
     * index must be within the current room's camera list, or get() throws.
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
        getView().getMonitorFragment().showViewWrapper();
        getView().getMonitorFragment().setContent("             正在连接监控...\n流畅观看需要50K以上网络上行");
        // An index past the list leaves only the connecting text shown above.
        if(index<RoomManager.getRoomManager().getCurrentRoom().cameras.size()) {

            CameraModel cm = RoomManager.getRoomManager().getCurrentRoom().cameras.get(index);
            final String pwd = P2PHandler.getInstance().EntryPassword(cm.password);
            String callID=String.valueOf(""+cm.cameraId);
            getView().getMonitorFragment().setCurrentCamera(cm.name);
            String contactId=null;
            // Any failure reading the current user is swallowed and ends in the user_no_id message
            // below.
            try {
                 contactId = UserManager.getUserManager().getCurrentUser().camera_userid;
            }catch (Exception e){

            }
            if(contactId!=null&&!"".equals(contactId)) {
                P2PHandler.getInstance().call(contactId, pwd, true, 1, callID, "", "", 2, callID);
                P2PHandler.getInstance().openAudioAndStartPlaying(1);
            }else{
                getView().getMonitorFragment().setContent(getView().getString(R.string.user_no_id));
            }

        }

    }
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
     * Unlike removeFragment, this also posts KillMonitor before removing the "monitor" fragment.
     * commitAllowingStateLoss lets it run even after the activity state has been saved.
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
                                    // Each entry's last four characters are passed as the first
                                    // argument: "ABCDEF1234" gives "1234". Entries shorter than
                                    // four characters throw StringIndexOutOfBoundsException.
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
            // With no current family an empty list is used, so the adapter never gets null.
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
            // sceneAdapter is null until initScene has run.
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
                // Order matters: the old gateway is unsubscribed before the current family
                // changes, and the choice is persisted before rooms, alerts and scenes reload for
                // it.
                FamilyModel familyModel = familyAdapter.getItem(position);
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
        // The family list loads in the background while the uid is written to a file for the
        // widget. count is stored next to the value EnData produced from it.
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
        // An empty string means no cached head image, so it is downloaded. A cached image is
        // Base64 text.
        if("".equals(head_img)){
            new getUserHead(user.head).execute();
        }else {
            byte[] bytes= Base64.decode(head_img,Base64.DEFAULT);
            getView().setUserHead(bytes);
        }

    }
    @Override
    public void checkGatewayUpdate() {
        // Only runs for a family the user owns, and only once, 15 s after this call.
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
        // A who value of 0 is never spoken. The synthesizer and listener are created on first use.
        if(who!=0){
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
        // Only 0, 1 and 2 have an effect; other values are ignored.
        switch (STATUS) {
            case 0:
                getView().cancelZoneOn();
                break;
            case 1:
                getView().removeCancelZone();
                break;
            case 2:
                getView().cancelZoneOff();
                break;

        }
    }

    @Override
    public void cancelSpeaking() {
        // speechRecognizer must be set before any of the speaking calls.
        speechRecognizer.cancel();
    }

    @Override
    public void stopSpeaking() {
        speechRecognizer.stopListening();
    }

    @Override
    public void startSpeaking() {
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
        if (sceneAdapter != null) {
            sceneAdapter.notifyDataSetChanged();
        }
    }

    public void notifySceneEmpty() {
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
     * With a name it calls addOTTName, otherwise editOTT. A result is reported through MQTT only
     * on success.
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
            if (name != null) {
                return NetManager.getNetManager().addOTTName(mac, name, UserManager.getUserManager().getCurrentUser().uid);
            }
            return NetManager.getNetManager().editOTT(UserManager.getUserManager().getCurrentUser().uid, mac);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The activity may be gone by the time the task ends; nothing is shown then.
            if (getView() != null) {
                getView().hideLoading();
                try {
                    // A null or non-JSON result, or a missing "success" key, ends in the exception
                    // toast.
                    JSONObject json = new JSONObject(o.toString());
                    boolean success = json.getBoolean("success");
                    if (success) {
                        // The id given to the task is passed back here together with the mac.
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

}
