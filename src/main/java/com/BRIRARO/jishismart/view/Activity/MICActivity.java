/*
 * Voice assistant screen with a hold-to-talk button. Pressing the button starts speech through
 * MICPresenter. Releasing it either stops and submits the speech, or cancels it when the finger
 * was lifted inside the cancel zone. While the finger moves, its screen position is checked
 * against the cancel zone and the zone views are swapped. The isCancelSpeaking flag is shared by
 * those zone methods and the release handler. Microphone permission denial ends the screen once
 * the user answers or cancels a hint dialog.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.ChatAdapter;
import com.BRIRARO.jishismart.contract.SpeakContract;
import com.BRIRARO.jishismart.presenter.MICPresenter;
import com.BRIRARO.jishismart.widget.MAlertDialog;

public class MICActivity extends BaseActivity implements SpeakContract.View, View.OnClickListener{
    private ImageView ivBack;
    private ListView lvChatting;
    private TextView tvHint;
    private LinearLayout cancelZoneIn;
    private LinearLayout cancelZoneOut;
    private Button btnSpeak;
    /**
     * When true, the next release cancels speech instead of submitting it. It is reset on each
     * press, set by removeCancelZone, and cleared by cancelZoneOn.
     */
    private boolean isCancelSpeaking;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new MICPresenter());
        setContentView(R.layout.layout_speak);
        // Speech is set up before the views and chat list. initWelcome runs here and again after
        // permission is granted.
        getPresenter().initSpeech();
        initUI();


        getPresenter().initChatList();

        //语音说话提示
        getPresenter().initWelcome();
    }

    private void initUI() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        lvChatting = (ListView) findViewById(R.id.lvChatting);
        tvHint = (TextView) findViewById(R.id.tvHint);
        btnSpeak = (Button) findViewById(R.id.btnSpeak);

        // Returning false lets the button run its own touch handling as well. The button is
        // clickable, so it keeps receiving the MOVE and UP events of the gesture.
        btnSpeak.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isCancelSpeaking = false;
                        getPresenter().startSpeaking();
                        tvHint.setText(getResources().getString(R.string.mic_speak_wait));
                        break;
                    // After a cancel the button is re-enabled at once. After a submit it stays
                    // disabled while recognition runs, until code elsewhere calls
                    // setSpeakEnable(true).
                    case MotionEvent.ACTION_UP:
                        // 手指松开数据处理操作
                        if (isCancelSpeaking) {
                            getPresenter().cancelSpeaking();
                            tvHint.setText(getResources().getString(R.string.mic_speak_butn));
                            setSpeakEnable(true);
                        } else {
                            getPresenter().stopSpeaking();
                            tvHint.setText(getResources().getString(R.string.mic_speak_distinguish));
                            setSpeakEnable(false);
                        }

                        // Hides both zones. It also sets isCancelSpeaking to true, which is
                        // harmless because the next ACTION_DOWN resets it.
                        cancelZoneOff();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 手指移动绘制操作
                        int[] correctLocation = getCorrectLocation(btnSpeak, (int) event.getX(), (int) event.getY());
                        // Each transition fires only when visibility changes, so moving within the
                        // same region does not repeat the call. Entering the inner zone arms
                        // cancel; leaving it disarms cancel.
                        if (isInImageZone(cancelZoneIn, correctLocation[0], correctLocation[1]) && cancelZoneIn.getVisibility() == View.INVISIBLE) {
                            removeCancelZone();
                        }
                        if (!isInImageZone(cancelZoneIn, correctLocation[0], correctLocation[1]) && cancelZoneIn.getVisibility() == View.VISIBLE) {
                            cancelZoneOn();
                        }
                        break;
                }
                return false;
            }
        });

        // Bound after the listener is attached; this is fine because the listener reads them only
        // once a touch occurs.
        cancelZoneIn = (LinearLayout) findViewById(R.id.cancelZoneIn);
        cancelZoneOut = (LinearLayout) findViewById(R.id.cancelZoneOut);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                finish();
                break;
        }

    }

    public MICPresenter getPresenter() {
        return (MICPresenter) super.getPresenter();
    }

    /**
     * requestCode is not checked, and only the first grant result is read.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //判断是否被拒绝授权，未被拒绝则显示欢迎语，被拒绝则提示获取权限并关闭当前页面
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getPresenter().initWelcome();
        } else {
            // A hint dialog cancelled by back or a touch outside closes the screen as its buttons do.
            DialogInterface.OnCancelListener finishOnCancel = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            };
            //检测是否已经提示过授权了，如果已经被禁止则不再提示
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                MAlertDialog permissionHintDialog = new MAlertDialog.Builder(this)
                        .setTitle("需要获取权限")
                        .setMessage("使用语音助手需要获取您的声音，建议允许获取获取麦克风录音权限。")
                        .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                finish();
                            }
                        })
                        .create();
                permissionHintDialog.setOnCancelListener(finishOnCancel);
                permissionHintDialog.show();
            } else {
                MAlertDialog permissionHintDialog = new MAlertDialog.Builder(this)
                        .setTitle("需要获取权限")
                        .setMessage("啊噢，由于之前设置了“不再提醒”，要想启用语音助手功能，需要亲自前往“应用详情”页面进行录音权限的获取哦！")
                        .setPositiveButton("进入“应用详情”", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // A "package:" URI with this app's package name opens this app's
                                // own details page in system settings.
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(intent);
                                finish();
                            }
                        })
                        .setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                finish();
                            }
                        })
                        .create();
                permissionHintDialog.setOnCancelListener(finishOnCancel);
                permissionHintDialog.show();
            }

            // When permission is denied, the screen is closed once the hint dialog is answered or cancelled.
        }
    }

    /**
     * The button's enabled state doubles as the flag for whether speaking is currently allowed.
     */
    @Override
    public boolean isSpeakEnable() {
        return btnSpeak.isEnabled();
    }

    @Override
    public void setSpeakEnable(boolean enable) {
        btnSpeak.setEnabled(enable);
    }

    /**
     * Shows the outer zone and disarms cancel; used when the finger leaves the inner cancel area.
     */
    @Override
    public void cancelZoneOn() {
        cancelZoneOut.setVisibility(View.VISIBLE);
        cancelZoneIn.setVisibility(View.INVISIBLE);
        isCancelSpeaking = false;
    }

    @Override
    public void cancelZoneOff() {
        cancelZoneOut.setVisibility(View.INVISIBLE);
        cancelZoneIn.setVisibility(View.INVISIBLE);
        isCancelSpeaking = true;
    }

    /**
     * Shows the inner zone and arms cancel, so a release now cancels.
     */
    @Override
    public void removeCancelZone() {
        cancelZoneOut.setVisibility(View.INVISIBLE);
        cancelZoneIn.setVisibility(View.VISIBLE);
        isCancelSpeaking = true;
    }

    @Override
    public void setSpeakHint(String content) {
        tvHint.setText(content);
    }

    /**
     * Screen position of the button plus the touch offset, less the status bar height from the
     * visible frame top. For example, a button at (100, 1500), a touch at (20, 30) and a 60 px
     * status bar give (120, 1470).
     */
    private int[] getCorrectLocation(View v, int x, int y) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        int[] correctLocation = new int[2];
        correctLocation[0] = loc[0] + x;
        correctLocation[1] = loc[1] + y - statusBarHeight;
        return correctLocation;
    }

    /**
     * getHitRect gives the view's bounds in its parent's coordinates, and the point is tested
     * against those bounds.
     */
    private boolean isInImageZone(View view, int x, int y) {
        Rect hitbox = new Rect();
        view.getHitRect(hitbox);
        return hitbox.contains(x, y);
    }

    @Override
    public void setAdapter(ChatAdapter chatAdapter) {
        lvChatting.setAdapter(chatAdapter);
    }

    @Override
    public void setSelection(int selection) {
        // Scrolls the chat list to the given item position.
        lvChatting.setSelection(selection);
    }
}
