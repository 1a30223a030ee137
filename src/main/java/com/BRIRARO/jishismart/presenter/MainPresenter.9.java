package com.BRIRARO.jishismart.presenter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.MainContract;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.greendao.UserInfoDao;
import com.BRIRARO.jishismart.greendao.model.YKInfo;
import com.BRIRARO.jishismart.model.UserInfo;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.RoomManager;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.util.Chatter;
import com.BRIRARO.jishismart.util.Manager.GreenDaoManager;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.util.YKCenter.http.YkanSDKManager;
import com.BRIRARO.jishismart.view.Activity.AddGatewayActivity;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;
import com.BRIRARO.jishismart.view.Activity.MessageActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import org.json.JSONObject;

/**
 * Each task below runs one request off the main thread and treats the result string
 * "SERVER_EXCEPTION" as a network failure. Every onPostExecute checks getView() first, because the
 * view may be gone by the time the request returns.
 */
public class MainPresenter extends BasePresenter implements MainContract.Presenter, Chatter {
    public int room_index;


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
                // If parsing fails, jsonObject is still null and is passed on as null.
                getGatewayComplete(jsonObject, familyId, true);
            }
        }
    }




    private class GetYKIRTask extends AsyncTask {
        private int familyId;

        /**
         * The family id is read when the task is constructed, on the caller's thread, and not when
         * the request runs.
         */
        public GetYKIRTask() {
            this.familyId = FamilyManager.getFamilyManager().getCurrentFamily().id;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().getYKIR(familyId);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() == null) {
                return;
            }
            String result = o.toString();
            if (result.equals("SERVER_EXCEPTION")) {
                getView().showToast(R.string.internet_exception);
            } else {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                getYKComplete(jsonObject, familyId, true);
            }
        }
    }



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
                    // GetRoomPic stores each room picture as a row keyed by room index. Wiping the
                    // whole table before loading a new room list keeps pictures from old indexes
                    // from surviving.
                    UserInfoDao userInfoDao = GreenDaoManager.getInstance().getNewSession().getUserInfoDao();
                    if (userInfoDao != null) {
                        userInfoDao.deleteAll();
                    }

                    // The room JSON is saved to the database and loaded into RoomManager before
                    // the pager is built. The gateway, camera and IR loads follow only after that.
                    // Any exception in this chain stops the remaining steps and shows the generic
                    // exception toast.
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
            // parseInt is reached only for strings that pass Tools.isNumeric, so a non-numeric
            // reply leaves the badge unchanged.
            if (!result.equals("SERVER_EXCEPTION") && new Tools().isNumeric(result)) {
                int unreadAlertCount = Integer.parseInt(result);
                getView().setUnreadMessageCount(unreadAlertCount);
                // The prompt appears only on the first check and only when something is unread.
                // Later checks just update the badge.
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


    private class GetAlertTask extends AsyncTask {
        private int familyId;

        public GetAlertTask(int familyId) {
            this.familyId = familyId;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().getUnreadAlertCount(familyId);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() == null) {
                return;
            }
            String result = o.toString();
            if (!result.equals("SERVER_EXCEPTION") && new Tools().isNumeric(result)) {
                // Same rule as the message count: a non-numeric reply leaves the alert badge
                // untouched.
                int unreadAlertCount = Integer.parseInt(result);
                getView().setUnreadAlertCount(unreadAlertCount);
            }
        }
    }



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
            // showDialog separates a user-started check from a silent one. A silent check only
            // shows a long toast when a newer version exists and stays quiet when the app is
            // current, but network errors are toasted either way.
            if (showDialog) {
                getView().hideLoading();
            }
            String result = o.toString();
            if (result.equals("SERVER_EXCEPTION")) {
                getView().showToast(getView().getString(R.string.internet_exception));
            } else {
                try {
                    JSONObject updateJSON = new JSONObject(result);
                    // When "success" is false, nothing is shown, even for a user-started check.
                    if (updateJSON.getBoolean("success")) {
                        // Both versions are compared as floats, so each must parse as a plain
                        // number such as "1.2" or "1.3". A name that does not parse throws, and
                        // the catch below shows the generic exception toast.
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
            try {
                String downloadPath = initDownloadDir();
                URL url = new URL("http://www.app-host.example" + downloadUrl);
                URLConnection conn = url.openConnection();
                // Asks for an uncompressed body so that getContentLength() matches the bytes
                // written below and can serve as the progress total. It is -1 when the server
                // sends no length.
                conn.setRequestProperty("Accept-Encoding", "identity");
                InputStream inputStream = conn.getInputStream();
                // The file name carries the float version. For example, version 2.1f gives
                // "/JSHouse2.1.apk" inside the download directory.
                String apkName = "/JSHouse" + version + ".apk";
                apkPath = downloadPath + apkName;
                File lastApk = new File(apkPath);
                FileOutputStream fileOutputStream = new FileOutputStream(lastApk);
                int fileSize = conn.getContentLength();
                int downSize = 0;
                // Progress is published after every chunk of at most 10240 bytes, so the bar moves
                // once per read rather than once per byte.
                byte[] buffer = new byte[10240];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, len);
                    downSize = downSize + len;
                    publishProgress(downSize, fileSize);
                }
                inputStream.close();
                fileOutputStream.close();
                // The downloaded file is kept only if it is for this same package and its
                // signatures equal the installed app's. Otherwise it is deleted and the caller
                // sees the same result as a network failure, so ensureInstall is never reached.
                if (!hasInstalledSigner(lastApk)) {
                    lastApk.delete();
                    return "SERVER_EXCEPTION";
                }
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "SERVER_EXCEPTION";
        }

        /**
         * Returns false, so the file is rejected, when the view is gone, when the archive cannot
         * be parsed, when it has no signatures, or when its package name differs. Arrays.equals
         * needs the same signatures in the same order.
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
            return Arrays.equals(archive.signatures, installed.signatures);
        }

        @Override
        protected void onProgressUpdate(Object... ints) {
            if (getView() != null) {
                // Values arrive boxed from publishProgress(downSize, fileSize). The total may be
                // -1 if the length was unknown.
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
                getView().ensureInstall(apkPath);
            }
        }
    }

    class GetRoomPic extends AsyncTask {
        private String url;
        /**
         * Shadows the outer room_index. This value is fixed when the task is created and becomes
         * the row id of the stored picture.
         */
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
                // doInBackground. On failure the exception's text is stored in place of Base64
                // image data.
                Bitmap bitmap = Glide.with(getView())
                        .load(url).asBitmap()
                        .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                bite = Base64.encodeToString(Tools.convertByte(bitmap), Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
                bite = e.toString();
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
            // The first argument is the int room index widened to a long.
            UserInfo userInfo = new UserInfo(Long.parseLong(String.valueOf(room_index)), (String) o);
            UserInfoDao userInfoDao = GreenDaoManager.getInstance().getNewSession().getUserInfoDao();
            try {
                // Insert failures are printed and otherwise ignored, so the picture for this index
                // is then simply not cached.
                userInfoDao.insert(userInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class addYKIR extends AsyncTask {
        private String name;
        private String mac;
        private String family_id;

        public addYKIR(String name, String mac) {
            this.mac = mac;
            // The family id is taken when the task is created, so the IR device is added to the
            // family that was current at that moment.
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
                        YkanSDKManager.getInstance().setDeviceId(remote_uuid);
                        // The pending entry for this mac is removed on both success and
                        // server-side failure. Only a network error or an unparsable reply leaves
                        // it in place.
                        SPManager.getSPManager().removeYKRomete(getView(), Integer.parseInt(family_id), mac);
                        // An existing record with the same uuid is updated in place instead of
                        // being saved a second time.
                        YKInfo ykInfo = DaoHelper.getHelper().queryYKfromUUid(getView(), remote_uuid);
                        if (ykInfo == null) {
                            ykInfo = new YKInfo();
                        }
                        ykInfo.setMac(mac);
                        ykInfo.setUuid(remote_uuid);
                        ykInfo.setYid(remote_id);
                        ykInfo.setName(name);
                        DaoHelper.getHelper().save(getView(), ykInfo, 3);
                        getView().showToast(R.string.configuration_successful);
                    } else {
                        getView().showToast(jsonObject.getString("info"));
                        SPManager.getSPManager().removeYKRomete(getView(), Integer.parseInt(family_id), mac);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // When the reply cannot be read as expected, the raw server text is shown to
                    // the user.
                    getView().showToast(result);
                }
            }
        }
    }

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
                // false means the gateway has no family yet, so the add screen opens with its uuid
                // and mac. true only shows a notice. The "SERVER_EXCEPTION" string or a reply
                // without this key fails here and is only logged, so nothing is shown.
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

    private class GetServerTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().getMqttServer();
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() == null) {
                return;
            }
            String result = o.toString();
            // Error replies are ignored on purpose, which leaves the MQTT serverId unchanged.
            if (result.equals("SERVER_EXCEPTION")) {
            } else if ("fail".equals(result) || "code错误".equals(result)) {
            } else {
                try {
                    JSONObject jsonServer = new JSONObject(result);
                    MqttManager.getMqttManager().serverId = jsonServer.getInt("id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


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
            // Starts as true so that every path except a successful login, including a thrown
            // exception, ends at the login screen.
            boolean toLogin = true;
            try {
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    JSONObject loginJSON = new JSONObject(result);
                    if (loginJSON.getBoolean("success")) {
                        UserManager.getUserManager().resolveLoginResult(getView(), loginJSON);
                        // init() runs only after the login result has been stored by UserManager.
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
