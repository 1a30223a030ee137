package com.BRIRARO.jishismart.presenter;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.DeviceAdapter;
import com.BRIRARO.jishismart.contract.MainContract;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.model.CameraModel;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.RoomModel;
import com.BRIRARO.jishismart.model.UserModel;
import com.BRIRARO.jishismart.model.YKCenterModel;
import com.BRIRARO.jishismart.model.manager.DeviceManager;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.RoomManager;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.util.Chatter;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.util.YKCenter.IDeviceControllerListener;
import com.BRIRARO.jishismart.view.Fragment.MonitorFragment;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.cydara.entity.ThirdPartyLoginResult;
import com.cydara.http.HttpMethods;
import com.cydara.http.HttpSender;
import com.cydara.subscribers.SubscriberListener;
import com.p2p.core.P2PHandler;
import com.p2p.core.P2PSpecial.HttpSend;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPresenter extends BasePresenter implements MainContract.Presenter,Chatter {

    private PopupMenu popupMenu;
    private FragmentTransaction ftx;
    private FragmentManager fm;
    private Menu menu;
    private String cameraId;
    public DeviceAdapter deviceAdapter;
    private SettingListener settingListener;


    @Override
    public void initGatewayDevices() {
        final FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        if (familyModel != null) {
            int oldgwver = SPManager.getSPManager().getFamilyGatewayDeviceVer(getView(), familyModel.id);
            // The gateway list comes from the local database only when the stored gateway version
            // is at least the family's current version and the database has not been flagged as
            // cleared. Otherwise it is fetched from the network.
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
                new GetGatewayDevicesTask(familyModel.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    /**
     * Only network results are written to the database, and writing them also resets the cleared
     * flag. Cached results skip both steps and are just resolved again.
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
            // Posted from finally, so listeners waiting for the device load are notified on
            // failure as well as on success.
            EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartGET_DEV_COMPLETE"));
        }
    }

    @Override
    public void initCameraClickListener(final ImageView ivCamera) {
        ivCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RoomModel CurrentRoom = RoomManager.getRoomManager().getCurrentRoom();
                final List<CameraModel> listCameras = CurrentRoom.cameras;
                popupMenu = new PopupMenu(getView(), ivCamera);
                menu = popupMenu.getMenu();

                // With more than one camera the user picks one from a menu. Otherwise the first
                // camera opens directly.
                if (listCameras.size() > 1) {
                    for (int i = 0; i < listCameras.size(); i++) {
                        // Menu item ids are the camera index plus one, and popmenulistener
                        // subtracts one to get the index back.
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
                int position = item.getItemId() - 1;
                callToMonitor(position);
                return false;

            }
        });

    }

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
                            // The length check uses the untrimmed text, while the match and the
                            // simplicity check use trimmed text. The dialog closes only when both
                            // entries match.
                            if (passWard.getText().length() < 6) {
                                passWard.setError(getView().getString(R.string.password_length_incorrect));
                            } else {
                                if (passWard.getText().toString().trim().equals(ensurepass.getText().toString().trim())) {
                                    dialog.dismiss();
                                    boolean isSimplePass = new Tools().isSimplePass(passWard.getText().toString().trim());
                                    // A password judged too simple is rejected with a toast after
                                    // the dialog has closed, so the user must tap the camera
                                    // again.
                                    if (isSimplePass) {
                                        getView().showToast(R.string.pass_too_simple);
                                    } else {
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
            // The camera index is passed to MonitorFragment. The transaction goes on the back
            // stack so that Back returns to the rooms view.
            Bundle camerabundle = new Bundle();
            camerabundle.putInt("camera_index", position);
            MonitorFragment monitorFragment = new MonitorFragment();
            monitorFragment.setArguments(camerabundle);
            fm = getView().getSupportFragmentManager();
            ftx = fm.beginTransaction();
            ftx.addToBackStack(null);
            ftx.replace(getView().getRoomsFragment().monitor.getId(), monitorFragment, "monitor");
            getView().setMonitorFragment(monitorFragment);
            ftx.commit();
        }
    }

    @Override
    public void switchRoomDevice(@Nullable RoomModel roomModel) {
        // The adapter is created and attached to the grid only once. Later room switches reuse it
        // and replace its data. A null room shows empty device and remote lists.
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
        // Runs on both paths, so the empty-state view always matches the data just set.
        notifyEmpty();
    }

    @Override
    public void loginCamera() {
        UserModel userModel = UserManager.getUserManager().getCurrentUser();
        // The stored session is reused unless it is empty or the literal text "null". Otherwise
        // new camera credentials are requested from the server.
        if (!"".equals(userModel.session1) && !userModel.session1.equals("null")) {
            settingListener = new SettingListener();
            P2PHandler.getInstance().p2pInit(getView().getApplication(), new P2PListener(), settingListener);
            // session1 and camera_verify2 are parsed as long and then cast, so only their low 32
            // bits are kept: 4294967297 becomes 1. session2 and camera_verify1 go through
            // Integer.parseInt, which throws NumberFormatException above 2147483647.
            boolean res = P2PHandler.getInstance().p2pConnect(userModel.camera_userid, (int) Long.parseLong(userModel.session1), Integer.parseInt(userModel.session2), Integer.parseInt(userModel.camera_verify1), (int) Long.parseLong(userModel.camera_verify2));
            Log.e("connect", "res =" + res);
        } else {
            getCameraID();
        }
    }

    private void getCameraID() {
        SubscriberListener<ThirdPartyLoginResult> subscriberListener = new SubscriberListener<ThirdPartyLoginResult>() {

            @Override
            public void onStart() {

            }

            @Override
            public void onNext(ThirdPartyLoginResult o) {
                o.getError_code();
                // Session IDs are truncated to int in the same way, and the truncated values are
                // the ones saved, so "4294967297" is stored as "1".
                int session = (int) Long.parseLong(o.getSessionID());
                int session2 = (int) Long.parseLong(o.getSessionID2());
                settingListener = new SettingListener();
                P2PHandler.getInstance().p2pInit(getView().getApplication(), new P2PListener(), settingListener);
                P2PHandler.getInstance().p2pConnect(o.getUserID(), session, session2, Integer.parseInt(o.getP2PVerifyCode1()), Integer.parseInt(o.getP2PVerifyCode2()));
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
        // Both HTTP singletons get a context before the login request is sent.
        HttpMethods.getInstance().initContext(getView());
        HttpSender.getInstance().initContext(getView());
        try {
            // The login name is the current username with "JSHouse0" appended.
            HttpSend.getInstance().SpecialEmailLogin(UserManager.getUserManager().getCurrentUser().username + "JSHouse0", subscriberListener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /*******************************红外***************************/
    public void initIRMqtt(){
        // IR is initialised before the controller listener is registered.
        MqttManager.getMqttManager().initIR();
        setLisntern();
    }

    public void setLisntern(){
        MqttManager.getMqttManager().setOnDeviceControllerListener(new IDeviceControllerListener() {
            @Override
            public void updateDeviceState(YKCenterModel ykCenterModel) {
                // IR state updates only redraw the grid. Updates that arrive before any adapter
                // exists are ignored.
                if(deviceAdapter!=null){
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
