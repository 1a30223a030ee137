/*
 * Camera Wi-Fi setup by sound wave: wifi_ssid and wifi_pass from the fragment arguments are
 * broadcast repeatedly through SoundWaveSender while a 120-second countdown runs. IsNeedSendWave
 * is shared by the send callback, the timer thread and onDestroy, and clearing it ends both the
 * resend loop and the countdown. That happens on a device reply, at timeout, or on destroy. The
 * TimerTask runs off the main thread, so it posts messages to mHandler, which updates the seconds
 * label or shows the failure dialog. The window stays awake and visible over the lock screen until
 * the view is destroyed.
 */
package com.BRIRARO.jishismart.view.Fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.view.MainActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.vallavel.udpsenderlib.UDPResult;
import com.landalia.soundwave.ResultCallback;
import com.landalia.soundwave.SoundWaveManager;
import com.landalia.soundwave.SoundWaveSender;
import com.landalia.soundwave.bean.NearbyDevice;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 摄像头-声波配网
 */

public class CameraConnectNet extends Fragment {

    private Animation anim;
    private Animation animout;
    private TextView limit_time;
    private MainActivity mainActivity;
    private View view;
    private String wifi_ssid;
    private String wifi_pass;
    private ImageView wave_image;
    private ImageView wave_image_out;
    /**
     * True while still waiting for a device. It is written from the sound-wave callback, the Timer
     * thread and onDestroy.
     */
    private boolean IsNeedSendWave = true;
    /**
     * Seconds left before giving up, lowered by one on each timer tick.
     */
    private int lim_time = 120;
    /**
     * A cancelled Timer cannot schedule again, so this instance serves one fragment lifetime and
     * is cancelled in onDestroy.
     */
    Timer timer = new Timer();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host is not a MainActivity, the ClassCastException is only printed and
            // mainActivity stays null.
            mainActivity = (MainActivity) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.layout_camera_connect_wait, container, false);
        Window win = getActivity().getWindow();
        // These flags keep the screen on and shown above the keyguard for the whole transmission,
        // and onDestroyView clears the same four flags.
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Initialised before sendWave uses SoundWaveSender, and paired with
        // SoundWaveManager.onDestroy in onDestroy.
        SoundWaveManager.init(getActivity().getApplicationContext());
        // The fragment must be created with arguments carrying these two keys, otherwise
        // getArguments() returns null here.
        wifi_ssid = getArguments().getString("wifi_ssid");
        wifi_pass = getArguments().getString("wifi_pass");
        InitUI();
        sendWave();
        // The first tick comes one second after the view is created, and later ticks follow every
        // second.
        timer.schedule(task, 1000, 1000);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        Window win = getActivity().getWindow();
        win.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        win.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The flag is cleared first so that a late onStopSend stops the sender instead of
        // restarting it. Removing pending messages keeps the handler from touching views or
        // opening the dialog after destruction.
        IsNeedSendWave = false;
        timer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        SoundWaveManager.onDestroy(getActivity().getApplicationContext());
        super.onDestroy();
    }

    /**
     * Each finished send round ends in onStopSend, which calls sendWave again while the flag is
     * set, so the broadcast loops until a reply, the timeout or destruction.
     */
    private void sendWave() {
        SoundWaveSender.getInstance().with(getActivity().getApplicationContext()).
                setWifiSet(wifi_ssid, wifi_pass).send(new ResultCallback() {
            @Override
            public void onStopSend() {
                if (IsNeedSendWave) {
                    sendWave();
                } else {
                    SoundWaveSender.getInstance().stopSend();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // An error stops sending with no retry, while the countdown keeps running and the
                // timeout dialog still follows.
                SoundWaveSender.getInstance().stopSend();
                super.onError(throwable);
            }

            @Override
            public void onNext(UDPResult udpResult) {
                // A device reply is parsed from the UDP payload and tagged with the sender's IP.
                // Clearing the flag then stops the resend loop and freezes the countdown.
                NearbyDevice device = NearbyDevice.getDeviceInfoByByteArray(udpResult.getResultData());
                device.setIp(udpResult.getIp());
                IsNeedSendWave = false;
                SoundWaveSender.getInstance().stopSend();
            }
        });

    }

    private void InitUI() {
        limit_time = (TextView) view.findViewById(R.id.tv_time);
        wave_image = (ImageView) view.findViewById(R.id.iv_sound_wave);
        wave_image_out = (ImageView) view.findViewById(R.id.iv_sound_wave_out);
        limit_time = (TextView) view.findViewById(R.id.tv_time);
        anim = AnimationUtils.loadAnimation(getActivity(), R.anim.sound_wave_translate);
        animout = AnimationUtils.loadAnimation(getActivity(), R.anim.sound_wave_out_translate);
        wave_image.setAnimation(anim);
        wave_image_out.setAnimation(animout);

    }

    TimerTask task = new TimerTask() {

        @Override
        public void run() {
            if (IsNeedSendWave) {
                // Starting from 120, ticks 1 to 119 lower the value to 1 and post message 1. Tick
                // 120, about two minutes in, takes the else branch, clears the flag and posts
                // message 2.
                if (lim_time > 1) {
                    lim_time--;
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                } else {
                    IsNeedSendWave = false;
                    Message msg = new Message();
                    msg.what = 2;
                    mHandler.sendMessage(msg);
                }
            }

        }

    };

    /**
     * This no-argument Handler uses the looper of the thread that builds the fragment, which is
     * how label and dialog updates from the Timer thread reach the UI thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    limit_time.setText(String.valueOf(lim_time) + "s");
                    break;
                // On timeout the wave animations are stopped, and both dialog buttons dismiss it
                // and go back, so leaving this screen is the only way out.
                case 2:
                    animout.cancel();
                    anim.cancel();
                    wave_image.clearAnimation();
                    wave_image_out.clearAnimation();
                    MAlertDialog.Builder build = new MAlertDialog.Builder(getActivity());
                    build.setTitle("连接失败");
                    build.setMessage(R.string.connect_failed_reason1);
                    build.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getActivity().onBackPressed();
                        }
                    });
                    build.setNegativeButton("使用有线连接", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getActivity().onBackPressed();
                        }
                    });
                    build.create().show();
                    break;
            }
        }
    };
}
