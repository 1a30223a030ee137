package com.BRIRARO.jishismart.presenter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.DeviceAdapter;
import com.BRIRARO.jishismart.adapter.FamilyAdapter;
import com.BRIRARO.jishismart.adapter.RoomAdapter;
import com.BRIRARO.jishismart.contract.MainContract;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.model.CameraModel;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.RoomModel;
import com.BRIRARO.jishismart.model.YKModel;
import com.BRIRARO.jishismart.model.manager.CameraManager;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.RoomManager;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.util.Chatter;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.BroadcastManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Fragment.MonitorFragment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.p2p.core.P2PHandler;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPresenter extends BasePresenter implements MainContract.Presenter,Chatter {


    private Handler myHandler = new Handler();
    public int room_index;
    private int camera_index;
    private String cameraId;
    private String cameraName;
    private String newPass;
    private boolean isSample;
    private int roomId;
    private String addCamera_cameraPass;
    private String addCamera_cameraId;
    private  int addCamera_roomId;
    private String addCamera_cameraName;
    private boolean  isAddCamera = false;
    private int count = 0;
    private int CallCount;

    public DeviceAdapter deviceAdapter;
    public FamilyAdapter familyAdapter;
    private RoomAdapter roomAdapter;
    private JSONArray rooms;
    private SettingListener settingListener;

    @Override
    public void notifyEmpty() {
        RoomModel r = RoomManager.getRoomManager().getCurrentRoom();
        if (r != null) {
            // A room counts as empty only when it has no devices and no remote controls. When
            // there is no current room, the empty view is shown.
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
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final EventMessage eventMessage) {
        // The handling is posted again on myHandler, even though EventBus already delivers on the
        // main thread. This makes it run after the current delivery returns, on the thread that
        // created this presenter.
        myHandler.post(new Runnable() {
            @Override
            public void run() {

                String action = eventMessage.getAction();

                if (action.equals("com.BRIRARO.jishismartADD_DEV_COMPLETE")) {
                    boolean doSwich = (boolean) eventMessage.get("switchCurrentRoom", false);
                    if (doSwich) {
                        switchRoomDevice(RoomManager.getRoomManager().getCurrentRoom());
                    }
                    deviceAdapter.notifyDataSetChanged();
                    notifyEmpty();



                } else if (action.equals("com.BRIRARO.jishismartADD_CAMERA_COMPLETE")) {
                    RoomModel r = RoomManager.getRoomManager().getCurrentRoom();
                    // This assumes a current room exists, since r is not checked for null here.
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
                    setListViewHigh(getView().lvFamily);
                    familyAdapter.notifyDataSetChanged();
                }else if(action.equals("DEV_STATUS")){
                       // count goes up on every DEV_STATUS event, and only every second event is
                       // acted on, using the status of that second event. For example, the first
                       // event makes count 1 and is ignored; the second makes it 2, is handled,
                       // and count goes back to 0.
                       count++;
                       int status = (int) eventMessage.get("status", 0);
                    if(count>=2){
                        count=0;
                        // isAddCamera picks the branch. When false, the status drives the monitor
                        // screen. When true, it drives the add-camera flow and is cleared here, so
                        // only one status pair is taken for the add.
                        if(!isAddCamera) {
                            if (status == 0) {
                                getView().getMonitorFragment().setContent(getView().getString(R.string.camera_offline));
                            } else if (status == 1) {
                                callDevice(camera_index);
                            }
                        }else {
                            isAddCamera=false;
                            if (status == 0) {
                               getView().showToast(getView().getString(R.string.camera_offline));
                            } else if (status == 1) {//添加摄像机时设备在线，修改默认密码
                                // The id, password, room and name come from the addCamera_ fields,
                                // which must be set before the add-camera status check starts.
                                editPass(addCamera_cameraId,"123",addCamera_cameraPass,addCamera_roomId,addCamera_cameraName,false,false);
                           }

                        }

                    }
                }else if (action.equals("com.BRIRARO.jishismartEDIT_HEAD_COMPLETE")) {
                    // A locally stored Base64 head image is used first. When it is missing, empty
                    // or unreadable, the image is loaded from the user's head URL.
                    String head = null;
                    try {
                        head = Tools.readFile(getView(), UserManager.getUserManager().getCurrentUser().username);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (head != null && !"".equals(head)) {
                        byte[] bytes = Base64.decode(head, Base64.DEFAULT);
                        getView().setUserHead(bytes);
                    } else {

                        // Memory and disk caching are turned off so that a changed head image is
                        // loaded again instead of being served from cache.
                        Glide.with(getView()).load(UserManager.getUserManager().getCurrentUser().
                                head).dontAnimate().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(getView().ivHead);
                    }
                } else if (action.equals(BroadcastManager.P2P_ACCEPT)) {
                    // 清除显示提示信息
                    getView().getMonitorFragment().setContent("");
                    //开始视频和监听
                    EventBus.getDefault().post(new EventMessage(BroadcastManager.CAMEARA_VB));
                } else if (action.equals(BroadcastManager.P2P_READY)) {//对方已经准备接受
                    // pView is static and may be null. The ready handling is skipped entirely in
                    // that case.
                    if (MonitorFragment.pView != null) {

                        getView().setSpeakEnable(false);

                        getView().getMonitorFragment().tvContent.append(getView().getString(R.string.ready_minitor));
                        MonitorFragment.pView.sendStartBrod();//发送开始播放


                        // The ready text is cleared one second later, on myHandler.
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
                    P2PHandler.getInstance().reject();
                    getView().getMonitorFragment().showViewWrapper();
                    getView().getMonitorFragment().showBtnRefresh();
                    // Reject_Reson is read from BroadcastManager, not from the event. Cases 3 and
                    // 5 show the same text, and codes with no case, such as 8, 11 and 12, show the
                    // generic disconnect text.
                    switch (BroadcastManager.Reject_Reson) {
                        case 0:
                            // 密码错误
                            getView().getMonitorFragment().setContent(getView().getString(R.string.pass_error));
                            break;
                        case 1:
                            // 其他客户连接
                            getView().getMonitorFragment().setContent(getView().getString(R.string.camera_busy));
                            // This retry is not counted by CallCount, so each busy rejection calls
                            // the camera again.
                            callDevice(camera_index);//未连上重新连一次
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
                            // A timeout increases CallCount. Only while CallCount is at most 1 is
                            // a second call made, and its text replaces the timeout text. Later
                            // timeouts only show the timeout message.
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
                    removeFragment();
                } else if (action.equals("com.BRIRARO.jishismartEDIT_NICK_COMPLETE")) {
                    getView().setNick(UserManager.getUserManager().getCurrentUser().name);
                } else if (action.equals("com.BRIRARO.jishismartADD_ROOM_SUCCESS")) {



                    getView().getRoomsFragment().addDot();
                    roomAdapter.add();
                    //切换到添加的房间
                    getView().getRoomsFragment().setCurrentPage(roomAdapter.getCount() - 1);






                } else if (action.equals("com.BRIRARO.jishismartREMOVE_ROOM_SUCCESS")) {
                    // A missing position is passed to remove as -1.
                    int position = (int) eventMessage.get("position", -1);
                    roomAdapter.remove(position);
                    getView().getRoomsFragment().removeDot();
                    getView().getRoomsFragment().setCurrentPage(0);
                } else if (action.equals("com.BRIRARO.jishismartEDIT_ROOM_NAME_SUCCESS")) {
                    int roomId = (int) eventMessage.get("roomId", -1);
                    String roomName = (String) eventMessage.get("roomName", -1);
                    if (RoomManager.getRoomManager().getCurrentRoom().id == roomId) {
                        getView().getRoomsFragment().setRoomName(roomName);
                    }
                    // The cached family room gets the new name too, so both copies agree even when
                    // the renamed room is not the current one.
                    int p = FamilyManager.getFamilyManager().getRoomPositionById(roomId);
                    RoomModel r = FamilyManager.getFamilyManager().getCurrentFamily().rooms.get(p);
                    r.name = roomName;
                } else if (action.equals("com.BRIRARO.jishismartUPLOAD_IMG_SUCCESS")) {
                 // room_index takes the event's roomId value and keeps it after this handler.
                 room_index = (int) eventMessage.get("roomId", -1);
                    roomAdapter.editRoomPic(room_index, (String) eventMessage.get("roomUrl", -1));
                    roomAdapter.notifyDataSetChanged();
                } else if (action.equals("com.BRIRARO.jishismartACK_SET_CAMERA_PASSWORD_COMPLETE")) {
                    // A missing result defaults to 0, which falls through to the unknown-error
                    // branch.
                    int result = (int) eventMessage.get("result", 0);
                    switch (result) {
                        case 9996:
                            //无权修改用户密码
                            getView().hideLoading();
                            getView().showToast(R.string.permission_error);
                            break;
                        // 9997 leaves the loading indicator shown and shows no message.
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
                } else if (action.equals("com.BRIRARO.jishismartSET_CAMERA_PASSWORD_COMPLETE")) {
                    int result = (int) eventMessage.get("result", 0);
                    switch (result) {
                        case 0:
                            getView().hideLoading();
                            if (isSample) {
                                // isSample picks between changing the password of an existing
                                // camera and adding a new camera with the new password. Both use
                                // cameraId, cameraName and newPass set before the request.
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
                }  else if (action.equals("com.BRIRARO.jishismartGET_DEV_STATUS_COMPLETE")) {
                   
                    // status and cameraIds are read as parallel arrays by index, so cameraIds must
                    // be at least as long as status. A missing key gives an empty array and skips
                    // the loop.
                    int[] status = (int[]) eventMessage.get("status", new int[0]);
                    String[] cameraIds = (String[]) eventMessage.get("cameraIds", new String[0]);
                    for (int i = 0; i < status.length; i++) {
                        // Integer.valueOf throws NumberFormatException on an id that is not
                        // numeric.
                        CameraManager.getCameraManager().setCameraOnline(Integer.valueOf(cameraIds[i]),
                                status[i]);
                    }
                }else if (action.equals("com.BRIRARO.jishismartNO_INTERNET")) {
                    getView().setRoomTitle(2);
                }
            }
        });
    }

    @Override
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initCamera() {

        final FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();

        if (familyModel != null) {
            final int cameraVer = SPManager.getSPManager().getFamilyCameraVer(
                    getView(), familyModel.id);


            // The local database is used only when the stored camera version is at least the
            // family's version and no clear flag is set. Otherwise the cameras are fetched from
            // the network.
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
                        boolean isLocalCache = true;

                        try {

                            // An empty cached list falls back to the network. If reading
                            // camera_list throws, isLocalCache stays true, and resolveCamera then
                            // hits the same error, shows the exception toast and still sends its
                            // complete broadcast.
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

    public void EditDevicePosition(List<Object> listingData) {
        final JSONObject object = new JSONObject();
        JSONObject equipmentjb;
        JSONObject irjb;
        final JSONArray equipment= new JSONArray();
        final JSONArray ir=new JSONArray();
        // Room and family are read once, at call time, and the task is given these ids.
        final int roomid=RoomManager.getRoomManager().getCurrentRoom().id;
        final int Fid=FamilyManager.getFamilyManager().getCurrentFamily().id;
        // Items that are neither DeviceModel nor YKModel are skipped. An item that fails to
        // serialize is left out, and the rest are still sent.
        for (Object ld:listingData) {
            if(ld instanceof DeviceModel) {
                DeviceModel dev = (DeviceModel) ld;
                try {
                    equipmentjb = new JSONObject();
                    // The device key is mac and lightIndex joined by an underscore, for example
                    // mac "AB" with index 2 gives "AB_2".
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
        new EditDevicePositionTask( object,roomid,Fid).execute();
    }

    public  void resolveCamera(final JSONObject jsonObject){

        try {
            JSONArray cameraArray = jsonObject.getJSONArray("camera_list");



            // 清除原有摄像头和家房间的关联
            for (RoomModel roomModel : FamilyManager.getFamilyManager()
                    .getCurrentFamily().rooms) {
                roomModel.cameras.clear();
            }

            String[] cameraIds = new String[cameraArray.length()];
            for (int i = 0; i < cameraArray.length(); i++) {
                JSONObject cameraJSON = cameraArray.getJSONObject(i);

                CameraModel cameraModel = new CameraModel(
                        cameraJSON.getInt("id"),
                        cameraJSON.getString("name"),
                        cameraJSON.getString("pass"));

                putCamera2Room(cameraModel);

                // 获取该摄像机的布撤防状态
                P2PHandler.getInstance()
                        .getDefenceStates(
                                String.valueOf(cameraModel.cameraId),
                                P2PHandler.getInstance().EntryPassword(cameraModel.password));

                // cameraIds is filled in list order, so index i matches the i-th camera.
                cameraIds[i] = cameraJSON.getString("id");
            }

            // The status query is sent only when there is at least one camera, and the
            // check-status flag is set before it.
            if (cameraIds.length > 0) {
                settingListener.setCheckStatus(true);

                P2PHandler.getInstance().getFriendStatus(cameraIds, 1);
            }

            RoomModel roomModel = RoomManager.getRoomManager().getCurrentRoom();

            switchRoomCamera(roomModel);

        } catch (Exception e) {
            e.printStackTrace();
            getView().showToast(getView().getString(R.string.exception));
        } finally {
            // This is sent from finally, so listeners get the complete broadcast even when parsing
            // fails.
            Intent intent = new Intent();
            intent.setAction("com.BRIRARO.jishismartGET_CAMERA_COMPLETE");
            getView().sendBroadcast(intent);
        }


    }

    private void putCamera2Room(CameraModel cameraModel) {
        // 摄像头和房间的关联由sharepreferences保存

        List<CameraModel> cameraModelList = new ArrayList<>();
        int roomId = SPManager.getSPManager().getCameraRoomId(getView(), cameraModel.cameraId);

        // -1 and -2 both mean no room is linked. The camera goes to the first room, and nothing is
        // saved to preferences or the server.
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
                // When addCamera returns true, nothing more is done here. When it returns false,
                // the camera is added directly, linked, saved to preferences and queued for the
                // server.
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
                    RoomModel curRoom= FamilyManager.getFamilyManager().getCurrentFamily().rooms.get(0);
                    curRoom.cameras.add(cameraModel);
                    cameraModel.room = curRoom;
                    SPManager.getSPManager().setCameraRoomId(getView(), cameraModel.cameraId, curRoom.id);
                    cameraModelList.add(cameraModel);
                }
            }
        }

        // cameraModelList is local and gets at most one camera per call, so each call that moves a
        // camera starts its own server save.
        if (cameraModelList.size() > 0) {

            try {
                final JSONObject jsonSave = new JSONObject();

                jsonSave.put("room_id", FamilyManager.getFamilyManager().getCurrentFamily()
                        .rooms.get(0).id);

                JSONArray cameraID = new JSONArray();

                for (CameraModel cameraModel1 : cameraModelList) {
                    cameraID.put(cameraModel1.cameraId);
                }

                jsonSave.put("camera_id", cameraID);

                // The network save runs off the calling thread. Its failures are only printed and
                // do not change the room already set in memory.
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


        if (roomModel.cameras.size() > 0) {
            getView().getRoomsFragment().showCamera();
        } else {
            getView().getRoomsFragment().hideCamera();
        }

    }

}
