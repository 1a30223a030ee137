/*
 * The home screen for a signed-in user: a left drawer menu, a four-tab bar that swaps fragments in
 * one content area, a press-and-hold speech button, app-update download progress, unread alert and
 * message badges, and handling of results that other screens send back. Nearly all logic lives in
 * MainPresenter, which the activity sets first and then calls; the presenter calls back through
 * the MainContract.View methods implemented here to change the UI. Tabs are switched by hiding the
 * fragment found through currentPage and then showing or adding the target, so each fragment keeps
 * its state once created. onCreate registers the event bus and a broadcast receiver, and onDestroy
 * unregisters both.
 */
package com.BRIRARO.jishismart.view;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.MainContract;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.RoomModel;
import com.BRIRARO.jishismart.model.YKCenterModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.model.manager.YKManager;
import com.BRIRARO.jishismart.presenter.MainPresenter;
import com.BRIRARO.jishismart.service.DoorRegistService;
import com.BRIRARO.jishismart.service.MyJobService;
import com.BRIRARO.jishismart.service.widgetservice;
import com.BRIRARO.jishismart.util.GlideCircleTransform;
import com.BRIRARO.jishismart.util.Manager.ActivityManager;
import com.BRIRARO.jishismart.util.Manager.AnimManager;
import com.BRIRARO.jishismart.util.Manager.BroadcastManager;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.util.guide.HighLight;
import com.BRIRARO.jishismart.view.Activity.AlertActivity;
import com.BRIRARO.jishismart.view.Activity.HelpActivity;
import com.BRIRARO.jishismart.view.Activity.ImageActivity;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;
import com.BRIRARO.jishismart.view.Activity.ManageActivity;
import com.BRIRARO.jishismart.view.Activity.MessageActivity;
import com.BRIRARO.jishismart.view.Activity.SecurityActivity;
import com.BRIRARO.jishismart.view.Activity.SettingActivity;
import com.BRIRARO.jishismart.view.Activity.UserActivity;
import com.BRIRARO.jishismart.view.Activity.YKWifiConfigActivity;
import com.BRIRARO.jishismart.view.Activity.ZxingActivity;
import com.BRIRARO.jishismart.view.Fragment.DailyFragment;
import com.BRIRARO.jishismart.view.Fragment.MonitorFragment;
import com.BRIRARO.jishismart.view.Fragment.RoomsFragment;
import com.BRIRARO.jishismart.view.Fragment.SceneFragment;
import com.BRIRARO.jishismart.view.Fragment.StoreFragment;
import com.BRIRARO.jishismart.widget.ImputDialog;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.p2p.core.P2PHandler;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements MainContract.View, View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Drawer child view, passed to isDrawerOpen and closeDrawer to test and close the drawer.
     */
    private LinearLayout menuView;
    private DrawerLayout layoutDrawer;//抽屉
    private RadioGroup rgTab;
    private Button btnDesc, btnUpdate;//帮助、升级
    private TextView tvDown, tvAccount, tvName, tvAlertCount,btnAlertInfo;//下载、账号、名称、警告数量、警告信息
    public CircleImageView ivHead;
    private ProgressBar pbDown;
    private TextView btnMessage;
    private TextView tvMessageCount;
    private LinearLayout cancelZoneOut;

    private LinearLayout cancelZoneIn;
    public FrameLayout frameLayout;

    public ListView lvFamily;
    //语音输入
    private ImageView ivSpeak;
    private ImageView ivPlus;
    /**
     * Set by the speech button's long press and cleared on release. While it is true, the touch
     * listener follows the drag and decides on release whether to submit or cancel.
     */
    private boolean isSpeaking;
    /**
     * True means releasing the finger will cancel recognition. The three cancel-zone methods set
     * it, and isSpeakEnable returns its negation.
     */
    private boolean isCancelSpeaking;

    private MonitorFragment monitorFragment;
    private RoomsFragment roomsFragment;
    private SceneFragment sceneFragment;
    private DailyFragment dailyFragment;
    private StoreFragment storeFragment;
    /**
     * Index of the tab fragment now shown. getCurrentFragment reads it to find the fragment to
     * hide, so each switch must update it only after switchFragment has run.
     */
    public int currentPage;
    /**
     * pageRoom to pageStore are the four values currentPage can take, one per tab, and also the
     * case labels in getCurrentFragment.
     */
    public final int pageRoom = 0;
    public final int pageScene = 1;
    public final int pageDaily = 2;
    public final int pageStore = 3;
    /**
     * Kept so that a second offline notice can dismiss the first before it opens.
     */
    private MAlertDialog offlineDialog;
    /**
     * Kept so that a new update prompt replaces one that is still on screen instead of stacking on
     * it.
     */
    private MAlertDialog updateDialog;
    /**
     * While false, a scan of type "ir_controller" skips its own branch in onActivityResult and
     * goes to the generic device branch.
     */
    private boolean open_ir = false;
    /**
     * Created together with the activity, so posted runnables run on the main thread.
     * onActivityResult uses it to delay room page changes.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The presenter is set before anything else because every later step goes through
        // getPresenter().
        super.onCreate(savedInstanceState);
        setPresenter(new MainPresenter());
        // The layout must be inflated before initUI looks up views by id.
        setContentView(R.layout.activity_main);
        getPresenter().registerEventBus();
        registerBroadcast();
        initUI();//监听器
        // Creates roomsFragment here, so getRoomsFragment() is non-null for the rest of the
        // activity's life. The badge setters and the back key depend on that.
        initRoomPage();
        getPresenter().initVibrator();
        getPresenter().initFamily();//抽屉内设置菜单内显示家庭信息

        //初始化语音
        getPresenter().initSpeech();
        getPresenter().checkLogin();
    }

    @Override
    public MainPresenter getPresenter() {
        // The cast holds because onCreate always stores a MainPresenter.
        return (MainPresenter) super.getPresenter();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The activity is forced back to portrait whenever it leaves the foreground, whatever
        // orientation full-screen monitoring used.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // If the monitor was full screen, the normal layout is restored: the monitor gets its
        // saved height back, and the tab bar, title and device area are shown again.
        if (roomsFragment != null && monitorFragment.isFullScreen) {
            roomsFragment.monitor.setVisibility(View.VISIBLE);
            // A saved height of 0 means none was recorded, so only the monitor's visibility is
            // restored and its layout is left alone.
            if (roomsFragment.monitorHeight != 0) {
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, roomsFragment.monitorHeight);
                roomsFragment.monitor.setLayoutParams(rlp);
                rgTab.setVisibility(View.VISIBLE);
                roomsFragment.title.setVisibility(View.VISIBLE);
                roomsFragment.DeviceInfo.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams rlp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The device area fills the parent but keeps a bottom margin of rg_menu_bottom
                // pixels.
                rlp1.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.rg_menu_bottom));
                roomsFragment.DeviceInfo.setLayoutParams(rlp1);
            }
        }
        // Released after the layout is restored, so the next resume starts with no monitor session
        // held.
        getPresenter().releaseMonitor();
    }

    /**
     * 初始化组件及设置监听
     */
    private void initUI() {
        // Each view here is looked up once and stored in a field, which the other methods then use
        // without further lookups.
        frameLayout = (FrameLayout) findViewById(R.id.layoutContent);
        btnDesc = (Button) findViewById(R.id.btnDesc);
        lvFamily = (ListView) findViewById(R.id.lvFamily);
        menuView = (LinearLayout) findViewById(R.id.menuView);
        layoutDrawer = (DrawerLayout) findViewById(R.id.layoutDrawer);
        rgTab = (RadioGroup) findViewById(R.id.rgTab);
        rgTab.setOnCheckedChangeListener(this);
        btnUpdate = (Button) findViewById(R.id.btnUpdate);
        tvDown = (TextView) findViewById(R.id.tvDown);
        pbDown = (ProgressBar) findViewById(R.id.pbDown);
        tvAccount = (TextView) findViewById(R.id.tvAccount);
        tvName = (TextView) findViewById(R.id.tvName);
        tvAlertCount = (TextView) findViewById(R.id.tvAlertCount);
        ivHead = (CircleImageView) findViewById(R.id.ivHead);
        ivSpeak = (ImageView) findViewById(R.id.ivSpeak);

        cancelZoneIn = (LinearLayout) findViewById(R.id.cancelZoneIn);
        cancelZoneOut = (LinearLayout) findViewById(R.id.cancelZoneOut);
        btnAlertInfo = (TextView)findViewById(R.id.btnAlertInfo);
        btnMessage = (TextView) findViewById(R.id.btnMessage);
        tvMessageCount = (TextView) findViewById(R.id.tvMessageCount);


        // Only these three views get the activity as their click listener here; onClick also
        // handles other ids.
        btnDesc.setOnClickListener(this);
        btnAlertInfo.setOnClickListener(this);
        btnMessage.setOnClickListener(this);

        // A long press starts recognition. It clears isCancelSpeaking, so a release without
        // dragging into the cancel zone submits rather than cancels. Returning false leaves the
        // long click unconsumed.
        ivSpeak.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                isSpeaking = true;
                isCancelSpeaking = false;
                getPresenter().startSpeaking();
                return false;
            }
        });

        // This listener runs two modes. After a long press (isSpeaking true) it follows the drag
        // and ends recognition on release. Without one, a plain tap's ACTION_UP cancels any
        // recognition and opens the speech screen instead.
        ivSpeak.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isSpeaking) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Any drag marks the recognizer listener as speaking, so a release
                            // after moving takes the stopSpeaking branch unless the finger ends in
                            // the cancel zone.
                            getPresenter().myRecognizerListener.isSpeaking = true;
                            // Touch coordinates are relative to ivSpeak. They are turned into
                            // screen coordinates minus the status bar so they can be compared with
                            // the cancel zone's rectangle.
                            int location[] = getCorrectLocation(ivSpeak, (int) event.getX(), (int) event.getY());
                            // Zone state changes only when the finger crosses the boundary.
                            // Entering while the inner zone is hidden calls removeCancelZone,
                            // which arms cancel; leaving while it is shown calls cancelZoneOn,
                            // which disarms it. Repeated moves on the same side change nothing.
                            if (isInImageZone(cancelZoneIn, location[0], location[1])) {
                                if (cancelZoneIn.getVisibility() == View.INVISIBLE) {
                                    removeCancelZone();
                                }
                            }
                            if (!isInImageZone(cancelZoneIn, location[0], location[1])) {
                                if (cancelZoneIn.getVisibility() == View.VISIBLE) {
                                    cancelZoneOn();
                                }
                            }
                            break;
                        // Release picks one of three outcomes. Example: long press, drag into the
                        // zone, release → isCancelSpeaking is true → cancel, and the button stays
                        // enabled. Long press, drag, release outside → the listener flag is true →
                        // stopSpeaking, and the button is disabled. Otherwise recognition is
                        // cancelled.
                        case MotionEvent.ACTION_UP:
                            if (isCancelSpeaking) {
                                getPresenter().cancelSpeaking();
                                setSpeakEnable(true);
                            } else if (getPresenter().myRecognizerListener.isSpeaking) {
                                getPresenter().stopSpeaking();
                                setSpeakEnable(false);
                            } else {
                                getPresenter().cancelSpeaking();
                                setSpeakEnable(true);
                            }
                            // cancelZoneOff hides both zones but leaves isCancelSpeaking true. So
                            // isSpeakEnable() returns false after every release until the next
                            // long press or cancelZoneOn clears it.
                            cancelZoneOff();
                            isSpeaking = false;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            break;
                    }
                } else {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            getPresenter().cancelSpeaking();
                            isSpeaking = false;
                            getPresenter().toSpeakActivity();
                            break;
                    }
                }
                // Returning false lets the view's own touch handling run, and that handling is
                // what detects the long press. Consuming events here would stop the long-click
                // listener from ever firing.
                return false;
            }
        });
    }

    @Override
    public void registerBroadcast() {
        // Listens only for the camera-image-complete action that broadcastReceiver handles. The
        // priority has an effect only on ordered broadcasts.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.BRIRARO.jishismartGET_CAMERA_IMAGE_COMPLETE");
        intentFilter.setPriority(1);
        // Registered once from onCreate and unregistered in onDestroy. Unregistering a receiver
        // that was never registered throws IllegalArgumentException, so the two calls must stay
        // paired.
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void unregisterBroadcast() {
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onClick(View v) {
        // Request code 1 for UserActivity is matched in onActivityResult, where result code 1
        // sends the user to the login screen and finishes this activity.
        switch (v.getId()) {
            case R.id.ivHead://编辑用户名称、头像
                getPresenter().toActivity(UserActivity.class, 1);
                break;
            case R.id.btnSecurity://安全中心
                getPresenter().toActivity(SecurityActivity.class);
                break;
            case R.id.btnAlertInfo://警告
                getPresenter().toActivity(AlertActivity.class, 3);
                break;
            case R.id.btnManage://管理
                getPresenter().toActivity(ManageActivity.class);
                break;
            case R.id.btnMessage://消息中心
                getPresenter().toActivity(MessageActivity.class);
                break;
            case R.id.btnDesc://指南
                getPresenter().toActivity(HelpActivity.class);
                break;
            case R.id.btnUpdate:
                // Passes true, unlike the check that runs after the guide, which uses the
                // no-argument form.
                getPresenter().checkUpdate(true);
                break;
            case R.id.btnSettings://设置
                getPresenter().toActivity(SettingActivity.class);
                break;
            case R.id.ivMenu:
                openDrawerlayout();
                break;
            case R.id.ivPlus:
                roomsFragment.showMenuPlus();
                break;
            default:
                break;
        }
    }


    /**
     * 引导页
     */
    public void isGuide() {
        // On the first launch the stored flag is cleared and the three-step guide runs, with the
        // update checks deferred to its last click. On every later launch both update checks run
        // at once.
        boolean isfirst = SPManager.getSPManager().getIsFirst(this);
        if (isfirst) {
            SPManager.getSPManager().setIsFirst(this, false);
            addGuideView1();
        } else {
            getPresenter().checkUpdate();
            getPresenter().checkGatewayUpdate();
        }

    }

    private void addGuideView1() {
        // Step one of a chain in which each step's click callback shows the next, so the three
        // steps appear in order and one at a time. The callback must be set before show().
        HighLight highLight = new HighLight(this)
                .setIntercept(true)
                .setShadow(false)
                .setIsNeedBorder(true)//四周添加虚线边框
                .setIsClickAll(true)//设置点击全屏取消
                .setMyBroderType(HighLight.MyType.DASH_LINE)//边框类型
                .setOnClickCallback(new HighLight.OnClickCallback() {//需要在显示之前设置
                    @Override
                    public void onClick() {
                        addGuideView2();
                    }
                })
                .addHighLight(R.id.ivPlus, R.layout.info_up, new HighLight.OnPosCallback() {
                    @Override
                    public void getPos(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo) {
                        // The tip sits right below the ivPlus highlight (top margin = rect bottom)
                        // and keeps the supplied right margin.
                        marginInfo.rightMargin = rightMargin;
                        marginInfo.topMargin = rectF.bottom;
                    }
                }, HighLight.MyShape.CIRCULAR);
        highLight.show();
    }

    private void addGuideView2() {
        HighLight highLight = new HighLight(this)
                .setIntercept(true)
                .setShadow(false)
                .setIsNeedBorder(true)//四周添加虚线边框
                .setIsClickAll(true)//设置点击全屏取消
                .setMyBroderType(HighLight.MyType.DASH_LINE)//边框类型
                .setOnClickCallback(new HighLight.OnClickCallback() {//需要在显示之前设置
                    @Override
                    public void onClick() {
                        addGuideView3();
                    }
                })
                .addHighLight(R.id.vpRooms, R.layout.info_up2, new HighLight.OnPosCallback() {
                    @Override
                    public void getPos(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo) {
                            // The tip starts halfway to the rectangle's right edge. Example: a
                            // highlight whose right edge is at 1080 px gives a left margin of 540
                            // px, directly under it.
                            marginInfo.leftMargin = rectF.right/2;
                            marginInfo.topMargin = rectF.bottom;
                     }
                });
        highLight.show();
    }

    private void addGuideView3() {
        HighLight highLight = new HighLight(this)
                .setIntercept(true)
                .setShadow(false)
                .setIsNeedBorder(true)//四周添加虚线边框
                .setIsClickAll(true)//设置点击全屏取消
                .setMyBroderType(HighLight.MyType.DASH_LINE)//边框类型
                .setOnClickCallback(new HighLight.OnClickCallback() {//需要在显示之前设置
                    @Override
                    public void onClick() {
                        // The last step's click runs the update checks that isGuide skipped on the
                        // first launch.
                        getPresenter().checkUpdate();
                        getPresenter().checkGatewayUpdate();
                    }
                })
                .addHighLight(R.id.gvDevices, R.layout.info_down, new HighLight.OnPosCallback() {
                    @Override
                    public void getPos(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo) {
                            // Places the tip above the grid, near its horizontal middle. Example:
                            // width 1000, height 600, rightMargin 40, bottomMargin 100 → right
                            // margin 540, bottom margin 700.
                            marginInfo.rightMargin = rectF.width()/2 + rightMargin;
                            marginInfo.bottomMargin = rectF.height() + bottomMargin;
                    }
                });
        highLight.show();
    }

    public void DoorRegiest()
    {
        // Starts DoorRegistService and does nothing else.
        Intent intent = new Intent(this, DoorRegistService.class);
        startService(intent);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Maps each tab's radio id to its switch method. Each switch method does nothing if that
        // tab is already current.
        switch (checkedId) {
            case R.id.rbTabRoom:
                toRoomsFragment();
                break;
            case R.id.rbTabScene:
                toSceneFragment();
                break;
            case R.id.rbTabDaily:
                toDailyFragment();
                break;
            case R.id.rbTabStore:
                toStoreFragment();
                break;
            default:
                break;
        }
    }

    @Override
    public void openDrawerlayout() {
        layoutDrawer.openDrawer(Gravity.LEFT);
    }

    @Override
    public void closeDrawerlayout() {
        // Checks that the drawer is open first, so calling this with it closed does nothing.
        if (layoutDrawer.isDrawerOpen(menuView)) {
            layoutDrawer.closeDrawer(menuView);
        }
    }

    @Override
    public void startDownloading() {
        // The update button is hidden while the download text and progress bar are shown;
        // endDownloading reverses this.
        btnUpdate.setVisibility(View.INVISIBLE);
        tvDown.setVisibility(View.VISIBLE);
        pbDown.setVisibility(View.VISIBLE);
    }

    @Override
    public void showDownload(int downSize, int fileSize) {
        // The max is set before the progress because ProgressBar clamps progress to the current
        // max. Tools.getPercent takes the total size first and the downloaded size second.
        pbDown.setMax(fileSize);
        pbDown.setProgress(downSize);
        tvDown.setText(new Tools().getPercent(fileSize, downSize));
    }

    @Override
    public void endDownloading() {
        btnUpdate.setVisibility(View.VISIBLE);
        tvDown.setVisibility(View.INVISIBLE);
        pbDown.setVisibility(View.INVISIBLE);
    }

    @Override
    public void ensureInstall(final String path) {
        MAlertDialog.Builder builder = new MAlertDialog.Builder(this);
        builder.setTitle(getString(R.string.download_success));
        builder.setMessage(getString(R.string.ensure_install));
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getPresenter().installApk(path);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.create().show();
    }

    @Override
    public void setUnreadAlertCount(int count) {
        // Alerts use dot index 2 on the rooms fragment and messages use index 1. The count text is
        // written even when the badge is hidden, so a 0 is stored but not shown.
        if (count > 0) {
            tvAlertCount.setVisibility(View.VISIBLE);
            getRoomsFragment().showDot(2);

        } else {
            tvAlertCount.setVisibility(View.GONE);
            getRoomsFragment().hideDot(2);
        }
        tvAlertCount.setText(Integer.toString(count));
    }

    @Override
    public void setUnreadMessageCount(int count) {
        if (count > 0) {
            tvMessageCount.setVisibility(View.VISIBLE);
            getRoomsFragment().showDot(1);
        } else {
            tvMessageCount.setVisibility(View.GONE);
            getRoomsFragment().hideDot(1);
        }
        tvMessageCount.setText(Integer.toString(count));
    }

    @Override
    public void setUserHead(byte[] bytes) {
        // Uses the application context, so the load is tied to the application's lifecycle and not
        // this activity's. Memory and disk caching are both skipped, so every call decodes the
        // given bytes again instead of reusing a cached image.
        Glide.with(getApplicationContext())
                .load(bytes)
                .dontAnimate()
                .transform(new GlideCircleTransform(this))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(ivHead);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both presenter calls run on every resume, including the first one after onCreate.
        getPresenter().setLisntern();
        getPresenter().checkAddRomete();
    }

    @Override
    public void setUserAccount(String account) {
        tvAccount.setText(account);
    }

    @Override
    public void setUserName(String name) {
        tvName.setText(name);
    }

    @Override
    public void initRoomPage() {
        // replace clears whatever is in layoutContent, and currentPage is reset to the rooms tab
        // to match. monitorFragment is created here but not added to any container.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        roomsFragment = new RoomsFragment();
        monitorFragment = new MonitorFragment();
        transaction.replace(R.id.layoutContent, roomsFragment);
        transaction.commit();
        currentPage = pageRoom;
    }

    @Override
    public void toRoomsFragment() {
        // switchFragment must run before currentPage changes, because it hides the fragment that
        // getCurrentFragment finds through the old page. Reversing the two lines would hide the
        // target itself.
        if (currentPage != pageRoom) {
            if (roomsFragment == null) {
                roomsFragment = new RoomsFragment();
            }
            switchFragment(roomsFragment);
            currentPage = pageRoom;
        }
    }

    @Override
    public void toSceneFragment() {
        if (currentPage != pageScene) {
            if (sceneFragment == null) {
                sceneFragment = new SceneFragment();
            }
            switchFragment(sceneFragment);
            currentPage = pageScene;
        }
    }

    @Override
    public void toDailyFragment() {
        if (currentPage != pageDaily) {
            if (dailyFragment == null) {
                dailyFragment = new DailyFragment();
            }
            switchFragment(dailyFragment);
            currentPage = pageDaily;
        }
    }

    @Override
    public void toStoreFragment() {
        if (currentPage != pageStore) {
            if (storeFragment == null) {
                storeFragment = new StoreFragment();
            }
            switchFragment(storeFragment);
            currentPage = pageStore;
        }
    }

    /**
     * Fragments are hidden, not removed, so each keeps its views and state. Example: Rooms → Scene
     * the first time hides rooms and adds scene; Scene → Rooms then hides scene and shows rooms
     * again.
     */
    private void switchFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (fragment.isAdded()) {
            transaction.hide(getCurrentFragment()).show(fragment).commit();
        } else {
            transaction.hide(getCurrentFragment()).add(R.id.layoutContent, fragment).commit();
        }
    }

    private Fragment getCurrentFragment() {
        Fragment currentFragment;
        switch (currentPage) {
            // default sits with pageRoom, so any unexpected currentPage value resolves to
            // roomsFragment.
            default:
            case pageRoom:
                currentFragment = roomsFragment;
                break;
            case pageScene:
                currentFragment = sceneFragment;
                break;
            case pageDaily:
                currentFragment = dailyFragment;
                break;
            case pageStore:
                currentFragment = storeFragment;
                break;
        }

        return currentFragment;
    }

    @Override
    public void ensureUpdate(final float version, final String url, String log) {
        // An update prompt still on screen is dismissed first, so only the newest one is shown.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }

        MAlertDialog.Builder builder = new MAlertDialog.Builder(this);
        builder.setTitle(getString(R.string.ensure_update));
        // The log is split at each "。" and every sentence is put on its own line. Example: version
        // 1.2 with log "A。B。" gives the header line, then "A。" and "B。", each ending in \r\n;
        // trailing empty pieces are dropped by split.
        String content[] = log.split("。");
        String msg = "　" + version + "版本新特性：\r\n";
        for (String s : content) {
            msg += s + "。\r\n";
        }
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The download starts only if the network is up at the moment of confirming.
                // Otherwise the dialog just closes.
                if (NetManager.getNetManager().isNetworkAvailable(MainActivity.this)) {
                    getPresenter().startDownloading(version, url);
                }
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, null);
        updateDialog = builder.create();
        updateDialog.show();
    }

    @Override
    public void showDeleteAnim(View v) {
        // Each call builds a new AnimManager and plays its delete animation set on the given view.
        AnimManager animManager = new AnimManager(this);
        v.startAnimation(animManager.getDeleteAnimSet());
    }

    @Override
    public RoomsFragment getRoomsFragment() {
        return roomsFragment;
    }

    @Override
    public SceneFragment getSceneFragment() {
        if (sceneFragment == null) {
            sceneFragment = new SceneFragment();
        }
        return sceneFragment;
    }

    @Override
    public MonitorFragment getMonitorFragment() {
        if(monitorFragment == null){
            monitorFragment = new MonitorFragment();
        }
        return monitorFragment;
    }

    /**
     * Replaces the stored monitor fragment, which getMonitorFragment then returns instead of
     * creating one.
     */
    public void setMonitorFragment(MonitorFragment monitorFragment) {
        this.monitorFragment = monitorFragment;
    }

    @Override
    public DailyFragment getDailyFragment() {
        // Stays null until the Daily tab has been opened at least once.
        return dailyFragment;
    }

    /**
     * The three methods below are the cancel-zone states. cancelZoneOn shows the outer hint and
     * disarms cancel. removeCancelZone shows the inner zone and arms cancel. cancelZoneOff hides
     * both and leaves cancel armed.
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
    public void setSpeakEnable(boolean enable) {
        ivSpeak.setEnabled(enable);
    }

    @Override
    public boolean isSpeakEnable() {
        return !isCancelSpeaking;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 1 && requestCode == 1) {
            getPresenter().toActivity(LoginActivity.class);
            finish();
        } else if (requestCode == 2) {
            //处理扫描结果
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    // result_type 1 carries decoded text and 2 means decoding failed; any other
                    // value is ignored. The text must be JSON with a "type" field. Text that is
                    // not JSON or lacks a required key throws into the catch below and shows the
                    // error_code toast.
                    if (bundle.getInt("result_type") == 1) {
                        String result = bundle.getString("result_string");
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String type = jsonObject.getString("type");
                            if ("gw".equals(type)) {
                                // A gateway is uploaded only while the network is available. The
                                // mac is optional and is passed as an empty string when the code
                                // has none.
                                if (NetManager.getNetManager().isNetworkAvailable(this)) {
                                    String uuid = jsonObject.getString("uuid");
                                    String mac = "";
                                    if (jsonObject.has("mac")) {
                                        mac = jsonObject.getString("mac");
                                    }
                                    getPresenter().uploadGateway(uuid, mac);
                                }
                            }else if ("qr_login".equals(type)){
                                final String id = jsonObject.getString("id");
                                String client = jsonObject.getString("client");
                                final int haveName = jsonObject.getInt("has_name");
                                final  String mac = jsonObject.getString("mac");
                                // Only the client value "OTT" is acted on; any other client in a
                                // qr_login code is ignored.
                                if ("OTT".equals(client)){
                                    new MAlertDialog.Builder(this)
                                            .setTitle("登录OTT")
                                            .setMessage("确定使用当前帐号"+
                                            UserManager.getUserManager().getCurrentUser().username + "登录家庭云中心吗？")
                                            .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // has_name equal to 1 logs in at once. Any other
                                                    // value first asks for a name and logs in with it.
                                                    if(haveName == 1){
                                                        getPresenter().loginOTT(mac,id);
                                                    }else {
                                                        MAlertDialog.Builder builder = new MAlertDialog.Builder(MainActivity.this);
                                                        View v = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_edit_ott_name, null);
                                                        final EditText etOTTName = (EditText) v.findViewById(R.id.etOTTName);
                                                        new Tools().setEditTextInhibitInputSpeChat(MainActivity.this, etOTTName);
                                                        builder.setTitle(R.string.first_bind_ott)
                                                                .setContentView(v)
                                                                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        String ottName = etOTTName.getText().toString().trim();
                                                                        // An empty trimmed name sets an error on the field
                                                                        // and neither logs in nor calls dismiss.
                                                                        if ("".equals(ottName)) {
                                                                            etOTTName.setError(getString(R.string.name_empty));
                                                                        } else {
                                                                            getPresenter().loginOTTWithName(mac,ottName,id);
                                                                            dialog.dismiss();
                                                                        }
                                                                    }
                                                                })
                                                                .setNegativeButton(R.string.btn_cancel, null);
                                                        builder.create().show();
                                                    }

                                                }
                                            })
                                            .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // On refusal the scanned id and mac are sent back
                                                    // through the MQTT manager with fixed status
                                                    // arguments.
                                                    MqttManager.getMqttManager()
                                                            .sendQrLoginResult(id,-1,
                                                                    4,mac);
                                                }
                                            })
                                            .create().show();
                                }
                            }
                            else if ("ir_controller".equals(type) && open_ir) {
                                boolean isexit = false;
                                FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
                                if (familyModel != null) {
                                    if (familyModel.isMyFamily) {
                                        String uuid = jsonObject.getString("uuid");
                                        final String mac = jsonObject.getString("mac");
                                        // If the uuid matches a remote centre already in the list,
                                        // the user is offered reconfiguration and the method
                                        // returns, so the naming prompt below is never shown for
                                        // that scan.
                                        if(YKManager.getykManager().gizWifiDevices.size() != 0)
                                        {
                                            for (YKCenterModel item : YKManager.getykManager().gizWifiDevices)
                                            {
                                                if(uuid.equals(item.getUuid()))
                                                {
                                                    new MAlertDialog.Builder(this)
                                                            .setTitle("温馨提示")
                                                            .setMessage("该遥控中心已经存在您当前的家庭中，是否去重新配置入网？")
                                                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                    getPresenter().releaseMonitor();
                                                                    getPresenter().toActivity(YKWifiConfigActivity.class);
                                                                }
                                                            })
                                                            .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            })
                                                            .setCanceledOnTouchOutside(true)
                                                            .create().show();
                                                    return;
                                                }
                                            }
                                        }
                                        // The name prompt is prefilled with the last four
                                        // characters of the mac. Example: "AABBCCDDEEFF" gives
                                        // "EEFF".
                                        if(!isexit)
                                        {
                                            showInputDialog(new ImputDialog.MyInputClickListner() {
                                                @Override
                                                public void onYesClick(Dialog dialog, View v, String input) {
                                                    getPresenter().addYKIR(input, mac);
                                                }

                                                @Override
                                                public void onNoClick(View v) {

                                                }
                                            },R.string.yk_add,R.string.yk_add_name,mac.substring(mac.length()-4,mac.length()),R.string.ensure,R.string.btn_cancel);
                                        }
                                    } else {
                                        // A family the user does not own cannot be edited, so only
                                        // a notice is shown.
                                        new MAlertDialog.Builder(this)
                                                .setTitle(R.string.no_permission)
                                                .setMessage(R.string.cant_edit_family)
                                                .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .setNegativeButton(R.string.btn_cancel, null)
                                                .create()
                                                .show();
                                    }
                                } else {
                                    // With no current family, the user is offered the scanner to
                                    // create or join one.
                                    new MAlertDialog.Builder(this)
                                            .setTitle(R.string.have_no_family)
                                            .setMessage(R.string.create_or_join_family)
                                            .setPositiveButton(R.string.btn_scan, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    startActivity(new Intent(MainActivity.this, ZxingActivity.class));
                                                }
                                            })
                                            .setNegativeButton(R.string.btn_wait, null)
                                            .create()
                                            .show();
                                }
                            } else {
                                FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
                                if (familyModel != null) {
                                    if (familyModel.isMyFamily) {
                                        // The generic device branch reads the mac from the key
                                        // "ma" and passes it to checkDevice with the scanned type.
                                        String mac = jsonObject.getString("ma");
                                        getPresenter().checkDevice(mac, type);
                                    } else {
                                        new MAlertDialog.Builder(this)
                                                .setTitle(R.string.no_permission)
                                                .setMessage(R.string.cant_edit_family)
                                                .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .setNegativeButton(R.string.btn_cancel, null)
                                                .create()
                                                .show();
                                    }
                                } else {
                                    new MAlertDialog.Builder(this)
                                            .setTitle(R.string.have_no_family)
                                            .setMessage(R.string.create_or_join_family)
                                            .setPositiveButton(R.string.btn_scan, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    startActivity(new Intent(MainActivity.this, ZxingActivity.class));
                                                }
                                            })
                                            .setNegativeButton(R.string.btn_wait, null)
                                            .create()
                                            .show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast(R.string.error_code);
                        }
                    } else if (bundle.getInt("result_type") == 2) {
                        showToast(R.string.decode_error);
                    }
                }
            }
        } else if (resultCode == 3) {
            // Any result code 3 closes the drawer, whatever the request code was. Only the action
            // "toRoom" then moves the room pager.
            closeDrawerlayout();
            String action = data.getAction();
            if ("toRoom".equals(action)) {
                int roomId = data.getIntExtra("roomId", -1);
                // A roomId of -1 (missing or explicit) goes to page 0. Otherwise the room's
                // position in the current family's rooms list is used; an unknown id finds no room
                // and nothing moves. Both moves are posted 300 ms later on handler.
                if (roomId == -1) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getRoomsFragment().setCurrentPage(0);
                        }
                    }, 300);
                } else {
                    RoomModel roomModel = FamilyManager.getFamilyManager().getCurrentFamily().getRoom(roomId);
                    if (roomModel != null) {
                        final int index = FamilyManager.getFamilyManager().getCurrentFamily().rooms.indexOf(roomModel);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getRoomsFragment().setCurrentPage(index);
                            }
                        }, 300);
                    }
                }
            }
        } else if (requestCode == 30001 && resultCode == 30002) {
            // The camera network add runs only for this exact pair of request and result codes.
            getPresenter().addCameraBynet(true);
        }

    }

    /**
     * Example: the button's top-left is at screen (100, 1700), the touch is at (20, -300) inside
     * it, and the status bar is 60 px → (120, 1340).
     */
    private int[] getCorrectLocation(View view, int x, int y) {
        // 获取按钮在屏幕上的坐标
        int[] location1 = new int[2];
        view.getLocationOnScreen(location1);
        // 获取窗口可见区域
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // 获取状态栏高度
        int statusBarHeight = frame.top;
        // 将事件的坐标更正
        int location[] = {location1[0] + x, location1[1] + y - statusBarHeight};
        return location;
    }

    /**
     * getHitRect gives the view's rectangle in its parent's coordinates. The check is a plain
     * containment test of the given point against that rectangle.
     */
    private boolean isInImageZone(View view, int x, int y) {
        Rect outRect = new Rect();
        view.getHitRect(outRect);
        return outRect.contains(x, y);
    }

    @Override
    protected void onDestroy() {
        // Teardown runs before super.onDestroy: the P2P link is disconnected, the bus
        // unregistered, this activity detached from the MQTT manager, the widget service started,
        // and the receiver unregistered.
        P2PHandler.getInstance().p2pDisconnect();
        getPresenter().unregisterEventBus();
        MqttManager.getMqttManager().clearMainActivity();
        startService(new Intent(this, widgetservice.class));
        unregisterBroadcast();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled by priority: close an open drawer, else release a visible monitor, else
        // leave device drag mode and restore the toolbar icons, else ask before finishing. The
        // method returns false for every key and never calls super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (layoutDrawer.isDrawerOpen(menuView)) {
                layoutDrawer.closeDrawer(menuView);
            }
            else if(BroadcastManager.monitorVisible)
            {
                getPresenter().releaseMonitor();
            }
            else if(getRoomsFragment().ivPlus_text.getVisibility() == View.VISIBLE)
            {
                getRoomsFragment().gvDevices.changeDrage(false);
                getRoomsFragment().gvDevices.restoreDrage();
                getRoomsFragment().ivPlus_text.setVisibility(View.GONE);
                getRoomsFragment().ivPlus_cancel_text.setVisibility(View.GONE);
                getRoomsFragment().ivMenu.setVisibility(View.VISIBLE);
                getRoomsFragment().ivPlus.setVisibility(View.VISIBLE);
            }
            else {
                MAlertDialog.Builder builder = new MAlertDialog.Builder(this);
                builder.setTitle(R.string.notice_title);
                builder.setMessage(R.string.ensure_exit);
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.btn_cancel, null);
                builder.create().show();
            }
        }
        return false;
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On the image-complete action, the broadcast's extras are passed to ImageActivity. It
            // is started from whatever activity ActivityManager reports as current, so it opens
            // over whichever screen is in front.
            switch (intent.getAction()) {
                case "com.BRIRARO.jishismartGET_CAMERA_IMAGE_COMPLETE":
                    Intent intent1 = new Intent(MainActivity.this, ImageActivity.class);
                    intent1.putExtras(intent.getExtras());
                    ActivityManager.getActivityManager().getCurrentActivity().startActivity(intent1);
                    break;
            }
        }
    };

    public void openMqttService() {
        // Below API 21 this method does nothing. Otherwise the service is started at once, and job
        // id 1 is scheduled to run 5 to 20 seconds later on an unmetered network. Scheduling the
        // same id again replaces the earlier job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ComponentName name = new ComponentName(this, MyJobService.class);
            Intent intent = new Intent(MainActivity.this, MyJobService.class);
            startService(intent);
            JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            JobInfo info = new JobInfo.Builder(1, name)
                    .setMinimumLatency(5000)
                    .setOverrideDeadline(20000)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                    .setRequiresCharging(false)
                    .setRequiresDeviceIdle(false)
                    .build();
            scheduler.schedule(info);
        }
    }

    public void showOffline(String ip) {
        // The old dialog's dismiss listener is cleared before it is dismissed, so replacing it
        // does not start a second relogin.
        if (offlineDialog != null && offlineDialog.isShowing()) {
            offlineDialog.setOnDismissListener(null);
            offlineDialog.dismiss();
        }

        // Built on the current front activity, so it appears over whichever screen is showing.
        MAlertDialog.Builder builder = new MAlertDialog.Builder(ActivityManager.getActivityManager().getCurrentActivity());
        builder.setTitle("异地登录")
                .setMessage("您的帐号已经在其他地方登录(" + ip + ")")
                .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null);
        offlineDialog = builder.create();
        // Both buttons and any other dismissal end in reLogin, so the user cannot stay signed in
        // after this notice.
        offlineDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                reLogin();
            }
        });
        offlineDialog.show();
    }

    /**
     * 退出登录
     */
    private void reLogin() {
        // The login screen is started before ActivityManager clears the activity stack, and then
        // this activity is detached from the MQTT manager.
        showToast(R.string.relogin);
        startActivity(new Intent(this, LoginActivity.class));
        ActivityManager.getActivityManager().clear();
        MqttManager.getMqttManager().clearMainActivity();
    }

    @Override
    public void setNick(String nick) {
        tvName.setText(nick);
    }


    public void startGuide()
    {
        // Does nothing if the rooms fragment is missing. The fragment's view must already exist,
        // because ivPlus is found inside it.
        if(roomsFragment != null)
        {
            ivPlus = (ImageView)roomsFragment.getView().findViewById(R.id.ivPlus);
            ivPlus.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // The listener removes itself first so the guide check runs once, after ivPlus
                    // has been laid out and has the position the highlight measures.
                    ivPlus.getViewTreeObserver().removeOnGlobalLayoutListener(this );
                    isGuide();
                }
            });
        }
    }

    public void setRoomTitle(final int status)
    {
        // Posted to the UI thread so callers on background threads can change the rooms title.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getRoomsFragment().setTitle(status);
            }
        });
    }
}
