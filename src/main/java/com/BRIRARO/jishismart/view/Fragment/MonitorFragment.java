/*
 * Runs the live view of one camera in the current room. It reads camera_index from its arguments,
 * asks P2PHandler for that camera's settings and lamp state, binds the on-screen controls and
 * starts the call through the activity's presenter. The video-quality, screenshot, mute,
 * full-screen, refresh, lamp and talk controls call P2PHandler directly or change the layout
 * through setScreen. Replies arrive as EventBus messages on the main thread, and text updates go
 * through a Handler so the timer thread can post them. BroadcastManager.monitorVisible is set in
 * onResume and cleared in onStop, and it gates both the speed display and the clearing of the hint
 * text.
 */
package com.BRIRARO.jishismart.view.Fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.CameraModel;
import com.BRIRARO.jishismart.model.manager.CameraManager;
import com.BRIRARO.jishismart.model.manager.RoomManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.BroadcastManager;
import com.BRIRARO.jishismart.util.NetSpeedUtils;
import com.BRIRARO.jishismart.view.BaseFragment;
import com.BRIRARO.jishismart.view.MainActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.lsemtmf.genersdk.tools.commen.ToastTools;
import com.p2p.core.P2PHandler;
import com.p2p.core.P2PView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registered both as a click listener and as a touch listener. Clicks drive most controls, while
 * touches on the talk button drive push-to-talk.
 */
public class MonitorFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {

    /*监视人数显示*/
    private TextView monitor_counter;
    /*网速显示*/
    private TextView net_speed;
    /*窗口视频格式选项*/
    private LinearLayout control_top;
    /*视频格式HD*/
    private TextView video_hd;
    /*视频格式LD*/
    private TextView video_ld;
    /*视频格式SD*/
    private TextView video_sd;

    /**
     * Found in the activity's layout rather than this fragment's view, so its label follows the
     * last lamp state this fragment applied.
     */
    private Button btnLamp;

    /*语音提示布局*/
    private LinearLayout layout_voice_state;
    /*语音提示图标*/
    private ImageView voice_state;
    /*截屏 静音 全屏 发送语音*/
    private ImageView btnPrtsc, btnMute, btnFullsc, btnVoice;
    /**
     * Hidden when tapped, and shown again only through showBtnRefresh.
     */
    public ImageView btnRefresh;
    private Button btnVedio ;
    /*可展开标题布局*/
    private RelativeLayout layout_content;
    /*播放窗口*/
    private RelativeLayout viewer;
    /*标题布局*/
    private RelativeLayout layout_title;
    /*操作面板*/
    private LinearLayout ctrl_panel;
    private View line;
    /**
     * rg and container come from the activity's layout. In full screen, setScreen hides rg and
     * removes container's bottom margin.
     */
    private RadioGroup rg;
    private FrameLayout container;
    /*声音开启标识*/
    private boolean isSoundOpen = true;
    /*说话标识*/
    private boolean isSpeak = false;

    /**
     * now_vb is the latest rate shown as kb/s, written by mHandler on each MSG_NET_SPEED. pre_vb
     * keeps the value from the previous timer tick, so the hint clears only once the speed is no
     * longer low twice in a row.
     */
    private float now_vb;
    private float pre_vb = 0;

    /**
     * Position in the current room's cameras list, taken from the "camera_index" argument. Every
     * lookup of the shown camera uses it.
     */
    private int camera_index;

    private MainActivity mainActivity;

    private View view;

    /**
     * Keeps the host as MainActivity. If the cast throws, the exception is only printed and
     * mainActivity stays null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mainActivity = (MainActivity) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here. camera_index must be read before the camera lookup and before initUI,
     * since both index the room's camera list with it. view, inflated in onCreateView, must also
     * exist before initUI binds to it. PreCall runs last, and any exception it throws is only
     * printed.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers for the messages handled in onEventMainThread. onDestroy unregisters it.
        EventBus.getDefault().register(this);
        camera_index = getArguments().getInt("camera_index");

        CameraModel currentCM = RoomManager.getRoomManager().getCurrentRoom().cameras.get(camera_index);

        // Both requests pass the camera id as a string and the password run through EntryPassword.
        // The lamp state is applied only when a lamp-complete event for this camera arrives.
        P2PHandler.getInstance().getNpcSettings(String.valueOf(currentCM.cameraId), P2PHandler.getInstance().EntryPassword(currentCM.password));
        P2PHandler.getInstance().vgetLampStatus(String.valueOf(currentCM.cameraId), P2PHandler.getInstance().EntryPassword(currentCM.password));

        initUI();

        // NetSpeedUtils posts MSG_NET_SPEED to mHandler, which refreshes the viewer-count and
        // speed labels.
        netSpeedUtils = new NetSpeedUtils(getActivity(), mHandler);
        netSpeedUtils.startShowNetSpeed();

        try {
            mainActivity.getPresenter().PreCall(camera_index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only inflates and stores the layout. Views are bound later, in initUI, called from
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        /*初始化自己UI*/
        view = inflater.inflate(R.layout.camera_monitor, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * On each MSG_NET_SPEED, and only while monitorVisible is true, shows the shared viewer count
     * and the P2PHandler rate divided by 1024. For example, 20480 bytes per second is shown as
     * 20.0kb/s, because now_vb is a float.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NetSpeedUtils.MSG_NET_SPEED:
                    if(BroadcastManager.monitorVisible==true){
                        monitor_counter.setText(mainActivity.getString(R.string.visit_count)+String.valueOf(BroadcastManager.Monitor_Counter));
                        now_vb = P2PHandler.getInstance().getAvBytesPerSec()/1024;
                        net_speed.setText(String.valueOf(now_vb) + "kb/s");
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };


    private Timer timer;
    /**
     * Set on the first teardown, so onDestroy's cleanup runs once even when the KillMonitor event
     * calls onDestroy before the system does.
     */
    private boolean tornDown = false;
    private NetSpeedUtils netSpeedUtils;

    /**
     * Runs on the Timer's own thread and clears the hint through setContent, which posts to
     * handler. The hint is kept only when both this sample and the previous one are below 2. For
     * example, now_vb 1.5 after pre_vb 0.8 keeps the hint, while now_vb 3 clears it.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (BroadcastManager.monitorVisible==true) {
                /*前后两次网速都过低时保留提示内容*/
                if (!(now_vb < 2 && pre_vb < 2)) {
                    setContent("");
                }
                pre_vb = now_vb;
            }

        }
    };

    /**
     * Handles the storage request made by the screenshot button under code 273. On grant, it takes
     * the screenshot just as the button does. On refusal, it explains the need, and when the
     * system will no longer show the prompt it offers the app's details page in Settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 273:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // The file name is the current local time, with four spaces between date and
                    // time, plus .jpg. hh is a 12-hour field, so 13:00 is written as 01. The
                    // folder is JSHouse/screent under external storage.
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd    hh:mm:ss");
                    String screenPic=sDateFormat.format(new Date())+".jpg";
                    // The toast shows only what setScreenShotpath returned, with 0 taken as
                    // success. captureScreen's own outcome goes to onCaptureScreenResult, which
                    // shows the saved picture.
                    int  d = P2PHandler.getInstance().setScreenShotpath(Environment.getExternalStorageDirectory().getPath()+"/JSHouse/screent", screenPic);
                    captureScreen(-1);
                    if (d == 0) {
                        ToastTools.short_Toast(getActivity(), getActivity().getString(R.string.screen_ok));
                    } else {
                        ToastTools.short_Toast(getActivity(), getActivity().getString(R.string.screen_error));
                    }
                } else {
                    //检查权限拒绝后是否给出提示
                    if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        new MAlertDialog.Builder(getActivity())
                                .setTitle("需要获取权限")
                                .setMessage("存储照片，建议允许获取外部存储权限。")
                                .setPositiveButton("重新存储照片", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        // Runs the same screenshot steps as a granted request.
                                        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd    hh:mm:ss");
                                        String screenPic=sDateFormat.format(new Date())+".jpg";

                                        int  d = P2PHandler.getInstance().setScreenShotpath(Environment.getExternalStorageDirectory().getPath()+"/JSHouse/screent", screenPic);
                                        captureScreen(-1);
                                        if (d == 0) {
                                            ToastTools.short_Toast(getActivity(), getActivity().getString(R.string.screen_ok));
                                        } else {
                                            ToastTools.short_Toast(getActivity(), getActivity().getString(R.string.screen_error));
                                        }
                                    }
                                })
                                .setNegativeButton("知道了",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .create()
                                .show();
                    }else{//拒绝后不在提示
                        new MAlertDialog.Builder(getActivity())
                                .setTitle("需要获取权限")
                                .setMessage("存储照片需要获取本地权限，由于设置了“不再提醒”，请手动允许获取外部存储权限。")
                                .setPositiveButton("进入“应用详情”", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        // Opens this app's page in system Settings, identified by
                                        // a package URI built from the package name.
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton("知道了",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .create()
                                .show();
                    }
                }
                break;
        }
    }

    /**
     * Routes each control by its view id. Only views given this listener in initUI arrive here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each quality option sends its code to P2PHandler (7 for HD, 5 for SD, 6 for LD),
            // recolours the options to match and closes the panel.
            case R.id.video_mode_hd:
                P2PHandler.getInstance().setVideoMode(7);
                updateVideoModeText(7);
                hideVideoFormat();
                break;
            case R.id.video_mode_sd:
                P2PHandler.getInstance().setVideoMode(5);
                updateVideoModeText(5);
                hideVideoFormat();
                break;
            case R.id.video_mode_ld:
                P2PHandler.getInstance().setVideoMode(6);
                updateVideoModeText(6);
                hideVideoFormat();
                break;
            case R.id.btn_video_mode:
                changevediomode();
                break;
            case R.id.btnPrtsc:
                // Without storage permission, the request goes out and the screenshot continues in
                // onRequestPermissionsResult. With permission, the shot is taken at once.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, 273);
                } else {
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd    hh:mm:ss");
                    String screenPic=sDateFormat.format(new Date())+".jpg";
                    int  d = P2PHandler.getInstance().setScreenShotpath(Environment.getExternalStorageDirectory().getPath()+"/JSHouse/screent", screenPic);
                    captureScreen(-1);
                    if (d == 0) {
                        ToastTools.short_Toast(getActivity(), getActivity().getString(R.string.screen_ok));
                    } else {
                        ToastTools.short_Toast(getActivity(), getActivity().getString(R.string.screen_error));
                    }
                }
                break;
            case R.id.send_voice:
                // A press while already talking only resets the icon and hides the voice hint.
                // setMute is not called in that branch.
                if (!isSpeak) {
                    speak();
                } else {
                    btnVoice.setImageResource(R.mipmap.ic_send_audio);
                    layout_voice_state.setVisibility(View.GONE);
                    isSpeak = false;
                }
                break;

            case R.id.btnMute:
                // setMute receives the negation of isSoundOpen before the flag flips. The icon
                // then follows the new flag: voice_p when sound is on, voice_d when it is off.
                setMute(!isSoundOpen);
                isSoundOpen =  isSoundOpen ? false : true;
                btnMute.setImageResource(isSoundOpen ? R.mipmap.voice_p : R.mipmap.voice_d);
                break;
            case R.id.btnFullPtr:
                // The icon is chosen from the old flag before it flips. Entering full screen shows
                // full_screen_d, and leaving shows full_screen_p.
                btnFullsc.setImageResource(isFullScreen ?  R.mipmap.full_screen_p : R.mipmap.full_screen_d);
                isFullScreen = isFullScreen ? false : true;
                setScreen(isFullScreen);
                break;
            case R.id.btnRefresh:
                // Hides the button and runs PreCall again for the same camera. showBtnRefresh can
                // bring the button back.
                btnRefresh.setVisibility(View.GONE);
                mainActivity.getPresenter().PreCall(camera_index);
                break;
            case R.id.btnLamp:
                // Asks for the opposite lamp state: 0 when lampStatus is 1, otherwise 1.
                // lampStatus itself changes only when a lamp-complete event for this camera
                // arrives.
                CameraModel cm = RoomManager.getRoomManager().getCurrentRoom().cameras.get(camera_index);
                if (cm != null) {
                    P2PHandler.getInstance().vsetLampStatus(String.valueOf(cm.cameraId),P2PHandler.getInstance().EntryPassword(cm.password),cm.lampStatus == 1 ? 0 : 1);
                }
            default:
                break;
        }
    }

    /**
     * Passing true switches to landscape and stretches the content and viewer to fill the parent.
     * It also places a half-transparent control panel at the bottom, hides the divider and tab
     * bar, tells the rooms fragment, sets FLAG_FULLSCREEN and enlarges pView. Passing false
     * returns to portrait and shows the panel, divider and tab bar. It also gives the activity's
     * frameLayout a bottom margin of rg_menu_bottom and returns pView to half screen.
     */
    public void setScreen(boolean isFullScreen) {
        if (isFullScreen) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // Removes the content container's bottom margin so the video reaches the screen edge
            // while the tab bar is hidden.
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)container.getLayoutParams();
            rlp.bottomMargin = 0;
            container.setLayoutParams(rlp);

            layout_title.setBackgroundColor(getResources().getColor(R.color.bg_titlebar));

            RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layout_content.setLayoutParams(rlp1);

            RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            viewer.setLayoutParams(rlp2);

            ctrl_panel.setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
            ctrl_panel.setAlpha(0.5f);

            RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, getResources().getDimensionPixelSize(R.dimen.menu_main_height));
            rlp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ctrl_panel.setLayoutParams(rlp3);
            line.setVisibility(View.GONE);
            rg.setVisibility(View.GONE);
            mainActivity.getRoomsFragment().FullScreen(true);

            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            pView.fullScreen();
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            layout_title.setBackgroundColor(getResources().getColor(R.color.bg_titlebar));

            ctrl_panel.setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
            ctrl_panel.setAlpha(0.5f);
            ctrl_panel.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, getResources().getDimensionPixelSize(R.dimen.menu_main_height));
            rlp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ctrl_panel.setLayoutParams(rlp3);
            line.setVisibility( View.VISIBLE);;

            btnFullsc.setImageResource(R.mipmap.full_screen_p);
            mainActivity.getRoomsFragment().FullScreen(false);

            RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            rlp1.setMargins(0,0,0,getResources().getDimensionPixelSize(R.dimen.rg_menu_bottom));
            mainActivity.frameLayout.setLayoutParams(rlp1);

            rg.setVisibility( View.VISIBLE);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (pView!=null) {
                pView.halfScreen();
            }
        }
    }

    /*EventBus*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage eventMessage) {
        String action = eventMessage.getAction();
        if (action.equals(BroadcastManager.CAMEARA_VB)) {
            // timer is created only once, so later CAMEARA_VB events do not schedule task again.
            if (timer == null) {
                timer = new Timer();
                // The first check runs 8 s after the first CAMEARA_VB event, then once every second.
                timer.schedule(task,  8000, 1000);
            }
        } else if (action.equals(BroadcastManager.KillMonitor)) {
            // Because tornDown is set here, the system's later call to onDestroy skips the
            // cleanup.
            onDestroy();
        } else if (action.endsWith("com.BRIRARO.jishismartGET_CAMERA_LAMP_COMPLETE")) {
            // The reply is applied only when CameraManager knows the device and it is the camera
            // this fragment shows. A missing result defaults to -1, which hides the lamp button.
            int deviceId = (int)eventMessage.get("deviceId",0);
            CameraModel cameraModel = CameraManager.getCameraManager().getCamera(deviceId);
            if (cameraModel != null) {
                CameraModel currentCM = RoomManager.getRoomManager().getCurrentRoom().cameras.get(camera_index);
                if (currentCM.cameraId == deviceId) {
                    int result = (int)eventMessage.get("result",-1);
                    currentCM.lampStatus = result;
                    setLampStatus(currentCM.lampStatus);
                }
            }

        }
    }

    /**
     * Closes the quality panel, shows the voice hint and talk icon, and calls setMute(false).
     * These are the press steps from onTouch, without the animation.
     */
    private void speak() {
        hideVideoFormat();
        layout_voice_state.setVisibility(View.VISIBLE);
        btnVoice.setImageResource(R.mipmap.ic_send_audio_p);
        setMute(false);
        isSpeak = true;
    }

    /*更新在线视频视频格式切换并按钮上的文字*/
    private void updateVideoModeText(int mode) {
        if (mode == 7) {
            video_hd.setTextColor(getView().getResources().getColor(R.color.text_color_blue));
            video_sd.setTextColor(getView().getResources().getColor(R.color.text_color_white));
            video_ld.setTextColor(getView().getResources().getColor(R.color.text_color_white));
            btnVedio.setText(R.string.video_mode_hd);
        } else if ( mode == 5 ) {
            video_hd.setTextColor(getView().getResources().getColor(R.color.text_color_white));
            video_sd.setTextColor(getView().getResources().getColor(R.color.text_color_blue));
            video_ld.setTextColor(getView().getResources().getColor(R.color.text_color_white));
            btnVedio.setText(R.string.video_mode_sd);
        } else if ( mode == 6 ) {
            video_hd.setTextColor(getView().getResources().getColor(R.color.text_color_white));
            video_sd.setTextColor(getView().getResources().getColor(R.color.text_color_white));
            video_ld.setTextColor(getView().getResources().getColor(R.color.text_color_blue));
            btnVedio.setText(R.string.video_mode_ld);
        }
    }

    /*隐藏窗口视频格式面板*/
    public void hideVideoFormat() {
        if (control_top.getVisibility() == View.VISIBLE) {
            Animation anim2 = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            anim2.setDuration(100);
            control_top.startAnimation(anim2);
            control_top.setVisibility(View.GONE);
        }
    }

    /*显示隐藏视频格式面板*/
    private void changevediomode() {
        if (control_top.getVisibility() == View.VISIBLE) {
            Animation anim2 = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            anim2.setDuration(100);
            control_top.startAnimation(anim2);
            control_top.setVisibility(View.GONE);
        } else {
            Animation anim2 = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            anim2.setDuration(100);
            control_top.setVisibility(View.VISIBLE);
            control_top.startAnimation(anim2);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                hideVideoFormat();
                layout_voice_state.setVisibility(View.VISIBLE);
                btnVoice.setImageResource(R.mipmap.ic_send_audio_p);
                setMute(false);
                // The frame animation starts from a one-time pre-draw listener that removes
                // itself. It therefore begins when the hint layout, just made visible, is about to
                // be drawn.
                final AnimationDrawable anim = (AnimationDrawable) voice_state.getDrawable();
                ViewTreeObserver.OnPreDrawListener opdl = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        voice_state.getViewTreeObserver().removeOnPreDrawListener(this);
                        anim.start();
                        return true;
                    }
                };
                voice_state.getViewTreeObserver().addOnPreDrawListener(opdl);
                return true;
            case MotionEvent.ACTION_UP:
                layout_voice_state.setVisibility(View.GONE);
                btnVoice.setImageResource( R.mipmap.ic_send_audio);
                setMute(true);
                return true;
            default:
                return false;
        }
    }

    @Override
    public int getActivityInfo() {
        return 0;
    }

    @Override
    protected void onGoBack() {

    }

    @Override
    protected void onGoFront() {

    }

    @Override
    protected void onExit() {

    }

    @Override
    protected void onP2PViewSingleTap() {

    }

    /**
     * On success, sends an ordered broadcast with the screenshot file name and this camera's id.
     * On failure, nothing is sent.
     */
    @Override
    protected void onCaptureScreenResult(boolean isSuccess, int prePoint) {
        if (isSuccess) {
            Intent intent = new Intent(BroadcastManager.GET_CAMERA_IMAGE_COMPLETE);
            intent.putExtra("fileName", screenShot);
            intent.putExtra("id", RoomManager.getRoomManager().getCurrentRoom().cameras.get(camera_index).cameraId);
            getActivity().sendOrderedBroadcast(intent, null);
        }
    }

    @Override
    protected void onVideoPTS(long videoPTS) {

    }

    @Override
    public View getView() {
        return super.getView();
    }

    @Override
    public void onResume(){
        super.onResume();
        // monitorVisible is a static field in BroadcastManager. The speed labels and the hint
        // timer act only while it is true.
        BroadcastManager.monitorVisible=true;
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen forces portrait, so a full-screen session does not leave the activity
        // in landscape.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        BroadcastManager.monitorVisible=false;
    }

    /**
     * Ends the call with reject, posts FinishMonitor, re-enables speaking in the activity, and
     * stops the timer and the speed sampling. Unregistering before the post keeps this fragment
     * from receiving its own FinishMonitor message.
     */
    @Override
    public void onDestroy() {
        if (!tornDown) {
            tornDown = true;
            EventBus.getDefault().unregister(this);
            P2PHandler.getInstance().reject();
            EventBus.getDefault().post(new EventMessage(BroadcastManager.FinishMonitor));
            mainActivity.setSpeakEnable(true);
            if (timer != null) {
                timer.cancel();
            }
            if (netSpeedUtils != null) {
                netSpeedUtils.stopShowNetSpeed();
            }
        }
        super.onDestroy();
    }

    /*就是一些初始化*/
    private void initUI() {

            pView = (P2PView) view.findViewById(R.id.pview);
            initP2PView(7, 1);

            monitor_counter = (TextView) view.findViewById(R.id.monitor_counter);
            net_speed = (TextView) view.findViewById(R.id.net_speed);
        /*窗口视频格式选项*/
            control_top = (LinearLayout) view.findViewById(R.id.control_top);
        /*视频格式HD*/
            video_hd = (TextView) view.findViewById(R.id.video_mode_hd);
        /*视频格式LD*/
            video_ld = (TextView) view.findViewById(R.id.video_mode_ld);
        /*视频格式SD*/
            video_sd = (TextView) view.findViewById(R.id.video_mode_sd);
        /*语音提示布局*/
            layout_voice_state = (LinearLayout) view.findViewById(R.id.layout_voice_state);
        /*语音提示图标*/
            voice_state = (ImageView) view.findViewById(R.id.voice_state);
        /*截屏*/
            btnPrtsc = (ImageView) view.findViewById(R.id.btnPrtsc);
        /*静音*/
            btnMute = (ImageView) view.findViewById(R.id.btnMute);
        /*全屏*/
            btnFullsc = (ImageView) view.findViewById(R.id.btnFullPtr);
        /*刷新*/
            btnRefresh = (ImageView) view.findViewById(R.id.btnRefresh);
        /*视频格式调整*/
            btnVedio =(Button)view.findViewById(R.id.btn_video_mode);
        /*发送语音*/
            btnVoice = (ImageView) view.findViewById(R.id.send_voice);
            tvContent = (TextView) view.findViewById(R.id.tvContent);
            tvCurrentCamera = (TextView)view.findViewById(R.id.tvCurrentCamera);

            viewWrapper = (ImageView)view.findViewById(R.id.viewWrapper);

            // setContent posts through handler, so the initial hint appears after this method
            // returns, by which time tvContent is bound.
            setContent(getString(R.string.initing));
            monitor_counter.setText(getString(R.string.visit_count)+String.valueOf(0));
        /*可展开标题布局*/
            layout_title = (RelativeLayout) view.findViewById(R.id.layout_title);

            layout_content = (RelativeLayout) view.findViewById(R.id.layout_content);
        /*播放窗口*/
            viewer = (RelativeLayout) view.findViewById(R.id.viewer);
        /*控制条*/
            ctrl_panel = (LinearLayout) view.findViewById(R.id.ctrl_panel);
            line = view.findViewById(R.id.line);

            rg = (RadioGroup) getActivity().findViewById(R.id.rgTab);
            container = (FrameLayout) getActivity().findViewById(R.id.layoutContent);

            btnLamp = (Button) getActivity().findViewById(R.id.btnLamp);
            btnLamp.setOnClickListener(this);
            // Shows the stored lamp state at once. A value of -1 hides the button until a
            // lamp-complete event brings a new state.
            CameraModel cm = RoomManager.getRoomManager().getCurrentRoom().cameras.get(camera_index);
            if (cm != null) {
                setLampStatus(cm.lampStatus);
            }


            btnPrtsc.setOnClickListener(this);
            btnMute.setOnClickListener(this);
            btnFullsc.setOnClickListener(this);
            btnRefresh.setOnClickListener(this);
            btnVedio.setOnClickListener(this);

            video_hd.setOnClickListener(this);
            video_ld.setOnClickListener(this);
            video_sd.setOnClickListener(this);
            // The talk button gets a touch listener rather than a click listener, so talking lasts
            // for as long as it is held.
            btnVoice.setOnTouchListener(this);

        // The root view must be focusable and hold focus, or backlistener never receives the back
        // key.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(backlistener);
    }

    /**
     * A status of 1 labels the button to turn the lamp off, and -1 hides it. Any other value, such
     * as 0, labels it to turn the lamp on.
     */
    private void setLampStatus(int status) {
        if (status == 1) {
            btnLamp.setVisibility(View.VISIBLE);
            btnLamp.setText("关灯");
        } else if (status == -1) {
            btnLamp.setVisibility(View.GONE);
        } else {
            btnLamp.setVisibility(View.VISIBLE);
            btnLamp.setText("开灯");
        }
    }

    private boolean isScreenOrientationPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * In full screen, back returns to the portrait layout instead of leaving. Otherwise it asks
     * the presenter to release the monitor. Only key-down is handled and consumed, so key-up
     * passes on.
     */
    private View.OnKeyListener backlistener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    &&keyCode==KeyEvent.KEYCODE_BACK) {
                if (isFullScreen) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    isFullScreen = false;
                    setScreen(isFullScreen);
                } else {
                    mainActivity.getPresenter().releaseMonitor();
                }
                return true;
            }
            return false;
        }
    };


    /**
     * Message codes for handler, each mapped to one view update in its switch.
     */
    private final int SHOW_BTN_REFRESH = 1;
    private final int SET_CONTENT = 2;
    private final int SET_CAMERA_NAME = 3;
    private final int SHOW_VIEW_WRAPPER = 4;
    private final int HIDE_VIEW_WRAPPER = 5;
    /**
     * Created when the fragment is constructed, so it runs on that thread's looper. Every public
     * setter below routes its update through it, and each case skips a view that is still null,
     * which covers calls made before initUI binds them.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_BTN_REFRESH:
                    if (btnRefresh != null) {
                        btnRefresh.setVisibility(View.VISIBLE);
                    }

                    break;

                case SET_CONTENT:
                    if (tvContent != null) {
                        String content = msg.getData().getString("content");
                        tvContent.setText(content);
                    }
                    break;

                case SET_CAMERA_NAME:
                    if( tvCurrentCamera != null) {
                        String cameraName = msg.getData().getString("content");
                        tvCurrentCamera.setText(cameraName);
                    }
                    break;

                case SHOW_VIEW_WRAPPER:
                    if (viewWrapper != null) {
                        viewWrapper.setVisibility(View.VISIBLE);
                    }
                    break;

                case HIDE_VIEW_WRAPPER:
                    if (viewWrapper != null) {
                        viewWrapper.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * Bound in initUI. The setters below post their changes to handler rather than touching these
     * views directly.
     */
    public TextView tvContent;
    public ImageView viewWrapper;
    public TextView tvCurrentCamera;

    public void showBtnRefresh() {
        sendMessage(SHOW_BTN_REFRESH);
    }

    public void setContent(String content)  {
        sendMessage(SET_CONTENT,content);
    }

    public void setCurrentCamera(String cameraName) {
        sendMessage(SET_CAMERA_NAME,cameraName);
    }

    public void showViewWrapper() {
        sendMessage(SHOW_VIEW_WRAPPER);
    }

    public void hideViewWrapper() {
        sendMessage(HIDE_VIEW_WRAPPER);
    }

    private void sendMessage(int what) {
        handler.sendEmptyMessage(what);
    }

    /**
     * The text travels in the message's data bundle under "content", the key that both SET_CONTENT
     * and SET_CAMERA_NAME read.
     */
    private void sendMessage(int what,String content) {
        Message message = Message.obtain();
        message.what = what;
        message.getData().putString("content",content);
        handler.sendMessage(message);
    }

    /**
     * onClick flips this flag before calling setScreen, and backlistener clears it when leaving
     * full screen with the back key.
     */
    public boolean isFullScreen = false;

}
