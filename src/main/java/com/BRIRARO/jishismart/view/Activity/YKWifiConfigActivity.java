/*
 * Provisions a hub onto the phone's current Wi-Fi: it reads the connected SSID, takes a password,
 * hands both to YKCenterPresenter, and shows a 60-second progress countdown with a rotating radar.
 * The presenter and the countdown timer report back through mHandler, whose message what values
 * are ordinals of YKCenterPresenter.HandlerKey, so the enum order and every ordinal sent must
 * agree. SUCCESSFUL and FAILED both end the session through stopConfig and a result dialog. On
 * success a refresh event is posted, and the dialog's OK button opens IrYKActivity.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.presenter.YKCenterPresenter;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.espressif.iot.esptouch.demo_activity.EspWifiAdminSimple;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * @description 配置网络的Activity。
 */
public class YKWifiConfigActivity extends BaseActivity implements View.OnClickListener {

    private Button addwifi;
    private CheckBox cbLaws;
    private TextView etSSID;
    private EditText etPsw;
    private TextView tvFinding; // 找到设备

    private LinearLayout wifill;
    private ImageView ivRadar;
    private RotateAnimation animation;
    private EspWifiAdminSimple mWifiAdmin;
    public int toastTime = 2000;

    private String workSSID, timerText;
    Timer timer;
    /**
     * Seconds remaining, reset to 60 by isStartTimer and decremented once per timer tick.
     */
    int secondleft = 60;//定时器,60s
    private boolean isneedRefresh = false;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Turns msg.what back into a HandlerKey by ordinal. A what value outside the enum's
            // range would throw here.
            YKCenterPresenter.HandlerKey key = YKCenterPresenter.HandlerKey.values()[msg.what];
            switch (key) {
                case TIMER_TEXT:
                    tvFinding.setText(timerText);
                    break;
                case START_TIMER:
                    isStartTimer();
                    break;
                case SUCCESSFUL:
                    isneedRefresh = true;
                    stopConfig(true);
                    showAlert(getString(R.string.configuration_successful));
                    break;
                case FAILED:
                    stopConfig(false);
                    showAlert((String) msg.obj);
                    break;
            }
        }
    };

    // 显示配置是否成功的对话框
    public void showAlert(String content) {
        // Success is recognised only by comparing the text with the success string. The refresh
        // event and the jump to IrYKActivity therefore depend on the caller passing exactly that
        // string.
        if (getString(R.string.configuration_successful).equals(content)) {
            EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_YK"));
        }
        MAlertDialog.Builder builder = new MAlertDialog.Builder(this);
        builder.setTitle(getString(R.string.remind_msg));
        builder.setMessage(content);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface,
                                int paramAnonymousInt) {
                if (getString(R.string.configuration_successful).equals(content)) {
                    Intent intent = new Intent(YKWifiConfigActivity.this, IrYKActivity.class);
                    startActivity(intent);
                }
                paramAnonymousDialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.create().show();
    }

    @Override
    public YKCenterPresenter getPresenter() {
        return (YKCenterPresenter) super.getPresenter();
    }

    private void initView() {
        addwifi = (Button) findViewById(R.id.addwifi);
        cbLaws = (CheckBox) findViewById(R.id.switchpwd);
        etSSID = (TextView) findViewById(R.id.currentwifi);
        etPsw = (EditText) findViewById(R.id.wifipwd);
        tvFinding = (TextView) findViewById(R.id.tv_finding);
        wifill = (LinearLayout) findViewById(R.id.wifi_ll);
        ivRadar = (ImageView) findViewById(R.id.iv_radar);


        // Rotates from 0 to 359 degrees around the view's centre. A repeat count of -1 means it
        // repeats until the view is cleared, at two seconds per turn.
        animation = new RotateAnimation(0, 359,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setRepeatCount(-1);//设置循环次数
        animation.setDuration(2 * 1000);//设置执行一次的时间：2秒
        LinearInterpolator linearInterpolator = new LinearInterpolator();//让动画从头到位都是匀速的
        animation.setInterpolator(linearInterpolator);//设置

        addwifi.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           startConfigAirlink();
                                       }
                                   }
        );
    }

    private void setListener() {
        cbLaws.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    //如果选中，显示密码
                    etPsw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    //否则隐藏密码
                    etPsw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
    }

    // 启动配置网络模块
    private void startConfigAirlink() {
        String psw = etPsw.getText().toString();
        // An empty password only shows a toast, and nothing is sent to the presenter.
        if (TextUtils.isEmpty(psw)) {
            showToast(R.string.yk_wifi_psd);
        } else {
            // workSSID and mWifiAdmin come from onResume, so they reflect the network that was
            // connected when the page was last resumed.
            getPresenter().networking(workSSID, psw, mWifiAdmin);
            // Routed through the handler, so the timer is created from the main thread's message
            // queue rather than inline.
            mHandler.sendEmptyMessage(YKCenterPresenter.HandlerKey.START_TIMER.ordinal());
            // The progress text starts at 0. "%)" is appended after formatting the string resource
            // with the percentage.
            timerText = getResources().getString(R.string.finding_smart_tv, 0) + "%)";
            mHandler.sendEmptyMessage(YKCenterPresenter.HandlerKey.TIMER_TEXT.ordinal());

            // Input stays disabled until stopConfig re-enables it on success, failure or timeout.
            addwifi.setEnabled(false);
            etPsw.setEnabled(false);

            wifill.setVisibility(View.VISIBLE);
            ivRadar.startAnimation(animation);
        }
    }

    public void clickLeft(View view) {
        onBackPressed();
    }


    public void isStartTimer() {
        secondleft = 60;
        // A Timer runs each tick on its own thread, so the text is built there and handed to the
        // UI through mHandler.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                secondleft--;
                // The tick count is turned into a percentage. For example, secondleft 59 gives (1
                // × 1.666…) → 1, secondleft 30 gives 50, and secondleft 0 gives 100. The next tick
                // gives 101.66 → 101, which exceeds 100 and sends FAILED with the timeout message
                // after about 61 seconds.
                int process = (int) ((60 - secondleft) * (100 / 60.0));
                if (process <= 100) {
                    timerText = getResources().getString(R.string.finding_smart_tv, process) + "%)";
                    mHandler.sendEmptyMessage(YKCenterPresenter.HandlerKey.TIMER_TEXT.ordinal());
                } else {
                    Message message = new Message();
                    message.what = YKCenterPresenter.HandlerKey.FAILED.ordinal();
                    message.obj = "添加超时,请重置后，再次尝试";
                    mHandler.sendMessage(message);
                }
            }
        }, 1000, 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_wifi_config);
        // The presenter must be set before getPresenter's cast is used, and the handler is passed
        // so the presenter can post SUCCESSFUL or FAILED.
        setPresenter(new YKCenterPresenter());
        initView();
        setListener();
        getPresenter().setHandler(mHandler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreated on every resume so the shown SSID follows the network the phone is connected
        // to now.
        mWifiAdmin = new EspWifiAdminSimple(this);
        workSSID = mWifiAdmin.getWifiConnectedSsid();
        etSSID.setText(workSSID);
    }

    /**
     * 停止配置：恢复界面并取消定时器
     */
    protected void stopConfig(boolean isSuccess) {
        wifill.setVisibility(View.GONE);
        addwifi.setEnabled(true);
        etPsw.setEnabled(true);
        // Leaves the last progress text in place as the final status.
        tvFinding.setText(timerText);
        // The timer is null if configuration was never started.
        if (timer != null) {
            timer.purge();
            timer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling on destroy stops further ticks from posting to a finished activity.
        if (timer != null) {
            timer.purge();
            timer.cancel();
        }
    }
}
