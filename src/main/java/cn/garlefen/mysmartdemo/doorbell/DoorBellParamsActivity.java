/*
 * Shows a doorbell's alert settings, lets the user edit them through two dialogs, and lets the
 * user unbind the device. loadData reads the doorbell id and bean from the launching intent, then
 * calls getParamData. getParamData fetches the settings over HTTP and passes the JSON text to
 * parseJsonData, which stores the six sensor flags in fields and shows or hides one row per
 * enabled mode or sensor. Both settings dialogs start from the current row visibility and the
 * stored sensor fields, and a confirmed edit calls getParamData again so the screen shows the
 * server's values. Unbinding runs a confirm dialog, then a progress dialog and the unbind request;
 * on success it sends a message over AnyChat and finishes with RESULT_OK.
 */
package cn.garlefen.mysmartdemo.doorbell;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.activity.BaseActivity;
import cn.garlefen.mysmartdemo.bean.DoorBellBean;
import cn.garlefen.mysmartdemo.bean.DoorBellUser;
import cn.garlefen.mysmartdemo.dialog.DoorBellParamDialog;
import cn.garlefen.mysmartdemo.dialog.HintDialogFragmemt;
import cn.garlefen.mysmartdemo.dialog.MonitorParamDialog;
import cn.garlefen.mysmartdemo.http.action.DoorBellAction;
import cn.garlefen.mysmartdemo.http.interfaces.HttpCallBackListener;
import cn.garlefen.mysmartdemo.util.SharePreUtil;
import cn.garlefen.mysmartdemo.util.ToastUtil;

import com.bairuitech.anychat.AnyChatCoreSDK;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class DoorBellParamsActivity extends BaseActivity {

    RelativeLayout rl_back;
    TextView tv_title;
    FrameLayout fl_mode_push;
    FrameLayout fl_mode_sms;
    FrameLayout fl_mode_message;
    FrameLayout fl_mode_call;
    FrameLayout fl_mode_incoming;
    FrameLayout fl_mode_record;
    FrameLayout fl_sensor_push;
    FrameLayout fl_sensor_alarm;
    FrameLayout fl_sensor_sms;
    FrameLayout fl_sensor_call;
    FrameLayout fl_sensor_incoming;
    RelativeLayout rl_monitor;
    FrameLayout fl_sensor_mms;
    TextView tv_monitor_state;
    RelativeLayout rl_doorbell_set;
    Button btn_unbind;
    /**
     * Set in loadData from the "doorbell" extra; every click handler and request dereferences it,
     * so it must be assigned before the user can tap anything.
     */
    private DoorBellBean mDoorBellBean;
    private String mImei;
    private ProgressDialog mProgressDialog;
    private AnyChatCoreSDK anyChat;
    private DoorBellUser mDoorBellUser;
    /**
     * Last fetched sensor values, where 1 means on. The monitor dialog reads these fields, not the
     * rows, because parseJsonData hides every sensor row when monitoring is off but still stores
     * the flags.
     */
    private int sensor_push;
    private int sensor_sms;
    private int sensor_call;
    private int sensor_mms;
    private int sensor_alarm;
    private int sensor_incoming;
    /**
     * Sent as text with each parameter request; Bundle.getInt gives 0 when the "doorbellId" extra
     * is absent.
     */
    private int mDoorbellId;

    @Override
    public int getLayoutId() {
        return R.layout.activity_device_params;
    }

    @Override
    protected void init() {
        rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        fl_mode_push = (FrameLayout) findViewById(R.id.fl_mode_push);
        fl_mode_sms = (FrameLayout) findViewById(R.id.fl_mode_sms);
        fl_mode_message = (FrameLayout) findViewById(R.id.fl_mode_message);
        fl_mode_call = (FrameLayout) findViewById(R.id.fl_mode_call);
        fl_mode_incoming = (FrameLayout) findViewById(R.id.fl_mode_incoming);
        fl_mode_record = (FrameLayout) findViewById(R.id.fl_mode_record);
        fl_sensor_push = (FrameLayout) findViewById(R.id.fl_sensor_push);
        fl_sensor_alarm = (FrameLayout) findViewById(R.id.fl_sensor_alarm);
        fl_sensor_sms = (FrameLayout) findViewById(R.id.fl_sensor_sms);
        fl_sensor_call = (FrameLayout) findViewById(R.id.fl_sensor_call);
        fl_sensor_incoming = (FrameLayout) findViewById(R.id.fl_sensor_incoming);
        rl_monitor = (RelativeLayout) findViewById(R.id.rl_monitor);
        fl_sensor_mms = (FrameLayout) findViewById(R.id.fl_sensor_mms);
        tv_monitor_state = (TextView) findViewById(R.id.tv_monitor_state);
        rl_doorbell_set = (RelativeLayout) findViewById(R.id.rl_doorbell_set);
        btn_unbind = (Button) findViewById(R.id.btn_unbind);

        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rl_doorbell_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each flag comes from row visibility, which parseJsonData set from the fetched
                // mode values, so the dialog opens showing the last fetched state.
                final DoorBellParamDialog paramDialog = new DoorBellParamDialog();
                HashMap<String, Boolean> params = new HashMap<>();
                params.put("mode_push", fl_mode_push.getVisibility() == View.VISIBLE);
                // The "mode_mms" key is read from fl_mode_record because parseJsonData drives that
                // row from the mode_mms field.
                params.put("mode_mms", fl_mode_record.getVisibility() == View.VISIBLE);
                params.put("mode_message", fl_mode_message.getVisibility() == View.VISIBLE);
                params.put("mode_sms", fl_mode_sms.getVisibility() == View.VISIBLE);
                params.put("mode_call", fl_mode_call.getVisibility() == View.VISIBLE);
                params.put("mode_incoming", fl_mode_incoming.getVisibility() == View.VISIBLE);
                Bundle bundle = new Bundle();
                bundle.putSerializable("params", params);
                bundle.putString("imei", mDoorBellBean.getDevice_name());
                paramDialog.setArguments(bundle);
                paramDialog.setOnDoorBellParamListener(new DoorBellParamDialog.OnDoorBellParamListener() {
                    @Override
                    public void confirm(boolean isConfirm) {
                        // Only a confirmed dialog triggers a refetch, and the rows are then
                        // rebuilt from the server response rather than from the dialog's choices.
                        if (isConfirm) {
                            getParamData();
                        }
                    }
                });
                paramDialog.show(getSupportFragmentManager(), "DoorBellParamDialog");
            }
        });

        rl_monitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MonitorParamDialog monitorParamDialog = new MonitorParamDialog();
                HashMap<String, Boolean> params = new HashMap<>();
                // Monitoring is taken as on only when the label equals R.string.open, which
                // parseJsonData writes when monitor is 1.
                params.put("monitor", tv_monitor_state.getText().toString().equals(getString(R.string.open)));
                // Taken from the stored fields so the true values reach the dialog even when
                // monitoring is off and the sensor rows are hidden.
                params.put("sensor_mms", sensor_mms == 1);
                params.put("sensor_push", sensor_push == 1);
                params.put("sensor_alarm", sensor_alarm == 1);
                params.put("sensor_sms", sensor_sms == 1);
                params.put("sensor_call", sensor_call == 1);
                params.put("sensor_incoming", sensor_incoming == 1);
                Bundle bundle = new Bundle();
                bundle.putSerializable("params", params);
                bundle.putString("imei", mDoorBellBean.getDevice_name());
                monitorParamDialog.setArguments(bundle);
                monitorParamDialog.setOnMonitorParamListener(new MonitorParamDialog.OnMonitorParamListener() {
                    @Override
                    public void confirm(boolean isConfirm) {
                        if (isConfirm) {
                            getParamData();
                        }
                    }
                });
                monitorParamDialog.show(getSupportFragmentManager(), "MonitorParamDialog");
            }
        });
        btn_unbind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final HintDialogFragmemt hintDialogFragmemt = new HintDialogFragmemt();
                hintDialogFragmemt.setHintContent(getString(R.string.unbind_confirm));
                hintDialogFragmemt.setOnHintDialogListener(new HintDialogFragmemt.OnHintDialogListener() {
                    @Override
                    public void confirm(boolean isConfirm) {
                        if (isConfirm) {
                            startUnBind();
                        }
                        // The dialog is dismissed whether or not the user confirmed; on confirm,
                        // startUnBind has already sent the request and shown its progress dialog.
                        hintDialogFragmemt.dismiss();
                    }
                });
                hintDialogFragmemt.show(getSupportFragmentManager(), "HintDialogFragmemt");
            }
        });
        tv_title.setText(getString(R.string.device_param));
        rl_back.setVisibility(View.VISIBLE);
        // Created once here; startUnBind shows it, and its callbacks and onDestroy dismiss it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.waiting));
        anyChat = AnyChatCoreSDK.getInstance(this);
    }

    @Override
    protected void loadData() {
        mDoorbellId = getIntent().getExtras().getInt("doorbellId");
        mDoorBellBean = (DoorBellBean) getIntent().getSerializableExtra("doorbell");
        tv_title.setText(mDoorBellBean.getAlias());
        mImei = mDoorBellBean.getDevice_name();
        // First fetch; the rows keep their layout defaults until the response is parsed.
        getParamData();
    }


    private void getParamData() {
        Timber.e("------>door:" + mDoorBellBean);
        // The id is sent as text by concatenation, for example 12 becomes "12".
        DoorBellAction.getInstance(DoorBellParamsActivity.this).getDoorBellParams(mImei, mDoorbellId + "", new HttpCallBackListener<String>() {
            @Override
            public void onSuccess(String result) {
                // The response can arrive after the user has left the screen; in that case it is
                // dropped so that no view of a finishing activity is touched.
                if (!(isFinishing() || getSupportFragmentManager().isDestroyed())) {
                    Timber.e("--------result:" + result);
                    parseJsonData(result);
                }
            }

            @Override
            public void onFailure(String errorCode) {

            }
        });
    }

    private void parseJsonData(String result) {
        try {
            // getInt throws JSONException when a key is missing or not numeric. All reads come
            // before any view update, so a bad response leaves the rows unchanged, although sensor
            // fields read before the failing key are already overwritten.
            JSONObject jsonObject = new JSONObject(result);
            int mode_push = jsonObject.getInt("mode_push");
            int mode_sms = jsonObject.getInt("mode_sms");
            int mode_call = jsonObject.getInt("mode_call");
            int mode_mms = jsonObject.getInt("mode_mms");
            int mode_message = jsonObject.getInt("mode_message");
            int mode_incoming = jsonObject.getInt("mode_incoming");
            int monitor = jsonObject.getInt("monitor");
            // The value is discarded, but the key must still be present and numeric or the whole
            // parse stops here.
            jsonObject.getInt("mute");
            sensor_push = jsonObject.getInt("sensor_push");
            sensor_sms = jsonObject.getInt("sensor_sms");
            sensor_call = jsonObject.getInt("sensor_call");
            sensor_mms = jsonObject.getInt("sensor_mms");
            sensor_alarm = jsonObject.getInt("sensor_alarm");
            sensor_incoming = jsonObject.getInt("sensor_incoming");

            // Only the value 1 shows a row; 0 or any other value hides it with GONE, so it takes
            // no space.
            fl_mode_push.setVisibility(mode_push == 1 ? View.VISIBLE : View.GONE);
            fl_mode_message.setVisibility(mode_message == 1 ? View.VISIBLE : View.GONE);
            fl_mode_sms.setVisibility(mode_sms == 1 ? View.VISIBLE : View.GONE);
            fl_mode_call.setVisibility(mode_call == 1 ? View.VISIBLE : View.GONE);
            fl_mode_record.setVisibility(mode_mms == 1 ? View.VISIBLE : View.GONE);
            fl_mode_incoming.setVisibility(mode_incoming == 1 ? View.VISIBLE : View.GONE);

            // With monitoring off, all six sensor rows are hidden whatever their flags are; the
            // flags stay in the fields for the monitor dialog.
            if (monitor == 1) {
                tv_monitor_state.setText(getString(R.string.open));
                tv_monitor_state.setTextColor(getResources().getColor(R.color.green_1eb76a));
                fl_sensor_push.setVisibility(sensor_push == 1 ? View.VISIBLE : View.GONE);
                fl_sensor_mms.setVisibility(sensor_mms == 1 ? View.VISIBLE : View.GONE);
                fl_sensor_alarm.setVisibility(sensor_alarm == 1 ? View.VISIBLE : View.GONE);
                fl_sensor_sms.setVisibility(sensor_sms == 1 ? View.VISIBLE : View.GONE);
                fl_sensor_call.setVisibility(sensor_call == 1 ? View.VISIBLE : View.GONE);
                fl_sensor_incoming.setVisibility(sensor_incoming == 1 ? View.VISIBLE : View.GONE);
            } else {
                tv_monitor_state.setText(getString(R.string.close));
                tv_monitor_state.setTextColor(getResources().getColor(R.color.black_888888));
                fl_sensor_push.setVisibility(View.GONE);
                fl_sensor_alarm.setVisibility(View.GONE);
                fl_sensor_sms.setVisibility(View.GONE);
                fl_sensor_mms.setVisibility(View.GONE);
                fl_sensor_call.setVisibility(View.GONE);
                fl_sensor_incoming.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a progress dialog still showing from a pending unbind from
        // outliving the activity's window.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void startUnBind() {
        // Shown before the request; each callback dismisses it only if it is still showing.
        mProgressDialog.show();
        DoorBellAction.getInstance(DoorBellParamsActivity.this).unBindDoorBell(mDoorBellBean.getDevice_name(), new HttpCallBackListener<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                // After the server confirms the unbind, the text "delfriend:" plus the device's
                // AnyChat id is sent through AnyChat's TransBuffer. getBytes uses the platform
                // default charset, UTF-8 on Android.
                String s = "delfriend:" + mDoorBellBean.getDevice_anychat_id();
                byte[] buf = s.getBytes();
                anyChat.TransBuffer(0, buf, buf.length);
                ToastUtil.showToast(getApplicationContext(), R.string.unbind_succ);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Timber.e("---------->解绑成功");
                // Clears the stored "last_door_bell_no" to an empty string.
                SharePreUtil.getInstance(getApplicationContext()).setString("last_door_bell_no", "");
                // RESULT_OK tells the launching screen the unbind succeeded before this screen
                // closes.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(String errorCode) {
                // On failure only a toast is shown and the screen stays open, so the user can try
                // again.
                ToastUtil.showToast(getApplicationContext(), DoorBellParamsActivity.this.getString(R.string.unbind_failure));
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }
}
