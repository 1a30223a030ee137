/*
 * Voice chat screen in which the user holds the speak button to dictate to SpeakPresenter's
 * recognizer. Dragging into the cancel zone and releasing aborts; releasing elsewhere stops
 * recording and waits for a result. A plain tap starts recognition and switches to the sine-wave
 * layout. The presenter owns speechRecognizer, speechSynthesizer and myRecognizerListener, whose
 * isSpeaking flag this class both sets and reads. The presenter calls back setSpeakHint,
 * setSpeakEnable, setAdapter and setSelection. The fields isSpeaking, isCancelSpeaking and
 * isCanexit decide how touches, release and the back action behave.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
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
import com.BRIRARO.jishismart.presenter.SpeakPresenter;
import com.BRIRARO.jishismart.widget.SineWave;

//语音识别对话页面
public class SpeakActivity extends BaseActivity implements SpeakContract.View, View.OnClickListener {
    /**
     * True while the normal layout is shown. False while the sine wave is up, and then the back
     * action stops recognition and playback instead of finishing.
     */
    private boolean isCanexit = true;
    private ImageView ivBack;
    private ListView lvChatting;//对话列表控件
    private TextView tvHint;
    private Button btnSpeak;
    private LinearLayout cancelZoneIn, cancelZoneOut;//取消按钮
    /**
     * Set by the cancel-zone methods and read on release to decide between cancelling and
     * stopping.
     */
    private boolean isCancelSpeaking;
    /**
     * True from a long press until the next release; it picks which branch onTouch takes.
     */
    private boolean isSpeaking;

    private SineWave sine_wave;//动画控件
    private LinearLayout speak_ll;//布局

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new SpeakPresenter());
        setContentView(R.layout.layout_speak);

        // Speech is set up before the views, and the chat list after them, since setAdapter writes
        // to lvChatting.
        getPresenter().initSpeech();//初始化语音识别
        initUI();
        getPresenter().initChatList();
        getPresenter().initWelcome();
    }

    private void initUI() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        lvChatting = (ListView) findViewById(R.id.lvChatting);
        tvHint = (TextView) findViewById(R.id.tvHint);
        btnSpeak = (Button) findViewById(R.id.btnSpeak);



        sine_wave = (SineWave) findViewById(R.id.sine_wave);
        speak_ll = (LinearLayout) findViewById(R.id.speak_ll);



        btnSpeak.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            //长按标志：生效
            public boolean onLongClick(View v) {
                // The flags are set before recognition starts, so the touch events that follow
                // take the long-press branch with the cancel state cleared.
                isSpeaking = true;
                isCancelSpeaking = false;
                //语音识别启动
                getPresenter().startSpeaking();
                //提示：请稍后
                tvHint.setText("请稍后...");
                //设置标志：识别监听器处于活动状态
                getPresenter().myRecognizerListener.isSpeaking = true;
                return false;
            }
        });

        btnSpeak.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a long press tracks movement against the cancel zone; a plain tap is
                // handled in the else branch.
                if (isSpeaking) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            // The event coordinates are relative to the button, so they are
                            // converted to window coordinates before being compared with the
                            // cancel zone.
                            int[] location = getCorrectLocation(btnSpeak, (int) event.getX(), (int)
                                    event
                                    .getY());//计算触摸点的位置
                            boolean contains = isInImageZone(cancelZoneIn, location[0], location[1]);
                            // The finger entered the zone while cancelZoneIn was hidden, so
                            // removeCancelZone shows it and marks the release as a cancel.
                            if (contains && cancelZoneIn.getVisibility() == View.INVISIBLE) {
                                //进入取消区域
                                removeCancelZone();

                            }
                            // The test is repeated after any visibility change. Leaving while
                            // cancelZoneIn is shown calls cancelZoneOn, which shows cancelZoneOut
                            // and clears the cancel mark.
                            contains = isInImageZone(cancelZoneIn, location[0], location[1]);
                            if (!contains && cancelZoneIn.getVisibility() == View.VISIBLE) {
                                //离开取消区域
                                cancelZoneOn();
                            }

                            break;
                        case MotionEvent.ACTION_UP:
                            if (isCancelSpeaking) {//在取消区域松开
                                getPresenter().cancelSpeaking();
                                tvHint.setText(getString(R.string.btn_speak_ready));
                                setSpeakEnable(true);
                            } else {
                                // The listener is still active, so recording stops and the button
                                // stays disabled until setSpeakEnable(true) is called again.
                                if (getPresenter().myRecognizerListener.isSpeaking) {//识别监听处于活动状态
                                    getPresenter().stopSpeaking();//停止录音，等待识别结果
                                    tvHint.setText("正在识别...");
                                    setSpeakEnable(false);
                                } else {//松开手指的判断
                                    getPresenter().cancelSpeaking();
                                    tvHint.setText(getString(R.string.btn_speak_ready));
                                    setSpeakEnable(true);
                                }
                            }
                            // cancelZoneOff also sets isCancelSpeaking to true, but the next long
                            // press clears it before it is read again.
                            cancelZoneOff();//隐藏取消区域
                            isSpeaking = false;
                            break;
                    }
                } else {
                    // After a long press, ACTION_UP is taken above because isSpeaking is still
                    // true, so only a tap reaches this branch.
                    switch (event.getAction()) {
                        //单击检测
                        case MotionEvent.ACTION_UP:
                            getPresenter().startSpeaking();
                            isOntouchLong(false);
                            isSpeaking = false;
                            break;
                    }
                }
                // Returning false lets the button's own touch handling run; without it the
                // long-click listener would never fire.
                return false;
            }
        });


        //取消按钮，默认状态
        cancelZoneIn = (LinearLayout) findViewById(R.id.cancelZoneIn);
        cancelZoneOut = (LinearLayout) findViewById(R.id.cancelZoneOut);
    }

    //更改View布局
    public void isOntouchLong(boolean state) {
        //录音布局切换
        if (!state) {
            // false switches to the sine wave, starts its animation, disables the button and
            // blocks exit; true restores the normal layout and re-enables the button.
            isCanexit = false;
            speak_ll.setVisibility(View.GONE);
            sine_wave.setVisibility(View.VISIBLE);
            sine_wave.startAni();//开启动画特效
            btnSpeak.setEnabled(false);
            Log.d("isOntouchLong", "isOntouchLong: sine_wave_VISIBLE");
        } else {
            isCanexit = true;
            speak_ll.setVisibility(View.VISIBLE);
            sine_wave.setVisibility(View.GONE);
            sine_wave.stopAni();//特效停止
            btnSpeak.setEnabled(true);
            Log.d("isOntouchLong", "isOntouchLong: sine_wave_GONE");
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                // While the wave is up, back cancels recognition, stops playback and restores the
                // layout instead of leaving.
                if (isCanexit) {
                    finish();
                } else {
                    //停止识别与播报，恢复布局
                    getPresenter().speechRecognizer.cancel();
                    getPresenter().speechSynthesizer.stopSpeaking();
                    isOntouchLong(true);
                }
                break;
        }
    }

    //处理手机键盘的返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key gets the same handling as the back icon and does not call super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//退出识别操作
            if (isCanexit) {
                finish();
            } else {
                getPresenter().speechRecognizer.cancel();
                getPresenter().speechSynthesizer.stopSpeaking();
                isOntouchLong(true);
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public SpeakPresenter getPresenter() {
        return (SpeakPresenter) super.getPresenter();
    }



    @Override
    public boolean isSpeakEnable() {
        // The presenter reads this enabled state; both setSpeakEnable and isOntouchLong change it.
        return btnSpeak.isEnabled();
    }

    @Override
    public void setSpeakEnable(boolean speakEnable) {
        btnSpeak.setEnabled(speakEnable);
    }

    /**
     * The three zone methods set the states: cancelZoneOn shows the outer zone and means no
     * cancel, removeCancelZone shows the inner zone and means cancel, and cancelZoneOff hides
     * both.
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

    @Override
    public void removeCancelZone() {
        cancelZoneOut.setVisibility(View.INVISIBLE);
        cancelZoneIn.setVisibility(View.VISIBLE);
        isCancelSpeaking = true;
    }

    @Override
    public void setSpeakHint(String speakHint) {
        tvHint.setText(speakHint);
    }

    //计算触摸点在窗口中的位置
    private int[] getCorrectLocation(View view, int rawX, int rawY) {
        // The button's screen position is added to the touch offset and the status bar height is
        // taken away. For example, a button at (100, 1500), a touch at (20, -300) and a 60 px
        // status bar give (120, 1140).
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int screenX = location[0];
        int screenY = location[1];
        Rect outRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        // The top of the visible display frame is used as the status bar height.
        int statusBarHeight = outRect.top;

        int[] correctLocation = {screenX + rawX, screenY + rawY - statusBarHeight};
        return correctLocation;
    }

    //判断是否在图片范围内
    private boolean isInImageZone(View view, int rawX, int rawY) {
        Rect rect = new Rect();
        // getHitRect gives the zone's bounds in its parent's coordinates, and the point from
        // getCorrectLocation is tested against them directly.
        view.getHitRect(rect);
        return rect.contains(rawX, rawY);
    }

    @Override
    public void setAdapter(ChatAdapter chatAdapter) {
        lvChatting.setAdapter(chatAdapter);
    }

    @Override
    public void setSelection(int selection) {
        // Scrolls the chat list so that the given row is shown.
        lvChatting.setSelection(selection);
    }
}
