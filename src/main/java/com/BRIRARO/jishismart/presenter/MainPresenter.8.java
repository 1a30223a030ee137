package com.BRIRARO.jishismart.presenter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.MyApp;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.FamilyAdapter;
import com.BRIRARO.jishismart.contract.MainContract;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.greendao.model.CameraInfo;
import com.BRIRARO.jishismart.model.CameraModel;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.GatewayModel;
import com.BRIRARO.jishismart.model.RoomModel;
import com.BRIRARO.jishismart.model.UserModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.util.Chatter;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.Manager.SettingsManager;
import com.BRIRARO.jishismart.util.OperateResult;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Activity.GatewayActivity;
import com.BRIRARO.jishismart.view.Activity.ZxingActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.bumptech.glide.Glide;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter for the main screen. Each task's onPostExecute checks getView() for null first, so
 * results that arrive after the view is gone are dropped.
 */
public class MainPresenter extends BasePresenter implements MainContract.Presenter, Chatter {

    public FamilyAdapter familyAdapter;
    private MAlertDialog gatewayUpdateDialog;
    private int roomId;
    private JSONArray rooms;
    private String cameraId;
    private String cameraName;
    /**
     * Set back to false when AddCameraTask succeeds.
     */
    private boolean isAddCamera = false;

    /**
     * 获取网关软件版本
     */
    private class GetGatewaySoftware extends AsyncTask {
        /**
         * Fetches the latest gateway firmware info and offers updates for gateways that are
         * behind. A gateway below min_version gets a dialog built without a negative button; one
         * below only new_version gets an optional dialog.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().getGatewaySoftware(4);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                // "SERVER_EXCEPTION" marks a failed request. Anything else must be JSON with url,
                // new_version, min_version and md5, or the catch shows the exception toast.
                String result = o.toString();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(R.string.internet_exception);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // url and md5 are final because the button listeners below capture them.
                        final String url = jsonObject.getString("url");
                        String version = jsonObject.getString("new_version");
                        String min_version = jsonObject.getString("min_version");
                        // Stored globally before the family check, so it is kept even when there
                        // is no current family.
                        MyApp.min_gateway_version = min_version;
                        final String md5 = jsonObject.getString("md5");

                        FamilyModel familyModel = FamilyManager.getFamilyManager()
                                .getCurrentFamily();
                        if (familyModel != null) {
                            List<GatewayModel> gatewayModels = new ArrayList<>();
                            List<GatewayModel> mingatewayModels = new ArrayList<>();
                            Tools tools = new Tools();
                            for (GatewayModel gatewayModel : familyModel.gateways) {
                                // Only gateways that are online, report a version other than null
                                // or "0", and are not already updating are compared.
                                if (gatewayModel.online == 1 && gatewayModel.softwareVer != null && !"0".equals(gatewayModel.softwareVer) && !gatewayModel.isUpdating) {
                                    // The minimum is checked first, so a gateway below both
                                    // versions lands only in mingatewayModels.
                                    if (tools.needUpdate(gatewayModel.softwareVer, min_version)) {
                                        mingatewayModels.add(gatewayModel);
                                    } else if (tools.needUpdate(gatewayModel.softwareVer, version)) {
                                        gatewayModels.add(gatewayModel);
                                    }
                                }
                            }
                            // The required dialog wins. When any gateway is below the minimum, the
                            // optional list gets no dialog of its own and is sent along with the
                            // required ones on confirm.
                            if (mingatewayModels.size() > 0) {
                                // gatewayUpdateDialog holds only one dialog, so an open one is
                                // closed before it is replaced.
                                if (gatewayUpdateDialog != null && gatewayUpdateDialog.isShowing()) {
                                    gatewayUpdateDialog.dismiss();
                                }
                                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView()).setTitle("网关检查到新版本").setMessage("为了方便您的使用，您的网关需要升级到最新版固件。").setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        // isUpdating is checked again because it may have changed
                                        // since the dialog opened. It is set only after
                                        // updateGateway returns without throwing, so a failed send
                                        // leaves the gateway eligible at the next check.
                                        for (GatewayModel gatewayModel : mingatewayModels) {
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
                                        // Confirming the required update also sends the optional
                                        // updates.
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
                                // Same send loop as the required dialog, but the user may cancel.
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
     * Downloads the user's avatar as a Bitmap and keeps it as Base64 in a file named after the
     * current username.
     */
    class getUserHead extends AsyncTask{
        String url;

        public getUserHead(String url) {
            this.url = url;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Holds either the Bitmap or the string "SERVER_EXCEPTION"; onPostExecute tells them
            // apart with equals.
            Object o ;
            try {
                // get() blocks until the load finishes, which is why this runs in doInBackground.
                // Integer.MIN_VALUE for width and height asks Glide for the original size.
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
                if(o.equals("SERVER_EXCEPTION")){
                    getView().showToast(R.string.internet_exception);
                }else{
                    Bitmap bitmap =(Bitmap)o;
                    getView().setUserHead(Tools.convertByte(bitmap));
                    // 头像以Base64写入文件
                    Tools.writeFile(getView(), UserManager.getUserManager().getCurrentUser().username, Base64.encodeToString(Tools.convertByte((Bitmap) o), Base64.DEFAULT));
                    // Recycled only after both convertByte calls, since a recycled bitmap can no
                    // longer be read.
                    bitmap.recycle(); //当不需要这个对象时，释放内存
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
                    // The old family list and current family are cleared before parsing, so a JSON
                    // error leaves both empty rather than stale.
                    FamilyManager.getFamilyManager().familyList.clear();
                    FamilyManager.getFamilyManager().clearCurrentFamily();
                    // The finally block posts GET_FAMILY_COMPLETE after success and after a JSON
                    // error alike. On SERVER_EXCEPTION or a missing view it is never posted.
                    try {
                        JSONObject familyJSON = new JSONObject(result);
                        FamilyManager.getFamilyManager().resolveGetFamilyResult(getView(), familyJSON);


                        // A non-null SettingsManager.gatewayUuid opens GatewayActivity once
                        // families are loaded.
                        if (SettingsManager.gatewayUuid != null) {
                            Intent intent = new Intent(getView(), GatewayActivity.class);
                            getView().startActivity(intent);
                        }
                        // Refreshed after resolveGetFamilyResult has refilled familyList.
                        familyAdapter.notifyDataSetChanged();

                        // With no family, the user is asked to scan a code to join or create one,
                        // and switchRoomDevice gets null since there is no room to show.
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


                            switchRoomDevice(null);
                            stopDeletingDevice();
                        } else {

                            getView().getRoomsFragment().showSubTitle();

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

        /**
         * These fields hide the presenter's cameraName, cameraId and roomId. Inside the task they
         * mean the camera being added, and cameraId is an int here.
         */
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
                // The reply is "SERVER_EXCEPTION", "success", or a server message shown as it is.
                if (o.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    if (o.equals("success")) {
                        isAddCamera = false;
                        CameraModel cameraModel = new CameraModel(cameraId, cameraName, cameraPass);
                        List<RoomModel> roomModels = FamilyManager.getFamilyManager().getCurrentFamily().rooms;
                        // The camera goes into the first room with a matching id. If none matches,
                        // no in-memory room gets it, but it is still saved below.
                        for (RoomModel room : roomModels) {
                            if (room.id == roomId) {
                                room.addCamera(cameraModel);
                                break;
                            }
                        }
                        // Upsert by camera id: an existing CameraInfo row is updated, otherwise a
                        // new one is created. The id is stored as a string.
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
                    // A "fail" reply is shown as pass_edit_same. Any other text is the server's
                    // message.
                    if ("success".equals(result)) {

                        CameraInfo cameraInfo = DaoHelper.getHelper().queryCamerafromCid(getView(), "" + cid);
                        // The local row is updated only if it already exists; no row is created
                        // here.
                        if (cameraInfo != null) {
                            cameraInfo.setPass(pass);
                            DaoHelper.getHelper().save(getView(), cameraInfo, 5);
                        }
                        List<RoomModel> roomModels = FamilyManager.getFamilyManager().getCurrentFamily().rooms;
                        // break leaves only the inner loop. A camera with this cid in several
                        // rooms has its password updated in each.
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
        /**
         * jsonObject is the request body. onPostExecute declares a local jsonObject for the
         * response, which hides this field.
         */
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
                    // The local room record is updated only on success. The server's info text is
                    // shown either way.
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


    private class GetCameraTask extends AsyncTask {

        private int familyId;

        public GetCameraTask(int familyId) {
            this.familyId = familyId;

        }

        /**
         * No loading indicator is shown for this refresh, and onPostExecute hides none.
         */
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
                    // A "fail" reply is dropped without a toast.
                    if (!"fail".equals(result)) {
                        try {
                            // The flag is reset before parsing, so it is false even if parsing
                            // below throws.
                            SPManager.getSPManager().setCameraIsClearSqlite(getView(), false);
                            JSONObject jsonObject = new JSONObject(result);
                            // In-memory cameras are resolved before the same JSON is written to
                            // the database for this familyId.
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
     * Checks a door lock password on the server. If the server accepts it, the gateway is told to
     * open the lock over MQTT.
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
                            // A result code of 1 counts as success; any other code vibrates as a
                            // failure.
                            if (operateResult.getCode() == 1) {
                                operateSucceed();
                            }
                            else {
                                vibrateNegative();
                            }
                        }

                        // The server's info message is shown whether or not the password was
                        // accepted.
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

        /**
         * Sends the camera user's credentials to the server. On success they are also copied onto
         * the current user in memory.
         */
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
                    // On failure only a log line is written; the user sees no message.
                    if (result.equals("success")) {
                        UserModel userModel = UserManager.getUserManager().getCurrentUser();
                        // With no current user, the server keeps the credentials but nothing is
                        // copied locally.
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

}
