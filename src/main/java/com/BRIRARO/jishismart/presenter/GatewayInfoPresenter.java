/*
 * Backs the gateway detail screen: it finds the selected gateway in the current family, fills the
 * view from that model, and sends MQTT commands (hardware-info refresh, firmware update, restart,
 * delete) to it. MQTT callbacks arrive through listeners registered on MqttManager and are passed
 * to the view through a Handler, so clearListener should be called before the screen goes away.
 * HTTP work runs in AsyncTasks whose onPostExecute checks that the view is still attached. Joining
 * the gateway to a WiFi network is a chain: cookie login, then login, then WiFi scan, then a list
 * dialog and a password dialog, then the connect request, with the cookie passed along each step.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.MyApp;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.GatewayWifiAdapter;
import com.BRIRARO.jishismart.contract.GatewayInfoContract;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.greendao.model.GatewayInfo;
import com.BRIRARO.jishismart.model.GatewayModel;
import com.BRIRARO.jishismart.model.GatewayWifiModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.OnGatewayDeleteListener;
import com.BRIRARO.jishismart.util.OnGatewayNetChangeListener;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Activity.GatewayInfoActivity;
import com.BRIRARO.jishismart.widget.GatewayWifiListDialog;
import com.BRIRARO.jishismart.widget.MAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter的主要作用是与模型（model）进行交互，并在接口（view）上进行更新。
 */

public class GatewayInfoPresenter extends BasePresenter implements GatewayInfoContract.Presenter {

    /**
     * Set by getGateway and read by almost every other method, so getGateway must run before any
     * of them.
     */
    private GatewayModel gatewayModel;
    /**
     * Counts software-version callbacks so that autoCheckUpdate is scheduled only on the first
     * one. The second and later callbacks leave it unscheduled.
     */
    private int getGatewayStatusTimes = 0;

    /**
     * Cleared and refilled on each successful WiFi scan. The list dialog's adapter and its click
     * handler both read this one list.
     */
    private List<GatewayWifiModel> wifilList = new ArrayList<>();  //wifiList

    /**
     * Message codes for the handler below. Each listener callback sends one of these codes, and
     * the handler calls the matching view setter.
     */
    private final int EDIT_MAC = 1;
    private final int EDIT_ROUTER_MAC = 2;
    private final int EDIT_HARDWARE_VER = 3;
    private final int EDIT_SOFTWARE_VER = 4;
    private final int ONLINE = 5;
    private final int OFFLINE = 6;
    private final int BIND_IP = 7;
    /**
     * Created with no Looper argument, so it handles messages on the looper of the thread that
     * builds the presenter. MQTT callbacks post here rather than touching the view directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Null for codes sent through sendMessage(int), which carry no value. ONLINE and
            // OFFLINE never read it.
            String value = msg.getData().getString("value");
            switch (msg.what){
                case EDIT_MAC:
                    getView().setGatewayMac(value);
                    break;
                case EDIT_HARDWARE_VER:
                    getView().setGatewayHardwareVer(value);
                    break;
                case EDIT_ROUTER_MAC:
                    getView().setGatewayRouterMac(value);
                    break;
                case EDIT_SOFTWARE_VER:
                    getView().setGatewaySoftwareVer(value);
                    break;
                case ONLINE:
                    getView().gatewayOnline();
                    break;
                case OFFLINE:
                    getView().gatewayOffline();
                    break;
                case BIND_IP:
                    // The value comes from String.valueOf(bindIp) in the listener, so parsing it
                    // back gives the same int.
                    getView().setBindIp(Integer.valueOf(value));
                    break;
            }
        }
    };

    /**
     * 获取视图中与 P 绑定的 V
     *
     * @return mvpView
     */
    @Override
    public GatewayInfoActivity getView() {
        // Assumes the attached view is a GatewayInfoActivity. The Activity-only calls below
        // (getIntent, runOnUiThread, finish) depend on this.
        return (GatewayInfoActivity) super.getView();
    }


    @Override
    public void getGateway() {
        // -1 is returned when the intent has no "gatewayId" extra.
        int gatewayId = getView().getIntent().getIntExtra("gatewayId",-1);

        //查找到对应的网关
        for (GatewayModel gatewayModel:FamilyManager.getFamilyManager().getCurrentFamily().gateways){
            // The loop does not break. If two gateways share an id, the later one in the list is
            // kept.
            if (gatewayId == gatewayModel.id){
                this.gatewayModel = gatewayModel;
            }
        }

        // Fills every view field from the cached model. MQTT callbacks later overwrite these
        // fields through the handler.
        getView().setGatewayName(gatewayModel.name);
        getView().setGatewayMac(gatewayModel.mac);
        getView().setGatewayRouterMac(gatewayModel.routerMac);
        getView().setGatewayHardwareVer(gatewayModel.hardwareVer);
        getView().setGatewaySoftwareVer(gatewayModel.softwareVer);
        getView().setGatewayUuid(gatewayModel.uuid);
        getView().setBindIp(gatewayModel.bindIp);
        // Only the owner of the current family may rename the gateway. The same check gates the
        // rename dialog, the firmware update and the delete action.
        if (FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily){
            getView().showEditName();
        }else {
            getView().hideEditName();
        }
    }

    @Override
    public void notifyGatewayNetChanged() {
        // The value 1 means online; any other value is shown as offline.
        if (gatewayModel.online==1){
            getView().gatewayOnline();
        }else {
            getView().gatewayOffline();
        }
    }

    @Override
    public void setOnGatewayNetChangeListener() {
        // Each callback checks that the view is still attached, then hands the value to the
        // handler instead of calling the view itself.
        OnGatewayNetChangeListener onGatewayNetChangeImpl = new OnGatewayNetChangeListener() {
            @Override
            public void onGatewayOnline() {
                if (getView()!=null){
                    sendMessage(ONLINE);
                }
            }

            @Override
            public void onGatewayOffline() {
                if (getView()!=null) {
                    sendMessage(OFFLINE);
                }
            }

            @Override
            public void setGatewayMac(String mac) {
                if (getView()!=null) {
                    sendMessage(EDIT_MAC, mac);
                }
            }

            @Override
            public void setGatewayRouterMac(String routerMac) {
                if (getView()!=null) {
                    sendMessage(EDIT_ROUTER_MAC, routerMac);
                }
            }

            @Override
            public void setGatewayHardwareVer(String hardwareVer) {
                if (getView()!=null) {
                    sendMessage(EDIT_HARDWARE_VER, hardwareVer);
                }
            }

            @Override
            public void setGatewaySoftwareVer(String softwareVer) {
                if (getView()!=null) {
                    sendMessage(EDIT_SOFTWARE_VER, softwareVer);
                    // Counted only while a view is attached. For example, the first callback
                    // raises the count to 1 and schedules the check, while a refresh that brings
                    // the count to 2 does not.
                    getGatewayStatusTimes++;
                    if (getGatewayStatusTimes<2){
                        autoCheckUpdate();
                    }
                }
            }

            @Override
            public void setBindIp(int bindIp) {
                if (getView()!=null) {
                    sendMessage(BIND_IP,String.valueOf(bindIp));
                }
            }

            @Override
            public void refreshGatewayDone() {
                // Ends the pull-to-refresh indicator on the UI thread directly, without going
                // through the handler.
                getView().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getView().endRefresh();
                    }
                });
            }
        };
        // Replaces whatever listener MqttManager held before. clearListener sets it back to null.
        MqttManager.getMqttManager().setOnGatewayNetChangeListener(onGatewayNetChangeImpl);
    }

    /**
     * First step of the WiFi setup chain. Its task then calls gatewayLogin, which calls
     * gatewayGetWifi; loading shown here stays up until the scan result arrives.
     */
    public void gatewayLoginForCookie() {
        new GatewayInfoPresenter.gatewayLoginForCookieTask().execute();
    }

    public void gatewayLogin(String cookie) {
        new GatewayInfoPresenter.gatewayLoginTask(cookie).execute();
    }

    public void gatewayGetWifi(String cookie) {
        new GatewayInfoPresenter.gatewayGetWifiTask(cookie).execute();
    }

    /**
     * Last step of the chain, started from the password dialog with the entry that was picked in
     * the scan list.
     */
    public void gatewayConnetWifi(GatewayWifiModel gatewayWifiModel,String password,String cookie) {
        new GatewayInfoPresenter.gatewayConnetWifiTask(gatewayWifiModel,password,cookie).execute();
    }


    @Override
    public void editName() {
        // Non-owners get a "no permission" dialog instead of the edit field.
        if (FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily){
            View viewName = LayoutInflater.from(getView()).inflate(R.layout.layout_gateway_name,null);
            final EditText etGatewayName = (EditText) viewName.findViewById(R.id.etGatewayName);
            etGatewayName.setText(gatewayModel.name);
            etGatewayName.setSelection(gatewayModel.name.length());

            Tools tools = new Tools();
            tools.setEditTextInhibitInputSpeChat(getView(), etGatewayName);

            MAlertDialog.Builder builderName = new MAlertDialog.Builder(getView())
                    .setTitle(R.string.btn_edit_gateway_name)
                    .setContentView(viewName)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The name is trimmed, so a value of only spaces counts as empty and
                            // sets an error on the field instead of closing the dialog.
                            String gatewayName = etGatewayName.getText().toString().trim();
                            if (!"".equals(gatewayName)) {
                                dialog.dismiss();
                                // An unchanged name or no network just closes the dialog, with no
                                // request and no message.
                                if (!gatewayName.equals(gatewayModel.name)) {
                                    if (NetManager.getNetManager().isNetworkAvailable(getView())) {
                                        new GatewayInfoPresenter.EditGatewayNameTask(gatewayModel.id, gatewayName).execute();
                                    }
                                }
                            } else {
                                etGatewayName.setError(getView().getString(R.string.gateway_name_empty));
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, null);
            builderName.create().show();
        }else {
            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                    .setTitle(R.string.no_permission)
                    .setMessage(R.string.cant_edit_family)
                    .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, null);
            builder.create().show();
        }
    }

    @Override
    public void refreshGatewayInfo() {
        // An offline gateway only triggers a toast. The hardware-info request is still sent below.
        if (gatewayModel.online!=1){
            getView().showToast(R.string.gateway_offline);
        }
        // The reply arrives later through the listener callbacks, which ends with
        // refreshGatewayDone. If sending throws, loading is hidden here instead.
        try {
            MqttManager.getMqttManager().getGWHardwareInfo(gatewayModel.uuid);
        } catch (Exception e) {
            e.printStackTrace();
            getView().hideLoading();
        }
    }

    @Override
    public void updateGateway(String url, String md5) {
        // An empty URL is ignored, as is a call made while an update is already in progress.
        if (!"".equals(url)){
            if (!gatewayModel.isUpdating) {
                try {
                    MqttManager.getMqttManager().updateGateway(gatewayModel.uuid, url, md5);
                    // The flag is set only after the MQTT call returns without throwing.
                    // getGatewaySoftware checks it to refuse a second update.
                    gatewayModel.isUpdating = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    gatewayModel.isUpdating = false;
                }
            }
        }
    }

    @Override
    public void getGatewaySoftware(int mode) {
        // Checks run in order: family owner, then online, then a known version (non-null and not
        // "0"), then not already updating. The first check that fails chooses the message shown.
        if (FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily){
            if (gatewayModel.online==1){
                if (gatewayModel.softwareVer!=null&&!"0".equals(gatewayModel.softwareVer)) {
                    if (!gatewayModel.isUpdating) {
                        new GetGatewaySoftware(mode).execute();
                    }else {
                        getView().showToast(R.string.gateway_updating);
                    }
                }else {
                    getView().showToast(R.string.gateway_no_info);
                }
            }else {
                getView().showToast(R.string.gateway_offline);
            }
        }else {
            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                    .setTitle(R.string.no_permission)
                    .setMessage(R.string.cant_edit_family)
                    .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, null);
            builder.create().show();
        }
    }

    @Override
    public void clearListener() {
        // Unregisters both MQTT listeners so that later callbacks no longer reach this presenter
        // or its activity.
        MqttManager.getMqttManager().setOnGatewayNetChangeListener(null);
        MqttManager.getMqttManager().setOnGatewayDeleteListener(null);
    }

    @Override
    public void autoCheckUpdate() {
        // Runs one second later on the handler's thread. By then the first software-version
        // callback has set the model's version.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean checkUpdate = getView().getIntent().getBooleanExtra("checkUpdate", false);
                if (gatewayModel.softwareVer!=null&&!"0".equals(gatewayModel.softwareVer)) {
                    // Compares the gateway's version against MyApp.min_gateway_version. If an
                    // update is needed and the user owns the family, the guide is shown on the UI
                    // thread.
                    if (new Tools().needUpdate(gatewayModel.softwareVer,MyApp.min_gateway_version)) {

                        if (FamilyManager.getFamilyManager().getCurrentFamily() != null && FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily) {
                            getView().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getView().showGuide();
                                }
                            });
                        }
                    }
                }
            }
        },1000);

    }

    @Override
    public void restartGateway() {
        // Sends the restart command with no online check and no confirmation.
        MqttManager.getMqttManager().restartGateway(gatewayModel.uuid);
    }

    @Override
    public void deleteGateway() {
        if (FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily){
            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                    .setTitle(R.string.btn_delete_gateway)
                    .setMessage(R.string.ensure_delete_gateway)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The delete command is sent only when the gateway is online. The
                            // outcome comes back through the listener installed by
                            // setDeleteListener.
                            if (gatewayModel.online==1) {
                                MqttManager.getMqttManager().deleteGateway(gatewayModel.uuid);
                            }else {
                                getView().showToast(R.string.gateway_offline);
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, null);
            builder.create().show();
        }else {
            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                    .setTitle(R.string.no_permission)
                    .setMessage(R.string.cant_edit_family)
                    .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, null);
            builder.create().show();
        }
    }

    @Override
    public void setDeleteListener() {
        // Delete results arrive for any gateway, so each callback compares the uuid with this
        // screen's gateway before acting.
        MqttManager.getMqttManager().setOnGatewayDeleteListener(new OnGatewayDeleteListener() {
            @Override
            public void onGatewayDeleteSucceed(String uuid) {
                // On success the screen closes itself, because its gateway no longer exists.
                if (uuid.equals(gatewayModel.uuid)) {
                    getView().showToast(R.string.gateway_delete_done);
                    getView().finish();
                }
            }

            @Override
            public void onGatewayDeleteFail(String uuid) {
                if (uuid.equals(gatewayModel.uuid)) {
                    getView().showToast(R.string.gateway_delete_fail);
                }
            }
        });
    }



    @Override
    public void btnRemoveGateway() {
        // Unlike deleteGateway, this path checks only that a current family exists and that the
        // network is up, not ownership, and it goes through HTTP rather than MQTT.
        if (FamilyManager.getFamilyManager().getCurrentFamily() != null) {
            if (NetManager.getNetManager().isNetworkAvailable(getView())) {
                new GatewayInfoPresenter.RemoveTask(FamilyManager.getFamilyManager().getCurrentFamily().id,gatewayModel.uuid).execute();
            }
        }
    }

    private void sendMessage(int what,String value){
        // Message.obtain takes a message from the shared pool, and getData creates the Bundle that
        // carries the string value.
        Message message = Message.obtain();
        message.what = what;
        message.getData().putString("value",value);
        handler.sendMessage(message);
    }

    private void sendMessage(int what){
        // Used for online and offline, which need no payload.
        handler.sendEmptyMessage(what);
    }

    /**
     * Removes the gateway from the family through the server. The server's JSON reply supplies
     * both the toast text and the success flag.
     */
    private class RemoveTask extends AsyncTask {

        private int familyId;
        private String uuid;

        public RemoveTask(int familyId,String uuid){
            this.familyId = familyId;
            this.uuid = uuid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {

            return NetManager.getNetManager().removeGateway(familyId,uuid);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (getView() != null) {
                getView().hideLoading();
                // The background result is turned into a string and parsed as JSON. A missing
                // "info" or "success" key throws, and the catch shows the generic exception toast.
                String result = o.toString();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String info = jsonObject.getString("info");
                    // The server's info text is shown whether the removal succeeded or not.
                    getView().showToast(info);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        // Tells other screens to reload the family before this one closes.
                        EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_FAMILY"));
                        getView().finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getView().showToast(R.string.exception);
                }
            }
        }
    }

    /**
     * Fetches the latest firmware descriptor (url, new_version, md5) and either asks before
     * updating or updates at once, depending on mode.
     */
    private class GetGatewaySoftware extends AsyncTask{

        private int mode;
        public GetGatewaySoftware(int mode){
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // mode 2 passes 7 to the request; every other mode passes 4.
            return NetManager.getNetManager().getGatewaySoftware(mode==2 ? 7 : 4);//mode=2时使用7，否则使用4
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView()!=null) {
                getView().hideLoading();
                String result = o.toString();
                // "SERVER_EXCEPTION" is the network layer's failure marker and is checked before
                // any JSON parsing.
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(R.string.internet_exception);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // All three keys are required. A missing one throws JSONException and
                        // shows the exception toast.
                        final String url = jsonObject.getString("url");
                        final String lastVersion = jsonObject.getString("new_version");
                        final String md5 = jsonObject.getString("md5");


                        // Mode 0 compares versions and asks first. For example, if needUpdate
                        // reports that the current version is older than new_version, a confirm
                        // dialog appears; otherwise the user is told the firmware is already
                        // current. Any other mode sends the update without comparing versions.
                        if (mode==0){

                            if (new Tools().needUpdate(gatewayModel.softwareVer,lastVersion)) {
                                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                        .setTitle("检查到新版本")
                                        .setMessage("网关固件有新版本[" + lastVersion + "]，确定更新吗？")
                                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                updateGateway(url, md5);
                                            }
                                        })
                                        .setNegativeButton(R.string.btn_cancel, null);
                                builder.create().show();
                            } else {
                                getView().showLongToast(R.string.gateway_last_version_already);
                            }
                        }else {
                            updateGateway(url, md5);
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
     * Renames the gateway on the server. On success it updates the in-memory model, the view and
     * the local database record, then broadcasts a refresh.
     */
    private class EditGatewayNameTask extends AsyncTask {

        private int gatewayId;
        private String gatewayName;

        public EditGatewayNameTask(int gatewayId, String gatewayName) {
            this.gatewayId = gatewayId;
            this.gatewayName = gatewayName;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().editGatewayName(gatewayId, gatewayName);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                // The reply is a plain string: "SERVER_EXCEPTION", "success", or anything else,
                // which counts as failure.
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else if (result.equals("success")) {
                    // The shared model is updated first, so the rename dialog and later
                    // comparisons in editName see the new name.
                    gatewayModel.name = gatewayName;
                    getView().setGatewayName(gatewayName);

                    // The local row is looked up by uuid. If it is missing, only the in-memory
                    // state and the view change.
                    GatewayInfo gatewayInfo = DaoHelper.getHelper().queryGatewayfromUuid(getView(), gatewayModel.uuid + "");
                    if (gatewayInfo != null) {
                        gatewayInfo.setName(gatewayName);
                        DaoHelper.getHelper().save(getView(), gatewayInfo, 2);
                    }

                    // Lets other screens that list gateways reload their names.
                    EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_GATEWAY"));
                    getView().showToast(R.string.edit_success);

                } else {
                    getView().showToast(getView().getString(R.string.fail));
                }
            }
        }
    }



    /**
     * Builds the WLAN join request in the constructor from the picked scan entry and the password,
     * then posts it with the session cookie.
     */
    private class gatewayConnetWifiTask extends AsyncTask {

        private GatewayWifiModel gatewayWifiModel;
        private String password;
        final String cookie;

        JSONObject jsonObject;

        public gatewayConnetWifiTask(GatewayWifiModel gatewayWifiModel,String password,String cookie){
            this.gatewayWifiModel = gatewayWifiModel;
            this.password = password;
            this.cookie = cookie;

            // If a put throws, the exception is only printed, and the task still sends whatever
            // fields were added before the error.
            jsonObject = new JSONObject();
            JSONObject wlan = new JSONObject();
            try {
                wlan.put("ssid",gatewayWifiModel.getSsid());
                wlan.put("bssid",gatewayWifiModel.getAddress());
                // Backslashes are stripped from the scanned encryption value before it is sent
                // back.
                wlan.put("encryption",gatewayWifiModel.getEncryption().replace("\\", ""));
                wlan.put("key",password);
                wlan.put("channel",gatewayWifiModel.getChannel());
                wlan.put("client","0");
                wlan.put("device","radio0");
                jsonObject.put("proto","wlan");
                jsonObject.put("wlan",wlan);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {

            return NetManager.getNetManager().gatewayConnetWifi(jsonObject,cookie);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                // The same result codes are used by the whole WiFi chain: "404" means the gateway
                // could not be reached, "-1" means a timeout, and an empty string is ignored.
                if("404".equals(result)){

                    getView().showdisconnect();
                }else if ("-1".equals(result)){
                    getView().hideLoading();
                    getView().showConnectTimeout();
                } else  if (!"".equals(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String errCode = jsonObject.getString("errCode");
                        String errMsg = jsonObject.getString("errMsg");
                        // An errCode of "0" means the gateway accepted the network; any other code
                        // shows the WiFi error toast.
                        if ("0".equals(errCode)){
                            getView().showToast(R.string.gateway_wifi_ok);
                        }else {
                            getView().showToast(R.string.gateway_wifi_err);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Asks the gateway to scan for WiFi networks using the session cookie. It then shows the
     * results as a list, and picking one leads to a password prompt.
     */
    private class gatewayGetWifiTask extends AsyncTask {

        final String cookie;
        private JSONObject wifiScanjsonObject;

        public gatewayGetWifiTask(String cookie){
            this.cookie = cookie;
            wifiScanjsonObject = new JSONObject();
            try {
                wifiScanjsonObject.put("cookie",cookie);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {

            return NetManager.getNetManager().gatewayGetWifi(wifiScanjsonObject);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Hides the loading indicator that was shown when the chain began in
            // gatewayLoginForCookie.
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                if("404".equals(result)){
                    getView().showdisconnect();
                }else if ("-1".equals(result)){
                    getView().hideLoading();
                    getView().showConnectTimeout();
                } else  if (!"".equals(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String errCode = jsonObject.getString("errCode");
                        String errMsg = jsonObject.getString("errMsg");
                        // A nonzero errCode shows the gateway's own errMsg instead of a list.
                        if ("0".equals(errCode)){
                            JSONArray scanResult = jsonObject.getJSONArray("scanResult");
                            wifilList.clear();
                            for (int i = 0;i<scanResult.length();i++){
                                JSONObject obj = scanResult.getJSONObject(i);
                                GatewayWifiModel wifiModel = new GatewayWifiModel();
                                wifiModel.setAddress(obj.getString("address"));
                                wifiModel.setChannel(obj.getString("channel"));
                                wifiModel.setEncryption(obj.getString("encryption"));
                                wifiModel.setMode(obj.getString("mode"));
                                wifiModel.setQuality(obj.getString("quality"));
                                wifiModel.setSsid(obj.getString("ssid"));

                                // Each entry is appended to the shared wifilList, emptied above for
                                // each scan. The adapter and the item click both read this same
                                // list, so a clicked position maps to the entry shown.
                                wifilList.add(wifiModel);

                            }

                            GatewayWifiAdapter wifiAdapter = new GatewayWifiAdapter(getView(),wifilList);
                            GatewayWifiListDialog.Builder mListDialog = new GatewayWifiListDialog.Builder(getView());
                            mListDialog.setTitle("WiFi列表");
                            mListDialog.setAdapter(wifiAdapter);
                            mListDialog.setCanceledOnTouchOutside(true);

                            // The dialog is created before the click listener is set, and the
                            // listener closes it after a password is accepted. Setting the
                            // listener on the builder after create therefore relies on the builder
                            // wiring it in later.
                            final GatewayWifiListDialog dialog = mListDialog.create();
                            mListDialog.setOnItemClickListener(new GatewayWifiListDialog.Builder.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                    View v = LayoutInflater.from(getView()).inflate(R.layout.layout_gateway_wifi_pass, null);
                                    final EditText editText = (EditText) v.findViewById(R.id.etFingerPw);
                                    MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                            .setTitle("输入WiFi密码")
                                            .setContentView(v)
                                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            String password = editText.getText().toString().trim();
                                                            // An empty or blank password keeps the password
                                                            // dialog open and shows a toast.
                                                            if (TextUtils.isEmpty(password)) {
                                                                Toast.makeText(getView(), "密码不能为空", Toast.LENGTH_LONG).show();
                                                            } else {
                                                                // The position indexes wifilList, which also feeds
                                                                // the adapter, so it names the network that was
                                                                // tapped.
                                                                gatewayConnetWifi(wifilList.get(position),password,cookie);
                                                                dialogInterface.dismiss();
                                                                dialog.dismiss();
                                                            }
                                                        }
                                                    }
                                            )
                                            .setNegativeButton(R.string.btn_cancel, null);
                                    builder.create().show();
                                }
                            });
                            dialog.show();
                        }else {
                            Toast.makeText(getView(),errMsg,Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Second step of the chain: it logs in with the cookie from the first step and, on errCode
     * "0", starts the WiFi scan with that same cookie.
     */
    private class gatewayLoginTask extends AsyncTask {

        final String cookie;

        JSONObject loginJsonObject;

        public gatewayLoginTask(String cookie){
            try {
                loginJsonObject = new JSONObject();
                loginJsonObject.put("username","admin");
                loginJsonObject.put("password","admin");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.cookie = cookie;
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // The JSON body holds the login fields; the cookie is passed separately.
            return NetManager.getNetManager().gatewayLogin(loginJsonObject,cookie);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                String result = o.toString();
                Log.d("gatewaywifi", "gatewayLogin: "+result);
                // Here, unlike the scan task, loading is hidden only on the error paths. On
                // success it stays up for the scan.
                if("404".equals(result)){
                    getView().hideLoading();
                    getView().showdisconnect();
                }else if ("-1".equals(result)){
                    getView().hideLoading();
                    getView().showConnectTimeout();
                } else  if (!"".equals(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String errCode = jsonObject.getString("errCode");
                        if ("0".equals(errCode)){
                            gatewayGetWifi(cookie);
                        }else {
                            // A nonzero errCode ends the flow and hides loading.
                            getView().hideLoading();
                            getView().showToast(R.string.fail);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        getView().hideLoading();
                        getView().showToast(R.string.exception);
                    }
                }
            }
        }
    }

    /**
     * First step of the chain: it logs in to obtain a session cookie and shows the loading
     * indicator for the whole chain.
     */
    private class gatewayLoginForCookieTask extends AsyncTask {
        JSONObject loginJsonObject;

        public gatewayLoginForCookieTask(){
            try {
                loginJsonObject = new JSONObject();
                loginJsonObject.put("username","admin");
                loginJsonObject.put("password","admin");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // The returned string is either an error code ("404" or "-1"), empty, or the cookie
            // itself.
            return NetManager.getNetManager().gatewayLoginForCookie(loginJsonObject);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                String result = o.toString();
                // the result is the session cookie, so its value is not logged
                Log.d("gatewaywifi", "atewayLoginForCookie");
                if("404".equals(result)){
                    getView().hideLoading();
                    getView().showdisconnect();
                }else if ("-1".equals(result)){
                    getView().hideLoading();
                    getView().showConnectTimeout();
                } else  if (!"".equals(result)) {
                    gatewayLogin(result);
                }
            }
        }
    }
}
