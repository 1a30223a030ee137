/*
 * Runs the add-doorbell screen, which takes a device number (typed, or filled in by the QR
 * scanner) and a display name, checks them, and binds the device in two stages. First,
 * DoorBellControlCenter.bindDevice sends the number out. The screen then waits for a
 * "trans_data_event" broadcast that echoes that number back. When the echo arrives, the sender's
 * user id is stored and DoorBellAction registers the binding over HTTP. A 30-second Timer shows a
 * timeout toast unless a broadcast cancels it first. init enters room 1 and registers the
 * receiver, and onDestroy undoes both, so the two must stay paired.
 */
package cn.garlefen.mysmartdemo.doorbell;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.activity.BaseActivity;
import cn.garlefen.mysmartdemo.bean.DoorBellBean;
import cn.garlefen.mysmartdemo.bean.DoorBellUser;
import cn.garlefen.mysmartdemo.control.DoorBellControlCenter;
import cn.garlefen.mysmartdemo.http.action.DoorBellAction;
import cn.garlefen.mysmartdemo.http.interfaces.HttpCallBackListener;
import cn.garlefen.mysmartdemo.util.PopupWindowUtil;
import cn.garlefen.mysmartdemo.util.SharePreUtil;
import cn.garlefen.mysmartdemo.util.TextFilter;
import cn.garlefen.mysmartdemo.util.ToastUtil;

import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.util.Timer;
import java.util.TimerTask;

public class AddDoorBellActivity extends BaseActivity implements TextWatcher {
    /**
     * Id of the user whose broadcast echoed the device number or carried result "14". While it
     * stays 0, a successful HTTP bind does not finish the screen.
     */
    int dwTargetUserId = 0;
    RelativeLayout rl_back;
    TextView tv_save;
    EditText et_device_name, et_device_no;
    ImageButton ibtn_sao;
    private static final int ZXING_WITH_DATA = 1003;

    private DoorBellControlCenter mControlCenter;
    private MyReceiver mReceiver;
    private DoorBellUser mDoorBellUser;
    private Timer time;
    private TimerTask mTask;
    private ProgressDialog mProgressDialog;
    /**
     * -1 means no camera type has been chosen yet. Once the popup sets another value, later saves
     * skip the popup. This code only ever checks it against -1.
     */
    private int mIsDualCamera = -1;
    private String mDeviceNo, mDeviceName;
    TextView tv_title;

    @Override
    public int getLayoutId() {
        return R.layout.activity_add_device;
    }

    @Override
    protected void init() {
        rl_back = findViewById(R.id.rl_back);
        tv_save = findViewById(R.id.tv_right_msg);
        tv_title = findViewById(R.id.tv_title);
        et_device_no = findViewById(R.id.et_device_no);
        et_device_name = findViewById(R.id.et_device_name);
        ibtn_sao = findViewById(R.id.ibtn_sao);
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddDoorBellActivity.this.finish();
            }
        });
        ibtn_sao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 23) {
                    String permission = Manifest.permission.CAMERA;
                    requestPermission(permission, new OnRequestPermissionListener() {
                        @Override
                        public void onCompleted(boolean state) {
                            if (state) {
                                Intent intent = new Intent(AddDoorBellActivity.this, CaptureActivity.class);
                                startActivityForResult(intent, ZXING_WITH_DATA);
                            }
                        }
                    });
                } else {
                    Intent intent = new Intent(AddDoorBellActivity.this, CaptureActivity.class);
                    startActivityForResult(intent, ZXING_WITH_DATA);
                }
            }
        });
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindDoor();
            }
        });
        // The caller must pass a DoorBellUser under "doorbellUser". Without it the screen finishes
        // here, before the receiver and control center are set up, which is why onDestroy
        // null-checks both.
        mDoorBellUser = (DoorBellUser) getIntent().getSerializableExtra("doorbellUser");
        if (mDoorBellUser == null) {
            finish();
            return;
        }
        rl_back.setVisibility(View.VISIBLE);
        tv_title.setText(getString(R.string.add_doorbell));
        tv_save.setVisibility(View.VISIBLE);
        tv_save.setText(R.string.save);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(R.string.is_binding);
        mProgressDialog.setMessage(getString(R.string.waiting));
        mControlCenter = DoorBellControlCenter.getInstance(this);
        et_device_name.setFilters(new InputFilter[]{new TextFilter(16)});
        mReceiver = new MyReceiver();
        // Listens for both trans_data_event and user_info_event, but MyReceiver only acts on
        // trans_data_event.
        IntentFilter intentFilter = new IntentFilter("cn.garlefen.eagleking.trans_data_event");
        intentFilter.addAction("cn.garlefen.eagleking.user_info_event");
        registerReceiver(mReceiver, intentFilter);
        // Room 1 is entered here and left in onDestroy, so the broadcasts that bindDoor waits for
        // can arrive while this screen is open.
        mControlCenter.enterRoom(1, "");

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void bindDoor() {
        mDeviceNo = et_device_no.getText().toString().trim();
        mDeviceName = et_device_name.getText().toString().trim();

        // Rejects ASCII and full-width parentheses. An empty name passes this check and is caught
        // by the emptiness test below.
        if (mDeviceName.contains("(") || mDeviceName.contains(")") || mDeviceName.contains("（") || mDeviceName.contains("）")) {
            et_device_name.setError(getString(R.string.input_name_error));
            return;
        }

        if (TextUtils.isEmpty(mDeviceName)) {
            et_device_name.setError(getString(R.string.input_no_null));
            return;
        }
        // The trimmed number must have at least 14 characters. For example, a 13-character scan
        // result is rejected with input_error.
        if (mDeviceNo.length() < 14) {
            et_device_no.setError(getString(R.string.input_error));
            return;
        }

        // Checked after the format rules, so a duplicate is only reported for input that is
        // otherwise valid. The error is shown on the name field.
        if (isBindDevice(mDeviceNo)) {
            et_device_name.setError(getString(R.string.had_binded));
            return;
        }

        if (mIsDualCamera == -1) {
            // On the first save the popup decides the camera type. Binding starts only from its
            // callback, so the dialog and timer begin after the user chooses.
            PopupWindowUtil.getInstance().showChooseCameraWindow(this, new PopupWindowUtil.OnChooseCameraWindowListener() {
                @Override
                public void isDualCamera(int dualCamera) {
                    mIsDualCamera = dualCamera;

                    // If the popup reports -1, nothing is sent, and the next save shows the popup
                    // again.
                    if (mIsDualCamera != -1) {
                        mProgressDialog.show();
                        mControlCenter.bindDevice(mDeviceNo);
                        recordRunTime();
                    }
                }
            });
        } else {
            // Repeated saves reuse the dialog that may already be visible instead of showing it
            // twice.
            if (!mProgressDialog.isShowing())
                mProgressDialog.show();
            mControlCenter.bindDevice(mDeviceNo);
            recordRunTime();
        }
    }

    /**
     * Cancels any earlier Timer and task before scheduling a new one. Pressing save several times
     * therefore leaves a single timeout, counted from the latest press.
     */
    private void recordRunTime() {
        if (time != null) {
            time.cancel();
            time = null;
        }
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }

        time = new Timer();
        mTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the dialog and toast work is posted
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The timer can fire after the screen starts closing. This check stops the
                        // dialog or toast from touching a finishing activity.
                        if (!isFinishing() && !getSupportFragmentManager().isDestroyed()) {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            ToastUtil.showToast(getApplicationContext(), getString(R.string.bind_timeout));
                        }
                    }
                });
            }
        };
        // Fires once, after 30 * 1000 = 30000 ms.
        time.schedule(mTask, 30 * 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mControlCenter is still null if init finished early because no DoorBellUser was passed.
        if (mControlCenter != null) {
            mControlCenter.leaveRoom(1);
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (time != null) {
            time.cancel();
            time = null;
        }
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        if (mReceiver != null) {
            // mReceiver is only null when init returned before registering it. In that case
            // unregistering would throw.
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * Returns false when the user's device list is null or empty. Otherwise it returns true on the
     * first DoorBellBean whose getDevice_name() equals the given string.
     */
    private boolean isBindDevice(String device_no) {
        boolean res = false;
        if (mDoorBellUser.getUserDevices() == null
                || mDoorBellUser.getUserDevices().size() == 0) return res;
        for (DoorBellBean data : mDoorBellUser.getUserDevices()) {
            if (data.getDevice_name().contentEquals(device_no)) {
                res = true;
                break;
            }
        }
        return res;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ZXING_WITH_DATA:
                // data is null when the scanner returns no intent, and the field is left
                // unchanged. The scanned text only fills the number field; the user still has to
                // press save.
                if (data != null) {
                    data.getExtras().getString("result_string");
                    et_device_no.setText(data.getExtras().getString("result_string"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drives the second stage of binding from broadcasts carrying a "type", a "dwUserid" and a
     * "result" extra.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("cn.garlefen.eagleking.trans_data_event".equals(intent.getAction())) {
                String type = intent.getStringExtra("type");
                // Defaults to -1 when the broadcast carries no dwUserid.
                int dwUserid = intent.getIntExtra("dwUserid", -1);
                if ("type_anychat_trans_buffer".equals(type)) {
                    String result = intent.getStringExtra("result");
                    // Any trans-buffer message stops the timeout Timer, whatever its result, so no
                    // timeout toast follows a reply.
                    if (time != null) {
                        time.cancel();
                        time = null;
                    }
                    // A result equal to the number being bound means that device answered. Its
                    // sender id is kept so addFriend can use it after the HTTP bind.
                    if (result.equals(mDeviceNo)) {
                        //搜索到该设备
                        dwTargetUserId = dwUserid;
                        startBind();
                    } else if (("13").equals(result)) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        ToastUtil.showToast(getApplicationContext(), getString(R.string
                                .reject_bind));
                    } else if (("14").equals(result)) {
                        // Result "14" only records the sender id and does not start the HTTP bind.
                        dwTargetUserId = dwUserid;
                    }
                }
            }
        }
    }

    private void startBind() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // Once the HTTP request starts, the dialog can no longer be dismissed by the user. It
            // then closes only on success or failure.
            mProgressDialog.setCancelable(false);
        }
        DoorBellAction.getInstance(this).bindDoorBell(mDeviceNo, mDeviceName,
                new HttpCallBackListener<Boolean>() {

                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        // On success the target is added as a friend and the number is saved as
                        // last_door_bell_no. The caller then receives RESULT_OK with "deviceNo".
                        // With dwTargetUserId still 0, the dialog stays up and the screen stays
                        // open.
                        if (dwTargetUserId != 0) {
                            mControlCenter.addFriend(dwTargetUserId);
                            SharePreUtil.getInstance(getApplicationContext())
                                    .setString("last_door_bell_no", mDeviceNo);
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            ToastUtil.showToast(getApplicationContext(), R.string.bind_succ);
                            SharePreUtil.getInstance(getApplicationContext())
                                    .setString("last_door_bell_no", mDeviceNo);
                            Intent intent = new Intent();
                            intent.putExtra("deviceNo", mDeviceNo);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(String errorCode) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        ToastUtil.showToast(getApplicationContext(), getString(R.string.bind_failure));
                    }
                });
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}
