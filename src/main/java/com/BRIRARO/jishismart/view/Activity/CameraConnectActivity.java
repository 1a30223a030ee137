/*
 * Sends the Wi-Fi name and password to a camera as a sound wave and waits up to 120 s for it to
 * answer. sendWave sends again each time the sender stops while IsNeedSendWave is true. A UDP
 * reply clears the flag, stops sending and ends the screen with result 30002. A 1 s timer counts
 * lim_time down through mHandler, which updates the label. At the end it stops the animations and
 * shows a failure dialog, and both of its buttons close the screen. onStop pauses sending and
 * counting, onRestart resumes them, and onDestroy releases the timer and the sound-wave library.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.CameraConnectContract;
import com.BRIRARO.jishismart.presenter.CameraConnectPresenter;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.BRIRARO.jishismart.widget.T;
import com.vallavel.udpsenderlib.UDPResult;
import com.landalia.soundwave.ResultCallback;
import com.landalia.soundwave.SoundWaveManager;
import com.landalia.soundwave.SoundWaveSender;
import com.landalia.soundwave.bean.NearbyDevice;

import java.util.Timer;
import java.util.TimerTask;

public class CameraConnectActivity extends BaseActivity implements CameraConnectContract.View, View.OnClickListener {
    private TextView limit_time;
    private ImageView wave_image;
    private ImageView wave_image_out;
    private Animation anim;
    private Animation animout;
    private MAlertDialog.Builder build;
    private Dialog dialog;
    /**
     * 配网界面接收的参数
     */
    public String wifi_ssid, wifi_pass;
    /**
     * Shared by the timer thread, the sender callbacks and the lifecycle methods. It gates both
     * re-sending and the count-down.
     */
    public boolean IsNeedSendWave;
    /**
     * 控制声波发送的时间
     */
    private int lim_time = 120;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sound-wave library is set up before the first send. onDestroy releases it.
        SoundWaveManager.init(CameraConnectActivity.this );
        IsNeedSendWave = true;
        setContentView(R.layout.layout_camera_connect_wait);
        Intent intent = getIntent();
        // The launching intent must carry "wifi_ssid" and "wifi_pass".
        Bundle wifi_data = intent.getExtras();
        wifi_ssid = wifi_data.getString("wifi_ssid");
        wifi_pass = wifi_data.getString("wifi_pass");

        setPresenter(new CameraConnectPresenter());
        InitUI();
        sendWave();
        // With 1 s ticks starting from lim_time 120, the label shows 119s at 1 s and 1s at 119 s.
        // The tick at 120 s stops the wave and reports failure. Ticks pause while the screen is
        // stopped.
        timer.schedule(task, 1000, 1000);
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
    public CameraConnectPresenter getPresenter() {
        return (CameraConnectPresenter) super.getPresenter();
    }

    @Override
    protected void onStop() {
        // The flag is cleared before stopSend. If the sender then reports onStopSend, the callback
        // stops instead of sending again.
        IsNeedSendWave = false;
        SoundWaveSender.getInstance().with(CameraConnectActivity.this).stopSend();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Sending and the count-down go on unless the failure dialog already came.
        if (dialog == null && !isFinishing()) {
            IsNeedSendWave = true;
            sendWave();
        }
    }

    Timer timer = new Timer();
    TimerTask task = new TimerTask() {

        @Override
        public void run() {

            if (IsNeedSendWave) {

                // The timer runs off the UI thread, so it posts message 1 to refresh the label and
                // message 2 to report failure.
                if (lim_time > 1) {
                    lim_time--;
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                } else {
                    // Clearing the flag ends both the ticks and the re-sending, so failure is
                    // reported only once.
                    IsNeedSendWave = false;
                    Message msg = new Message();
                    msg.what = 2;
                    mHandler.sendMessage(msg);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        if (dialog != null) {
            // Dismissed so the dialog does not outlive the activity window.
            dialog.dismiss();
        }
        task.cancel();
        timer.cancel();
        Log.e("send", "onDestroy");
        IsNeedSendWave = false;
        // Sending is stopped before the library is released.
        SoundWaveSender.getInstance().stopSend();
             SoundWaveManager.onDestroy(CameraConnectActivity.this);
        super.onDestroy();
    }

    /**
     * Created on the main thread, so handleMessage can touch views and show the dialog.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    limit_time.setText(String.valueOf(lim_time) + "s");
                    break;

                case 2:
                    animout.cancel();
                    anim.cancel();
                    wave_image.clearAnimation();
                    wave_image_out.clearAnimation();

                    build = new MAlertDialog.Builder(CameraConnectActivity.this);
                    build.setTitle("连接失败");

                    build.setMessage(R.string.connect_failed_reason1);
                    build.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();

                        }
                    });
                    build.setNegativeButton("使用有线连接", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });

                    // The dialog is shown only if the screen is not already closing. dialog stays
                    // null otherwise, which is what onRestart checks.
                    if (!isFinishing()) {
                        dialog = build.create();
                        dialog.show();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private void InitUI() {

        limit_time = (TextView) findViewById(R.id.tv_time);
        wave_image = (ImageView) findViewById(R.id.iv_sound_wave);
        wave_image_out = (ImageView) findViewById(R.id.iv_sound_wave_out);
        limit_time = (TextView) findViewById(R.id.tv_time);
        anim = AnimationUtils.loadAnimation(this, R.anim.sound_wave_translate);
        animout = AnimationUtils.loadAnimation(this, R.anim.sound_wave_out_translate);
        // Both wave images animate until the failure message cancels the animations.
        wave_image.setAnimation(anim);
        wave_image_out.setAnimation(animout);

    }

    /**
     * 发送声波
     */
    public void sendWave() {

        SoundWaveSender.getInstance().with(CameraConnectActivity.this).setWifiSet(wifi_ssid, wifi_pass).send(new ResultCallback() {

            @Override
            public void onStopSend() {
                // Each finished send starts the next one while waiting continues, which gives a
                // continuous wave.
                if (IsNeedSendWave) {
                    sendWave();

                } else {
                    SoundWaveSender.getInstance().stopSend();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                SoundWaveSender.getInstance().stopSend();
                super.onError(throwable);
            }

            @Override
            public void onNext(UDPResult udpResult) {
                NearbyDevice device = NearbyDevice.getDeviceInfoByByteArray(udpResult.getResultData());
                device.setIp(udpResult.getIp());

                // Any UDP reply counts as success. The flag is cleared first so the following stop
                // does not loop back into sendWave.
                IsNeedSendWave = false;
                SoundWaveSender.getInstance().stopSend();
                onCameraConnected();

            }
        });
    }

    /**
     * A camera answered the wave: the user is told, and 30002 is the result code handed back to
     * the caller.
     */
    public void onCameraConnected() {
        T.showShort(CameraConnectActivity.this, "摄像头已联网成功");
        setResult(30002);
        finish();
    }

}
