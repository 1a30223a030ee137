/*
 * Shows an incoming doorbell call: it reads the doorbell from the launching intent, asks the
 * control center for a snapshot, loops the default ringtone, wakes the screen and disables the
 * keyguard, and waits for the user to accept or reject. Accepting adds a non-cancelable progress
 * dialog and asks the device to start a video chat. The inner receiver, registered in onResume,
 * reacts to snapshot-file and video-call broadcasts. It updates the image or the dialog text, or
 * finishes the activity when the session starts or ends. A static snapshot path on
 * KeepBackLocalService lets an image that arrived earlier be shown on resume, and
 * DoorBellControlCenter.sIsCalling is true from onResume until onDestroy.
 */
package cn.garlefen.mysmartdemo.doorbell;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.activity.BaseActivity;
import cn.garlefen.mysmartdemo.bean.DoorBellBean;
import cn.garlefen.mysmartdemo.control.DoorBellControlCenter;
import cn.garlefen.mysmartdemo.dialog.CommonProgressDialog;
import cn.garlefen.mysmartdemo.service.KeepBackLocalService;
import cn.garlefen.mysmartdemo.util.ScreenUtil;
import cn.garlefen.mysmartdemo.util.ToastUtil;

import java.io.IOException;

import timber.log.Timber;

/**
 * 呼叫界面
 */

public class CallActivity extends BaseActivity {
    /**
     * Created on the ringtone thread in startAlarm and released in onDestroy; stays null when
     * there is no default ringtone URI or creation fails.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Matches both the transfer-data and the video-call actions that MyReceiver tells apart by
     * intent.getAction().
     */
    private IntentFilter mIntentFilter;
    private DoorBellControlCenter mControlCenter;
    /**
     * Deserialized from the "doorBell" extra; when null, init skips the snapshot request,
     * ringtone, wake-up and dialog creation, so mCommonProgressDialog also stays null.
     */
    private DoorBellBean mDoorBell;
    private MyReceiver mReceiver;
    /**
     * Shared by startChat, which adds it, and by MyReceiver, which changes its hint or dismisses
     * it.
     */
    private CommonProgressDialog mCommonProgressDialog;
    /**
     * Held from wakeUpAndUnlock until onDestroy, together with the keyguard lock below.
     */
    private PowerManager.WakeLock mWakeLock;
    private KeyguardManager.KeyguardLock mKeyguardLock;

    TextView tv_call_name;
    ImageView iv_image;
    Chronometer chronometer_time;
    ProgressBar pb_progress;
    ImageButton ibtn_accept;
    ImageButton ibtn_reject;

    @Override
    public int getLayoutId() {
        return R.layout.activity_call;
    }

    @Override
    protected void init() {
        tv_call_name = (TextView) findViewById(R.id.tv_call_name);
        iv_image = (ImageView) findViewById(R.id.iv_image);
        chronometer_time = (Chronometer) findViewById(R.id.chronometer_time);
        pb_progress = (ProgressBar) findViewById(R.id.pb_progress);
        ibtn_accept = (ImageButton) findViewById(R.id.ibtn_accept);
        ibtn_reject = (ImageButton) findViewById(R.id.ibtn_reject);
        ibtn_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChat();
            }
        });
        ibtn_reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectVideo();
            }
        });
        // Lets this call screen appear over the lock screen and dismiss a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        mReceiver = new MyReceiver();
        //动态注册广播，消息通知
        mIntentFilter = new IntentFilter("cn.garlefen.eagleking.trans_data_event");
        mIntentFilter.addAction("cn.garlefen.eagleking.video_call_event");
        // The launching intent must carry extras, because the bundle is read here without a null
        // check.
        Bundle bundle = getIntent().getExtras();
        mDoorBell = (DoorBellBean) bundle.getSerializable("doorBell");
        String trigger = bundle.getString("trigger");
        mControlCenter = DoorBellControlCenter.getInstance(this);
        if (mDoorBell != null) {
            // A non-empty "trigger" extra selects newImageRequest, otherwise oldImageRequest; both
            // pass the device's anychat id.
            if (!TextUtils.isEmpty(trigger)) {
                //请求场景一
                mControlCenter.newImageRequest(mDoorBell.getDevice_anychat_id());
            } else {
                //请求场景二
                mControlCenter.oldImageRequest(mDoorBell.getDevice_anychat_id());
            }
            Timber.i("----请求图片" + mDoorBell);
            // For example, alias "Front" and device name "Bell01" show "Front(Bell01)"; a null or
            // empty alias shows only "Bell01".
            if (mDoorBell.getAlias() != null && !mDoorBell.getAlias().isEmpty()) {
                tv_call_name.setText(mDoorBell.getAlias() + "(" + mDoorBell.getDevice_name() + ")");
            } else {
                tv_call_name.setText(mDoorBell.getDevice_name());
            }
            //播放系统铃声
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Timber.i("播放系统铃声");
                    startAlarm();
                }
            }).start();
            //开始计时
            chronometer_time.start();
            //唤醒屏幕
            wakeUpAndUnlock(this);
            //创建视频同步进度条
            mCommonProgressDialog = new CommonProgressDialog();
            mCommonProgressDialog.setHintContent(getString(R.string.waiting));
            mCommonProgressDialog.setCancelable(false);
            // Cancelling the waiting dialog sends the same finish-call request as the reject
            // button, for the same device id.
            mCommonProgressDialog.setOnCommonProgressDialogListener(new CommonProgressDialog.OnCommonProgressDialogListener() {
                @Override
                public void cancel() {
                    //取消视频同步进度从对话框,发送关闭视频请求
                    mControlCenter.finishVideoCall(mDoorBell.getDevice_anychat_id());
                }
            });
        }
    }

    /**
     * 铃声，用于模拟系统电话呼叫
     */
    private void startAlarm() {
        Uri alert = getSystemDefultRingtoneUri();
        if (alert != null) {
            // setLooping keeps the ringtone repeating until onDestroy stops and releases the
            // player; an exception from prepare is only printed and start is still called.
            mMediaPlayer = MediaPlayer.create(this, alert);
            if (mMediaPlayer != null) {
                mMediaPlayer.setLooping(true);
                try {
                    mMediaPlayer.prepare();
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                mMediaPlayer.start();
            }
        }
    }

    /**
     * 亮屏和解锁
     */
    private void wakeUpAndUnlock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire; the lock has no timeout, so it
        // stays held until onDestroy releases it.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
        mWakeLock.acquire();
        //获取键盘管理
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
        // The keyguard stays disabled until onDestroy calls reenableKeyguard on this same lock
        // object.
        mKeyguardLock = keyguardManager.newKeyguardLock("unLock");
        //解锁
        mKeyguardLock.disableKeyguard();
    }

    /**
     * 获取系统默认铃声的Uri
     */
    private Uri getSystemDefultRingtoneUri() {
        // Reads the user's chosen phone ringtone; the result can be null, which startAlarm checks
        // before creating a player.
        return RingtoneManager.getActualDefaultRingtoneUri
                (this, RingtoneManager.TYPE_RINGTONE);
    }

    /**
     * 拒绝访问，结束视频会话
     */
    private void rejectVideo() {
        // Only sends the finish request; the screen closes through the back press or when
        // MyReceiver gets the finish event.
        if (mDoorBell != null) {
            //发送关闭视频请求
            mControlCenter.finishVideoCall(mDoorBell.getDevice_anychat_id());
        }
    }

    @Override
    public void onBackPressed() {
        // The activity is finished first, then the finish request goes to the device.
        super.onBackPressed();
        rejectVideo();
    }

    /**
     * 请求设备接通视频
     */
    private void startChat() {
        // The device must report getIsOnLine() == 1; any other value, or a null doorbell, shows
        // the offline toast instead.
        if (mDoorBell != null && mDoorBell.getIsOnLine() == 1) {
            // A non-null mDoorBell means init created the dialog, so the add below gets a real
            // fragment; the showing check stops a second tap from adding it twice.
            if (mCommonProgressDialog == null || mCommonProgressDialog.getDialog() == null ||
                    !mCommonProgressDialog.getDialog().isShowing()) {
                FragmentTransaction transaction = getSupportFragmentManager().
                        beginTransaction();
                transaction.add(mCommonProgressDialog, "CommonProgressDialog");
                //立即添加，再次点击时对话框已在显示，不会重复添加和请求
                transaction.commitNowAllowingStateLoss();
                //请求视频连接
                mControlCenter.startChat(mDoorBell.getDevice_anychat_id());
            }
        } else {
            ToastUtil.showToast(getApplicationContext(), getString(R.string.device_offline));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //注册广播
        registerReceiver(mReceiver, mIntentFilter);
        //表示正在通话
        DoorBellControlCenter.sIsCalling = true;
        //动态加载图片进行设置显示
        if (pb_progress.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(KeepBackLocalService.sTargetPath)) {
            Drawable drawable = Drawable.createFromPath(KeepBackLocalService.sTargetPath);
            pb_progress.setVisibility(View.GONE);
            if (drawable != null) {
                // Bounds use the screen width and the image's own height, e.g. a 720-pixel-wide
                // screen and a 480-pixel-high image give bounds 0,0,720,480.
                drawable.setBounds(0, 0, ScreenUtil.getSrceenWidth
                        (getApplicationContext()), drawable.getIntrinsicHeight());
                iv_image.setBackgroundDrawable(drawable);
                iv_image.setVisibility(View.VISIBLE);
            }
            //清空准备的图片地址
            //此时已经不在需要这张图片显示了
            KeepBackLocalService.sTargetPath = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //释放资源
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
        }
        //亮屏和解锁只在呼叫界面期间有效
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
        }
        // Pairs with the registerReceiver call in onResume.
        unregisterReceiver(mReceiver);
        //表示未在通话
        DoorBellControlCenter.sIsCalling = false;
        // Dismissed only when its dialog is showing.
        if (mCommonProgressDialog != null && mCommonProgressDialog.getDialog() != null && mCommonProgressDialog.getDialog().isShowing()) {
            mCommonProgressDialog.dismiss();
        }
    }

    /**
     * Handles broadcasts on the main thread, since it is registered without a handler, so it can
     * touch views directly.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("cn.garlefen.eagleking.trans_data_event".equals(intent.getAction())) {
                String type = intent.getStringExtra("type");
                // The snapshot is decoded from targetPath; the progress bar is hidden even if
                // decoding fails and no image appears.
                if ("type_anychat_trans_file".equals(type)) {
                    //文件图片
                    final String targetPath = intent.getStringExtra("targetPath");
                    intent.getIntExtra("dwUserid", 0);
                    Drawable drawable = Drawable.createFromPath(targetPath);
                    if (pb_progress != null) {
                        pb_progress.setVisibility(View.GONE);
                    }
                    if (drawable != null) {
                        drawable.setBounds(0, 0, ScreenUtil.getSrceenWidth
                                (getApplicationContext()), drawable.getIntrinsicHeight());
                        if (iv_image != null) {
                            iv_image.setBackgroundDrawable(drawable);
                            iv_image.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else if ("cn.garlefen.eagleking.video_call_event".equals(intent.getAction())) {
                String type = intent.getStringExtra("type");
                int dwUserId = intent.getIntExtra("dwUserId", 0);    //用户ID
                int dwErrorCode = intent.getIntExtra("dwErrorCode", 0);    //错误码，0 表示没错误
                int dwFlags = intent.getIntExtra("dwFlags", 0);
                int dwParam = intent.getIntExtra("dwParam", 0);    //扩展信息
                String userStr = intent.getStringExtra("userStr");//错误描述

                // The "type" extra must be present, as a string switch on null throws a
                // NullPointerException.
                switch (type) {
                    case "type_brac_videocall_event_reply":
                        // Every reply is passed to the control center first; the branches below
                        // only adjust this screen's dialog and toasts.
                        mControlCenter.VideoCall_SessionReply(dwUserId, dwErrorCode, dwFlags, dwParam, userStr);
                        // Code 0 means the device accepted, so the dialog switches from "waiting"
                        // to "connecting" and stays up until the start or finish event.
                        if (dwErrorCode == 0) {
                            //表示访问视频同步服务器
                            if (mCommonProgressDialog != null && mCommonProgressDialog.getDialog() != null) {
                                mCommonProgressDialog.setHintContent(getString(R.string.connecting));
                            }
                        } else if (dwErrorCode == 100104) {
                            //目标用户拒绝会话
                            Timber.i("目标用户拒绝会话");
                            if (mCommonProgressDialog != null && mCommonProgressDialog.getDialog() != null && mCommonProgressDialog.getDialog().isShowing()) {
                                mCommonProgressDialog.dismiss();
                            }
                            //设备端已绑定用户房间
                            if (userStr != null && !userStr.contentEquals("")) {
                                Timber.i("设备端在用户绑定房间");
                                ToastUtil.showToast(getApplicationContext(), userStr);
                            } else {
                                ToastUtil.showToast(getApplicationContext(), R.string.str_returncode_requestrefuse);
                            }
                        } else if (dwErrorCode == 100103) {
                            //目标用户已在会话
                            if (mCommonProgressDialog != null && mCommonProgressDialog.getDialog() != null && mCommonProgressDialog.getDialog().isShowing()) {
                                mCommonProgressDialog.dismiss();
                            }
                            ToastUtil.showToast(getApplicationContext(), getString(R.string.device_busy));
                        } else {
                            // Any other non-zero code closes the dialog with no message.
                            if (mCommonProgressDialog != null && mCommonProgressDialog.getDialog() != null && mCommonProgressDialog.getDialog().isShowing()) {
                                mCommonProgressDialog.dismiss();
                            }
                        }
                        break;
                    case "type_brac_videocall_event_start":
                        if (mCommonProgressDialog != null && mCommonProgressDialog.getDialog() != null && mCommonProgressDialog.getDialog().isShowing()) {
                            mCommonProgressDialog.dismiss();
                        }
                        // The control center gets this activity as context to open the chat, and
                        // this screen then finishes, which runs onDestroy's cleanup.
                        mControlCenter.videoCall_SessionStart(CallActivity.this, mDoorBell, dwFlags, dwParam, userStr);
                        //开始聊天界面成功
                        finish();
                        break;
                    case "type_brac_videocall_event_request":
                        // Incoming call requests are ignored on this screen.
                        break;
                    case "type_brac_videocall_event_finish":
                        // A finished session closes the dialog and this screen, whether the user
                        // accepted or not.
                        mControlCenter.VideoCall_SessionEnd(dwUserId, dwFlags, dwParam, userStr);
                        if (mCommonProgressDialog != null && mCommonProgressDialog.getDialog() != null && mCommonProgressDialog.getDialog().isShowing()) {
                            mCommonProgressDialog.dismiss();
                        }
                        finish();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
