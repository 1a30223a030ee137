/*
 * Provisions an IR remote hub onto Wi-Fi with ESPTouch, then registers it with the server and
 * stores it locally. networking reads the connected BSSID and starts EsptouchAsyncTask, which
 * builds an EsptouchTask with myListener attached and waits for one device. For a successful
 * result not already in YKManager's list, the listener records a pending remote in SPManager and,
 * five seconds later, runs the addYKIR task. That task posts family id, name and MAC through
 * NetManager, saves a YKInfo on success and reports SUCCESSFUL or FAILED through the handler given
 * to setHandler, so setHandler must be called before networking.
 */
package com.BRIRARO.jishismart.presenter;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.YKCenterContract;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.greendao.model.YKInfo;
import com.BRIRARO.jishismart.model.YKCenterModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.YKManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.YKCenter.http.YkanIRInterfaceImpl;
import com.BRIRARO.jishismart.util.YKCenter.http.YkanSDKManager;
import com.BRIRARO.jishismart.view.Activity.YKWifiConfigActivity;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.demo_activity.EspWifiAdminSimple;

import java.util.List;

import org.json.JSONObject;

public class YKCenterPresenter extends BasePresenter implements YKCenterContract.Presenter {

    /**
     * Messages carry ordinal() as their what value, so reordering these constants changes the
     * numbers the receiving handler sees; this class only sends SUCCESSFUL and FAILED.
     */
    public  enum HandlerKey {
        TIMER_TEXT, START_TIMER, SUCCESSFUL, FAILED
    }

    @Override
    public YKWifiConfigActivity getView() {
        return (YKWifiConfigActivity) super.getView();
    }

    /**
     * Read without a null check by both the listener and addYKIR.onPostExecute, so it has to be
     * set before any provisioning result arrives.
     */
    private Handler mHandler;

    @Override
    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }


    private EspWifiAdminSimple mWifiAdmin;

    @Override
    public void networking(String Ssid, String password, EspWifiAdminSimple WifiAdmin) {
        mWifiAdmin = WifiAdmin;

        String apBssid = mWifiAdmin.getWifiConnectedBssid();
        new EsptouchAsyncTask().execute(Ssid, apBssid, password, "1");

    }

    /**
     * Has no onPostExecute, so the returned list goes unused; every outcome is handled through
     * myListener as each result arrives.
     */
    private class EsptouchAsyncTask extends AsyncTask<String, Void, List<IEsptouchResult>> {
        private IEsptouchTask mEsptouchTask;
        private final Object mLock = new Object();
        private ProgressDialog mProgressDialog;

        @Override
        protected List<IEsptouchResult> doInBackground(String... params) {
            int taskResultCount;
            // Only the task setup runs under mLock; the blocking executeForResults call below runs
            // after the lock is released.
            synchronized (mLock) {
                String apSsid = mWifiAdmin.getWifiConnectedSsidAscii(params[0]);
                String apBssid = params[1];
                String apPassword = params[2];
                String taskResultCountStr = params[3];
                // The count string from networking parses to 1 here.
                taskResultCount = Integer.parseInt(taskResultCountStr);
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, getView());
                mEsptouchTask.setEsptouchListener(myListener);
            }
            // Blocks this background thread until the requested number of devices respond or the
            // task ends, invoking myListener per result.
            List<IEsptouchResult> resultList = mEsptouchTask.executeForResults(taskResultCount);
            return resultList;
        }
    }

    private IEsptouchListener myListener = new IEsptouchListener() {

        @Override
        public void onEsptouchResultAdded(IEsptouchResult result) {
            Message message = new Message();
            if (result.isSuc()) {
                if (result.getBssid() != null) {
                    Log.d("YKIR", "yk_mac：" + result.getBssid());

                    // MACs are compared with equals, so the match is exact and case-sensitive; a
                    // known device skips registration.
                    boolean isexit = false;
                    for (YKCenterModel ym : YKManager.getykManager().gizWifiDevices) {
                        if (ym.getMac().equals(result.getBssid())) {
                            isexit = true;
                            break;
                        }

                    }

                    if (!isexit) {
                        // Final copy so the delayed runnable can read it. A 12-character BSSID
                        // such as "18fe34a1b2c3" yields substring(8, 12), the name "b2c3".
                        final IEsptouchResult result_temp = result;
                        // The pending remote is recorded before the server call; addYKIR removes
                        // it again once the server replies with either success or failure.
                        SPManager.getSPManager().setYKRomete(getView(), FamilyManager.getFamilyManager().getCurrentFamily().id, result.getBssid());
                        getView().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Created inside runOnUiThread so this Handler binds to the main
                                // looper; new Handler() needs a thread with a Looper. Registration
                                // waits 5000 ms.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // the last four characters of the MAC serve as the device name
                                        addYKIR(result_temp.getBssid().substring(result_temp.getBssid().length() - 4, result_temp.getBssid().length()), result_temp.getBssid());
                                    }
                                }, 5000);
                            }
                        });
                    } else {
                        // An already-known device needs no server call, so the screen just closes.
                        getView().showToast("组网成功");
                        getView().finish();
                    }


                }
            } else {
                // A failed result sends FAILED with no obj; a successful result whose BSSID is
                // null sends nothing at all.
                message.what = HandlerKey.FAILED.ordinal();
                mHandler.sendMessage(message);
            }
        }
    };

    public void addYKIR(String name, String mac) {
        new addYKIR(name, mac).execute();
    }

    /**
     * Raw AsyncTask whose result is the server reply; the family id is captured as a string at
     * construction, so a later family switch does not change this request.
     */
    private class addYKIR extends AsyncTask {
        private String name;
        private String mac;
        private String family_id;

        public addYKIR(String name, String mac) {
            super();
            this.mac = mac;
            family_id = "" + FamilyManager.getFamilyManager().getCurrentFamily().id;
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
                String result = o.toString();
                // NetManager's sentinel for a failed request; any other reply is parsed as JSON.
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(result);
                        Log.d("YKIR", "onPostExecute: jsonObject：" + jsonObject);
                        // A reply lacking "success", or a success lacking remote_id or
                        // remote_uuid, throws into the catch below.
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            String remote_id = jsonObject.getString("remote_id");
                            String remote_uuid = jsonObject.getString("remote_uuid");
                            Log.d("YKIR", "onPostExecute: remote_id：" + remote_id + "   remote_uuid：" + remote_uuid + "   mac：" + mac);

                            // The device id is set before the interface is built, and registration
                            // runs on its own thread because it is a network call.
                            YkanSDKManager.getInstance().setDeviceId(remote_uuid);
                            final YkanIRInterfaceImpl ykanInterface = new YkanIRInterfaceImpl(getView());
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ykanInterface.registeDeviceID();
                                }
                            }).start();

                            // family_id was stored as text, so it is parsed back to the int the
                            // preference store takes.
                            SPManager.getSPManager().removeYKRomete(getView(), Integer.parseInt(family_id), mac);
                            // Reuses any stored record with this uuid, so a re-registered device
                            // updates its row instead of adding another.
                            YKInfo ykInfo = DaoHelper.getHelper().queryYKfromUUid(getView(), remote_uuid);
                            if (ykInfo == null) {
                                ykInfo = new YKInfo();
                            }
                            ykInfo.setMac(mac);
                            ykInfo.setUuid(remote_uuid);
                            ykInfo.setYid(remote_id);
                            ykInfo.setName(name);

                            DaoHelper.getHelper().save(getView(), ykInfo, 3);


                            Message message = new Message();
                            message.what = HandlerKey.SUCCESSFUL.ordinal();
                            mHandler.sendMessage(message);
                        } else {
                            SPManager.getSPManager().removeYKRomete(getView(), Integer.parseInt(family_id), mac);
                            Message message = new Message();
                            message.what = HandlerKey.FAILED.ordinal();
                            // The server's "info" text travels as obj for the handler to display.
                            message.obj = jsonObject.getString("info");
                            mHandler.sendMessage(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        getView().showToast(result);

                    }


                }
            }
        }
    }
}
