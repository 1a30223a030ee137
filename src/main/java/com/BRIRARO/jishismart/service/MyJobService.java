/*
 * Runs while the MQTT client is absent, logging back in with the saved cookie and reloading family
 * and gateway device data before MQTT is set up again. onStartJob fills the time, nowtime and id
 * fields and starts AutoLoginTask; a successful login that meets the time rule starts
 * GetFamilyTask, which rebuilds the family list, initialises MqttManager and then loads gateway
 * devices either from the server through GetGatewayDevicesTask or from the local database through
 * DaoHelper. Each task passes the JobParameters along so the branch that ends the work can call
 * jobFinished.
 */
package com.BRIRARO.jishismart.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.manager.DeviceManager;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.ServiceMangerUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MyJobService extends JobService {
    /**
     * SPManager's revive value divided by 1000, so in seconds; AutoLoginTask treats 0 as needing
     * no wait.
     */
    Long time;
    /**
     * Current time in seconds when the job started, compared with time in AutoLoginTask.
     */
    Long nowtime;
    /**
     * User id for GetFamilyTask: the current user's uid, or the uid saved in SPManager when no
     * current user is held.
     */
    int id = 0;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Makes sure JSService is running, whether or not this job has work to do.
        startGuard();

        // Work runs only when no MQTT client exists; returning true tells the scheduler the job
        // continues in the background until jobFinished is called, while false ends it at once.
        if (MqttManager.getMqttManager().mqttClient==null) {
            time = SPManager.getSPManager().getRealive(this)/1000;
            nowtime = System.currentTimeMillis()/1000;
            if (UserManager.getUserManager().getCurrentUser() == null) {
                id = SPManager.getSPManager().getUID(MyJobService.this);
            } else {
                id = UserManager.getUserManager().getCurrentUser().uid;
            }
            new AutoLoginTask(SPManager.getSPManager().getUsername(this), SPManager.getSPManager().getCookie(this), jobParameters).execute();
            return true;
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // false means the job is not rescheduled when the system stops it before jobFinished.
        return false;
    }

    public void startGuard() {
        boolean isServiceRunning = ServiceMangerUtils.isServiceWorked(this, "JSService");
        if (!isServiceRunning) {
            Intent i = new Intent(this, JSService.class);
            startService(i);
        }

    }

    /**
     * 重连成功获取家庭信息
     */
    private class GetFamilyTask extends AsyncTask {
        private int uid;
        private JobParameters params;

        public GetFamilyTask(int uid, JobParameters params) {
            this.uid = uid;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return NetManager.getNetManager().getFamily(uid);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The literal SERVER_EXCEPTION marks a failed request and finishes the job without
            // rescheduling.
            String result = o.toString();
            if (!result.equals("SERVER_EXCEPTION")) {
                //清除之前的家庭信息
                try {
                    JSONObject familyJSON = new JSONObject(result);
                    // Clearing the list and the current family before parsing keeps families from
                    // an earlier run out of the rebuilt list.
                    FamilyManager.getFamilyManager().familyList.clear();
                    FamilyManager.getFamilyManager().clearCurrentFamily();
                    FamilyManager.getFamilyManager().resolveGetFamilyResult(MyJobService.this, familyJSON);
                    // With no family, MQTT is not initialised and no device data is loaded.
                    if (FamilyManager.getFamilyManager().familyList.size() >= 1) {
                        //发请求连接login MQTT
                        MqttManager.getMqttManager().init(MyJobService.this);
                        final FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
                        //获取网关信息
                        if (familyModel != null) {//版本较新或本地数据被清除时从服务器获取，否则读取本地数据
                            // Example: a stored version of 3 against a gatewayDeviceVer of 4, or a
                            // set cleared-database flag, fetches devices from the server; with
                            // both at 4 and the flag off, they are read from the local database.
                            int lastGetDeviceDataVer = SPManager.getSPManager().getFamilyGatewayDeviceVer(MyJobService.this, familyModel.id);
                            if (lastGetDeviceDataVer < familyModel.gatewayDeviceVer || SPManager.getSPManager().getGWIsClearSqlite(MyJobService.this)) {
                                GetGatewayDevicesTask getGatewayDevicesTask = new GetGatewayDevicesTask(familyModel.id, this.params);
                                getGatewayDevicesTask.execute();
                            } else {
                                // The query runs on its own thread and reports back through the
                                // listener registered below, which decides the rest of the flow.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DaoHelper.getHelper().queryGatewayForFid(MyJobService.this, familyModel.id + "", true);
                                    }
                                }).start();

                                DaoHelper.getHelper().setOnQueryGWCompleteListern(new DaoHelper.QueryComplete() {
                                    @Override
                                    public void onQueryComplete(JSONObject jsonObject) {
                                        try {
                                            // An empty local gateway list falls back to the
                                            // server, with that task run on the thread pool.
                                            if (jsonObject.getJSONArray("gateway_list").length() <= 0) {
                                                GetGatewayDevicesTask getGatewayDevicesTask = new GetGatewayDevicesTask(familyModel.id, GetFamilyTask.this.params);
                                                getGatewayDevicesTask.executeOnExecutor(THREAD_POOL_EXECUTOR);
                                            } else {
                                                DeviceManager.getDeviceManager().resolveGetGWDevResult(MyJobService.this, jsonObject);
                                                //解析完毕，mqtt登陆
                                                MqttManager.getMqttManager().getGatewayInfo();
                                                // true asks the scheduler to run the job again under
                                                // its reschedule policy once the local device data
                                                // is loaded.
                                                MyJobService.this.jobFinished(params,true);
                                                SPManager.getSPManager().setRealive(MyJobService.this);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } finally {
                                            //获取家庭下设备信息完毕
                                            EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartGET_DEV_COMPLETE"));
                                        }
                                    }
                                });

                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                MyJobService.this.jobFinished(params, false);
            }
        }
    }

    private class GetGatewayDevicesTask extends AsyncTask {
        private int familyId;
        private JobParameters params;

        public GetGatewayDevicesTask(int familyId, JobParameters params) {
            this.familyId = familyId;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return NetManager.getNetManager().getGateway(familyId);
        }

        @Override
        protected void onPostExecute(Object o) {
            String result = o.toString();
            if (!result.equals("SERVER_EXCEPTION")) {
                //解析家庭下的网关、设备列表信息
                try {
                    // The flag is reset before parsing, so a reply that then fails to parse still
                    // no longer forces a server fetch for that reason.
                    SPManager.getSPManager().setGWIsClearSqlite(MyJobService.this, false);
                    JSONObject jsonObject = new JSONObject(result);
                    DeviceManager.getDeviceManager().resolveGetGWDevResult(MyJobService.this, jsonObject);
                    //解析完毕，mqtt登陆
                    MqttManager.getMqttManager().getGatewayInfo();
                    // The job is rescheduled only after the parse succeeds; on a failure it is
                    // finished without.
                    MyJobService.this.jobFinished(params,true);
                    // Stores the revive value only on this success path; onStartJob later reads it
                    // back into time.
                    SPManager.getSPManager().setRealive(MyJobService.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    MyJobService.this.jobFinished(params, false);
                }

            } else {
                MyJobService.this.jobFinished(params, false);
            }
        }
    }

    /**
     * 自动登录执行线程
     */
    private class AutoLoginTask extends AsyncTask {
        private String username;
        private String cookie;
        private JobParameters params;

        public AutoLoginTask(String username, String cookie, JobParameters params) {
            this.username = username;
            this.cookie = cookie;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return NetManager.getNetManager().autoLogin(username, cookie);
        }

        @Override
        protected void onPostExecute(Object o) {
            String result = o.toString();
            // Records whether GetFamilyTask took over the job; every other outcome, a JSON error
            // included, finishes the job here without rescheduling.
            boolean started = false;
            try {
                if (!result.equals("SERVER_EXCEPTION")) {
                    JSONObject jsonObject = new JSONObject(result);
                    // A reply without a boolean success field throws and is caught below, leaving
                    // started false.
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        // Example: time 1000 and nowtime 1100 give a gap of 100 s, under 2 * 60,
                        // so no reload runs and the job is finished; nowtime 1120 gives 120 s and
                        // starts GetFamilyTask.
                        if (time == 0) {
                            new GetFamilyTask(id, params).execute();
                            started = true;
                        } else if (time != 0 && nowtime - time >= 2 * 60L) {
                            new GetFamilyTask(id, params).execute();
                            started = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!started) {
                MyJobService.this.jobFinished(params, false);
            }
        }
    }
}
