/*
 * Runs the doorbell home screen. It takes the logged-in DoorBellUser from the launching Intent and
 * keeps that user's device list plus one current doorbell. The current doorbell's online flag
 * decides what the title, the connect button and the offline notice show. init wires the views,
 * registers a broadcast receiver for login, friend-status and video-call events, starts and binds
 * KeepBackLocalService, builds the device popup, and then picks the current device. A video call
 * starts in connectDevice, and MyReceiver reacts to its progress by updating or dismissing the
 * shared progress dialog. Adding or unbinding a doorbell comes back through onActivityResult,
 * which logs in again and refills the same device list in place.
 */
package cn.garlefen.mysmartdemo.doorbell;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.activity.BaseActivity;
import cn.garlefen.mysmartdemo.adapter.UserDoorBellsAdapter;
import cn.garlefen.mysmartdemo.adapter.base.CommonAdapter;
import cn.garlefen.mysmartdemo.adapter.base.HeaderAndFooterWrapper;
import cn.garlefen.mysmartdemo.adapter.base.MultiItemTypeAdapter;
import cn.garlefen.mysmartdemo.adapter.base.ViewHolder;
import cn.garlefen.mysmartdemo.bean.DoorBellBean;
import cn.garlefen.mysmartdemo.bean.DoorBellUser;
import cn.garlefen.mysmartdemo.control.ControlCenter;
import cn.garlefen.mysmartdemo.control.DoorBellControlCenter;
import cn.garlefen.mysmartdemo.dialog.CommonProgressDialog;
import cn.garlefen.mysmartdemo.dialog.DialogFactory;
import cn.garlefen.mysmartdemo.dialog.OnChangePwdDialogListener;
import cn.garlefen.mysmartdemo.http.action.DoorBellAction;
import cn.garlefen.mysmartdemo.http.interfaces.HttpCallBackListener;
import cn.garlefen.mysmartdemo.service.KeepBackLocalService;
import cn.garlefen.mysmartdemo.util.ScreenUtil;
import cn.garlefen.mysmartdemo.util.SharePreUtil;
import cn.garlefen.mysmartdemo.util.ToastUtil;
import cn.garlefen.mysmartdemo.widget.MyLinearLayoutManager;

import java.util.List;

import timber.log.Timber;

public class DoorBellHomeActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, UserDoorBellsAdapter.OnDeviceUpdateListener {

    /**
     * Comes from the "doorbellUser" Intent extra in init. onActivityResult replaces it after a
     * successful re-login and then passes the new object to the bound service.
     */
    private DoorBellUser mDoorBellUser;
    ImageButton ibtn_add, ibtn_add_device1;
    RelativeLayout rl_params, rl_more_setting;
    RelativeLayout rl_pull_msg;
    RelativeLayout rl_media;
    /**
     * Singleton reached through getInstance. It is used here to request friend data and to start,
     * answer and finish video calls.
     */
    private DoorBellControlCenter mControlCenter;
    private MyReceiver mReceiver;
    /**
     * Dialog fragment shown while a video call is being set up. Its cancel callback finishes the
     * call using the current doorbell's anychat id.
     */
    private CommonProgressDialog mCommonProgressDialog;
    RelativeLayout rl_offline_msg;
    /**
     * mVideoWindow holds the device-list popup and is built once in initDoorbellsData.
     * mBindUsersWindow is created on the first successful bound-users fetch and reused after that.
     */
    private PopupWindow mVideoWindow, mBindUsersWindow;
    ImageView iv_drawer;
    /**
     * Same list object that getUserDevices returned and that the adapter shows. onActivityResult
     * clears and refills it instead of assigning a new list, so the adapter keeps pointing at
     * current data.
     */
    private List<DoorBellBean> mDoorbells;
    private HeaderAndFooterWrapper<DoorBellBean> mHeaderAndFooterWrapper;
    SwipeRefreshLayout srl_refresh;
    TextView tv_account, tv_title, tv_version, tv_conncet_video;
    LinearLayout ll_home1, ll_door_bell_list, ll_user_list;
    ScrollView sv_home;
    private SharePreUtil mSharePreUtil;
    /**
     * Device name of the current doorbell, stored under the "last_door_bell_no" preference key.
     * initData sets it to an empty string when the user has no devices.
     */
    private String lastDoorBellNo;
    /**
     * Currently selected doorbell. initData only sets it when the device count is non-zero, so it
     * stays null for a user without devices.
     */
    private DoorBellBean mCurrentDoorBell;
    /**
     * Request codes for the add screen and the params screen. An OK result from either one
     * triggers the same re-login in onActivityResult.
     */
    private static final int ADD_DOORBELL_REQUEST = 17, UNBIND_DOORBELL_REQUEST = 18;
    /**
     * Non-cancelable loading dialog. It is shown at startup and by logout, and closed by the login
     * broadcasts, the logout callbacks or onDestroy.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Null until onServiceConnected runs, which is why onActivityResult checks it before use.
     */
    private KeepBackLocalService.MyBinder mBinder;

    @Override
    public int getLayoutId() {
        return R.layout.activity_door_bell_home;
    }

    @Override
    public void init() {
        tv_account = (TextView) findViewById(R.id.tv_account);
        tv_version = (TextView) findViewById(R.id.tv_version);
        ll_home1 = (LinearLayout) findViewById(R.id.ll_home1);
        sv_home = (ScrollView) findViewById(R.id.sv_home);
        tv_title = (TextView) findViewById(R.id.tv_title);
        ll_door_bell_list = (LinearLayout) findViewById(R.id.ll_door_bell_list);
        ll_user_list = (LinearLayout) findViewById(R.id.ll_user_list);
        srl_refresh = (SwipeRefreshLayout) findViewById(R.id.srl_refresh);
        rl_offline_msg = (RelativeLayout) findViewById(R.id.rl_offline_msg);
        tv_conncet_video = (TextView) findViewById(R.id.tv_conncet_video);
        ibtn_add = (ImageButton) findViewById(R.id.ibtn_add);
        ibtn_add_device1 = (ImageButton) findViewById(R.id.ibtn_add_device1);
        rl_params = (RelativeLayout) findViewById(R.id.rl_params);
        rl_media = (RelativeLayout) findViewById(R.id.rl_media);
        iv_drawer = (ImageView) findViewById(R.id.iv_drawer);
        rl_pull_msg = (RelativeLayout) findViewById(R.id.rl_pull_msg);
        rl_more_setting = (RelativeLayout) findViewById(R.id.rl_more_setting);
        // More-settings opens SettingActivity with no extras.
        rl_more_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewActivity(SettingActivity.class);
            }
        });
        // The drawer icon closes this screen instead of opening a drawer.
        iv_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The toolbar add button and the empty-state add button (ibtn_add_device1) start the same
        // add screen with the current user. An OK result triggers a re-login.
        ibtn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DoorBellHomeActivity.this, AddDoorBellActivity.class);
                intent.putExtra("doorbellUser", mDoorBellUser);
                startActivityForResult(intent, ADD_DOORBELL_REQUEST);
            }
        });
        ibtn_add_device1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DoorBellHomeActivity.this, AddDoorBellActivity.class);
                intent.putExtra("doorbellUser", mDoorBellUser);
                startActivityForResult(intent, ADD_DOORBELL_REQUEST);
            }
        });
        ll_door_bell_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDoorBellsWindow();
            }
        });
        ll_user_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBindUsersWindow();
            }
        });
        tv_conncet_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectDevice();
            }
        });

        rl_params.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DoorBellHomeActivity.this, DoorBellParamsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("doorbell", mCurrentDoorBell);
                Timber.e("--------->" + mDoorBellUser.getUser_id() + "--->" + mDoorBellUser.getId());
                // Passes the user bean's id under "doorbellId" together with the current doorbell.
                // An OK result from the params screen is handled exactly like the add result.
                bundle.putInt("doorbellId", mDoorBellUser.getId());
                intent.putExtras(bundle);
                startActivityForResult(intent, UNBIND_DOORBELL_REQUEST);
            }
        });
        rl_pull_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewActivity(PullMsgActivity.class);
            }
        });
        rl_media.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the media records for whichever doorbell is current at the time of the
                // click.
                startNewActivity(MediaRecordActivity.class, "doorBell", mCurrentDoorBell);
            }
        });

        // Precondition: the launching Intent must carry extras with a serialized DoorBellUser
        // under "doorbellUser", because getExtras is dereferenced directly.
        mDoorBellUser = (DoorBellUser) getIntent().getExtras().getSerializable("doorbellUser");
        mDoorbells = mDoorBellUser.getUserDevices();
        tv_account.setText(mDoorBellUser.getAccount());
        //将最后使用的门铃编号存入sharepreference中，每次进行APP启动时就去读取
        mSharePreUtil = SharePreUtil.getInstance(this);
        // Shown before the network work starts. It stays up until a login-result broadcast reaches
        // MyReceiver or the activity is destroyed.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.show();
        try {
            // If the package lookup throws NameNotFoundException, the exception is only printed
            // and the version text keeps its layout value.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            tv_version.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mControlCenter = DoorBellControlCenter.getInstance(this);
        mReceiver = new MyReceiver();
        // These four actions are exactly the ones MyReceiver switches on. The registration is
        // paired with unregisterReceiver in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.garlefen.eagleking.login_result_msg");
        filter.addAction("cn.garlefen.eagleking.doorbell_login_result");
        filter.addAction("cn.garlefen.eagleking.user_info_event");
        filter.addAction("cn.garlefen.eagleking.video_call_event");
        registerReceiver(mReceiver, filter);
        //服务
        Intent intent = new Intent(this, KeepBackLocalService.class);
        // The same Intent, carrying the user, both starts and binds the service. Starting it keeps
        // it alive apart from the binding, and binding gives the mBinder used to push user
        // updates.
        intent.putExtra("doorbellUser", mDoorBellUser);
        startService(intent);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);

        srl_refresh.setOnRefreshListener(this);
        mCommonProgressDialog = new CommonProgressDialog();
        mCommonProgressDialog.setHintContent(getString(R.string.waiting));
        mCommonProgressDialog.setCancelable(false);
        // Cancelling the waiting dialog ends the call for the current doorbell, so that doorbell
        // must be non-null whenever the dialog can be shown.
        mCommonProgressDialog.setOnCommonProgressDialogListener(new CommonProgressDialog.OnCommonProgressDialogListener() {
            @Override
            public void cancel() {
                mControlCenter.finishVideoCall(mCurrentDoorBell.getDevice_anychat_id());
            }
        });
        // The popup and adapter are built over mDoorbells first. initData then picks the current
        // device from that same list.
        initDoorbellsData();
        initData();
    }

    /**
     * Builds the device-list popup: a UserDoorBellsAdapter wrapped with a refresh header and shown
     * in a RecyclerView inside a PopupWindow. This activity listens for the adapter's device
     * updates through updateDevice.
     */
    private void initDoorbellsData() {
        UserDoorBellsAdapter adapter = new UserDoorBellsAdapter(this, R.layout.rv_devices_item_item, mDoorbells);
        adapter.setOnDeviceUpdateListener(this);
        mHeaderAndFooterWrapper = new HeaderAndFooterWrapper<>(adapter);
        View headview = LayoutInflater.from(this).inflate(R.layout.rv_doorbell_refresh_head, null);
        mHeaderAndFooterWrapper.addHeaderView(headview);
        View view = LayoutInflater.from(this).inflate(R.layout.devices_item_layout, null);
        // The height is 63dp per row with a cap of six rows. For example, 3 devices give 63dp × 4
        // and 8 devices give 63dp × 6. showDoorBellsWindow recomputes this height every time the
        // popup opens.
        if (adapter.getItemCount() > 5) {
            mVideoWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtil.dip2px(this, 63) * 6);
        } else {
            mVideoWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtil.dip2px(this, 63) * (adapter.getItemCount() + 1));
        }
        mVideoWindow.setFocusable(true);
        // With a background drawable set, a focusable PopupWindow closes when the user touches
        // outside it.
        mVideoWindow.setBackgroundDrawable(new BitmapDrawable());
        RecyclerView rv_content = (RecyclerView) view.findViewById(R.id.rv_content);
        LinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(this);
        rv_content.setLayoutManager(linearLayoutManager);
        rv_content.setAdapter(mHeaderAndFooterWrapper);
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // The click position is used directly as an index into mDoorbells. The choice is
                // saved to preferences at once, so it survives even if onStop never runs.
                mCurrentDoorBell = mDoorbells.get(position);
                lastDoorBellNo = mCurrentDoorBell.getDevice_name();
                mSharePreUtil.setString("last_door_bell_no", mCurrentDoorBell.getDevice_name());
                tv_title.setText(getString(R.string.current_device) + mCurrentDoorBell.getAlias());
                // Online state 1 shows the connect button and hides the offline notice, and any
                // other value does the reverse. The title stays white in both cases.
                if (mCurrentDoorBell.getIsOnLine() == 1) {
                    tv_conncet_video.setVisibility(View.VISIBLE);
                    rl_offline_msg.setVisibility(View.GONE);
                    tv_title.setTextColor(getResources().getColor(R.color.white));
                } else {
                    tv_conncet_video.setVisibility(View.GONE);
                    rl_offline_msg.setVisibility(View.VISIBLE);
                    tv_title.setTextColor(getResources().getColor(R.color.white));
                }
                mVideoWindow.dismiss();
            }
        });
        final SwipeRefreshLayout srl_refresh_devices = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh_devices);
        srl_refresh_devices.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling to refresh inside the popup marks every device and the current one
                // offline and greys the title. It then restarts the service with firstLogin false.
                // Until a user_info_event broadcast refreshes the list, every device shows as
                // offline.
                for (DoorBellBean doorbell : mDoorbells) {
                    doorbell.setIsOnLine(0);
                }
                mCurrentDoorBell.setIsOnLine(0);
                tv_conncet_video.setVisibility(View.GONE);
                rl_offline_msg.setVisibility(View.VISIBLE);
                tv_title.setTextColor(getResources().getColor(R.color.black_888888));
                mHeaderAndFooterWrapper.notifyDataSetChanged();
                Intent intent = new Intent(DoorBellHomeActivity.this, KeepBackLocalService.class);
                intent.putExtra("firstLogin", false);
                startService(intent);
                // The spinner stops straight away rather than waiting for the service to reply.
                srl_refresh_devices.setRefreshing(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Friend data is requested again on every resume, so online states are reloaded after
        // returning from child screens or calls.
        DoorBellControlCenter.getInstance(this).getFriendDatas(mDoorBellUser);
    }


    //判断最后使用的设备编号是否存在，如果不存在则使用第一个设备，如果存在则继续使用这个编号
    private void initData() {
        // The device count comes from the user bean, not from mDoorbells.size(). A count of 0
        // shows the empty-state layout, hides the list, and clears lastDoorBellNo so that an empty
        // name gets saved.
        if (mDoorBellUser.getDevice_count() == 0) {
            ll_home1.setVisibility(View.VISIBLE);
            srl_refresh.setVisibility(View.GONE);
            lastDoorBellNo = "";
        } else {
            ll_home1.setVisibility(View.GONE);
            srl_refresh.setVisibility(View.VISIBLE);
            // The else branch relies on mDoorbells holding at least one entry whenever the count
            // is non-zero, because it falls back to get(0).
            lastDoorBellNo = mSharePreUtil.getString("last_door_bell_no", "");
            Timber.e("------------->lastDoorBellNo:" + lastDoorBellNo);
            // Reset first so that, after a re-login, a selection missing from the new list is not
            // kept.
            mCurrentDoorBell = null;
            // Matches by device name. For example, if "A2" is saved and the list has A2 at index
            // 1, that bean becomes current. If there is no match or nothing was saved, the first
            // device is used.
            if (!TextUtils.isEmpty(lastDoorBellNo)) {
                for (int i = 0; i < mDoorbells.size(); i++) {
                    if (lastDoorBellNo.equals(mDoorbells.get(i).getDevice_name())) {
                        mCurrentDoorBell = mDoorbells.get(i);
                        tv_title.setText(getString(R.string.current_device) + mCurrentDoorBell.getAlias());
                        if (mCurrentDoorBell.getIsOnLine() == 1) {
                            tv_conncet_video.setVisibility(View.VISIBLE);
                            rl_offline_msg.setVisibility(View.GONE);
                            tv_title.setTextColor(getResources().getColor(R.color.white));
                        } else {
                            tv_conncet_video.setVisibility(View.GONE);
                            rl_offline_msg.setVisibility(View.VISIBLE);
                            tv_title.setTextColor(getResources().getColor(R.color.white));
                        }
                        break;
                    }
                }
            }
            Timber.e("-----mCurrentDoorBell:" + mCurrentDoorBell + "--->" + mDoorbells.get(0));
            if (mCurrentDoorBell == null) {
                mCurrentDoorBell = mDoorbells.get(0);
                tv_title.setText(getString(R.string.current_device) + mCurrentDoorBell.getAlias());
                if (mCurrentDoorBell.getIsOnLine() == 1) {
                    tv_conncet_video.setVisibility(View.VISIBLE);
                    rl_offline_msg.setVisibility(View.GONE);
                    tv_title.setTextColor(getResources().getColor(R.color.white));
                } else {
                    tv_conncet_video.setVisibility(View.GONE);
                    rl_offline_msg.setVisibility(View.VISIBLE);
                    tv_title.setTextColor(getResources().getColor(R.color.white));
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Refreshes the name from the current device before saving, so a device chosen through
        // updateDevice or the receiver fallback is the one stored.
        if (mCurrentDoorBell != null) {
            lastDoorBellNo = mCurrentDoorBell.getDevice_name();
        }
        // The call-waiting dialog is closed whenever the screen stops, so it is not left open over
        // an unfinished call setup.
        if (mCommonProgressDialog != null && mCommonProgressDialog.getDialog() != null && mCommonProgressDialog.getDialog().isShowing()) {
            mCommonProgressDialog.dismiss();
        }
        SharePreUtil.getInstance(this).setString("last_door_bell_no", lastDoorBellNo);
    }

    @Override
    public void onRefresh() {
        // The main swipe sends the "command" parameter with value "reboot" for the current
        // doorbell. The spinner stops on both success and failure, and the null check covers
        // callbacks that arrive after the view is gone.
        DoorBellAction.getInstance(this).setDoorBellParams("command", mCurrentDoorBell.getDevice_name(), "reboot", new HttpCallBackListener<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                if (srl_refresh != null && srl_refresh.isRefreshing()) {
                    srl_refresh.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(String errorCode) {
                if (srl_refresh != null && srl_refresh.isRefreshing()) {
                    srl_refresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Reopens the device popup at a height based on the wrapper's item count, capped at six rows
     * of 63dp. For example, a count of 3 gives 189dp and a count of 9 gives 378dp. The popup drops
     * below the list button, shifted 16dp.
     */
    private void showDoorBellsWindow() {
        mVideoWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        if (mHeaderAndFooterWrapper.getItemCount() > 5) {
            mVideoWindow.setHeight(ScreenUtil.dip2px(this, 63) * 6);
        } else {
            mVideoWindow.setHeight(ScreenUtil.dip2px(this, 63) * (mHeaderAndFooterWrapper.getItemCount()));
        }
        // The showAsDropDown overload that takes a gravity exists from API 19, so older devices
        // use the three-argument form.
        if (Build.VERSION.SDK_INT >= 19) {
            mVideoWindow.showAsDropDown(ll_door_bell_list, ScreenUtil.dip2px(this, 16), 0, Gravity.CENTER);
        } else {
            mVideoWindow.showAsDropDown(ll_door_bell_list, ScreenUtil.dip2px(this, 16), 0);
        }
    }

    //开启门铃视频
    private void connectDevice() {
        // Only an online current doorbell can be called. A null or offline current device shows
        // the device_offline toast instead.
        if ((mCurrentDoorBell != null && mCurrentDoorBell.getIsOnLine() == 1)) {
            if (mCurrentDoorBell.getDevice_anychat_id() != DoorBellControlCenter.mSelfUserId) { //要连接的id不是自己
                if (mCommonProgressDialog == null || mCommonProgressDialog.getDialog() == null || !mCommonProgressDialog.getDialog().isShowing()) {      //并且对话框没有显示
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(mCommonProgressDialog, "CommonProgressDialog");
                    transaction.commitNowAllowingStateLoss();//立即显示，再次点击不会重复添加和请求
                    // Replies to this request arrive as video_call_event broadcasts, and
                    // MyReceiver either relabels or dismisses the dialog added above.
                    mControlCenter.startChat(mCurrentDoorBell.getDevice_anychat_id());//发起Video会话
                }
            }
        } else {
            ToastUtil.showToast(getApplicationContext(), getString(R.string.device_offline));
        }
    }

    /**
     * The progress dialog is shown first. If sIsAnychatLogin is set, the server logout runs and
     * ControlCenter.release follows on both success and failure. Otherwise release happens at
     * once, so every path ends in release.
     */
    private void logout() {
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }

        if (DoorBellControlCenter.sIsAnychatLogin) {
            DoorBellAction.getInstance(this).exitLoginDoorBell(new HttpCallBackListener<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    ControlCenter.release(DoorBellHomeActivity.this);
                }

                @Override
                public void onFailure(String errorCode) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    ControlCenter.release(DoorBellHomeActivity.this);
                }
            });
        } else {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            ControlCenter.release(this);
        }
    }

    //修改密码
    private void changePwd() {
        DialogFactory.getDialogFactory().create(this, DialogFactory.DIALOG_CHANGE_PWD).setOnChangePwdDialogListener(new OnChangePwdDialogListener() {
            @Override
            public void onConfirm(String oldPwd, String newPwd) {
                // The input dialog closes before the request is sent. A successful change shows
                // edit_succ and releases the control center.
                DialogFactory.getDialogFactory().dissmiss();
                DoorBellAction.getInstance(getApplicationContext()).editPwd(mDoorBellUser.getAccount(), oldPwd, newPwd, new HttpCallBackListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        ToastUtil.showToast(getApplicationContext(), getString(R.string.edit_succ));
                        ControlCenter.release(getApplicationContext());
                    }

                    @Override
                    public void onFailure(String errorCode) {
                        // Only the error code "002" maps to pwd_error. Every other failure code
                        // shows the general edit_error message.
                        if ("002".equals(errorCode)) {
                            ToastUtil.showToast(getApplicationContext(), getString(R.string.pwd_error));
                        } else {
                            ToastUtil.showToast(getApplicationContext(), getString(R.string.edit_error));
                        }

                    }
                });
            }
        }).commit();
    }

    /**
     * Fetches the accounts bound to the current doorbell and lists them in a popup under the
     * user-list button. Nothing is shown when the fetch fails, returns null or an empty list, or
     * the activity is finishing. The synchronized modifier only covers sending the request, not
     * the later callback.
     */
    private synchronized void showBindUsersWindow() {
        DoorBellAction.getInstance(this).getBindDoorBellUsers(mCurrentDoorBell.getDevice_name(), new HttpCallBackListener<List<String>>() {
            @Override
            public void onSuccess(List<String> ids) {
                if (!isFinishing() && getSupportFragmentManager() != null && ids != null && ids.size() != 0) {
                    CommonAdapter<String> adapter = new CommonAdapter<String>(getApplicationContext(), R.layout.rv_bind_users_item, ids) {
                        @Override
                        protected void convert(ViewHolder holder, String doorBellBindUser, int position) {
                            holder.setText(R.id.tv_account, doorBellBindUser);
                        }
                    };
                    View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.bind_users_item_layout, null);
                    // The window's size is fixed the first time it is created. For example, if the
                    // first fetch returns 7 ids the window is 718 px high, and a later fetch with
                    // 2 ids reuses that size because only the content view is replaced.
                    if (mBindUsersWindow == null) {
                        if (ids.size() > 5) {
                            mBindUsersWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, 718);
                        } else {
                            mBindUsersWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    }
                    mBindUsersWindow.setContentView(view);
                    mBindUsersWindow.setFocusable(true);
                    mBindUsersWindow.setBackgroundDrawable(new BitmapDrawable());
                    // The popup is shown first and its RecyclerView is filled afterwards, on the
                    // freshly inflated view that was just set as content.
                    mBindUsersWindow.showAsDropDown(ll_user_list);
                    RecyclerView rv_content = (RecyclerView) view.findViewById(R.id.rv_content);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
                    rv_content.setLayoutManager(linearLayoutManager);
                    rv_content.setAdapter(adapter);
                }
            }

            @Override
            public void onFailure(String errorCode) {
            }
        });
    }

    @Override
    public void onDestroy() {
        // Same save as onStop, repeated so the latest selection is stored even if onStop did not
        // follow the last change.
        if (mCurrentDoorBell != null) {
            lastDoorBellNo = mCurrentDoorBell.getDevice_name();
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mCommonProgressDialog != null && mCommonProgressDialog.getDialog() != null && mCommonProgressDialog.getDialog().isShowing()) {
            mCommonProgressDialog.dismiss();
        }
        // Undoes the registerReceiver and bindService calls from init. Both are unconditional, so
        // each one must have happened exactly once. super.onDestroy runs last, after this cleanup.
        unregisterReceiver(mReceiver);
        unbindService(mServiceConnection);
        SharePreUtil.getInstance(this).setString("last_door_bell_no", lastDoorBellNo);
        super.onDestroy();
    }

    /**
     * On connect it stores the binder and pushes the current user to the service. Disconnection is
     * ignored, so mBinder keeps its last value.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (KeepBackLocalService.MyBinder) service;
            mBinder.updateDoorbellUser(mDoorBellUser);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the add or params screen is handled. It logs in again with the
        // account and password saved in preferences to reload the user and device list.
        if (resultCode == RESULT_OK) {
            if (requestCode == ADD_DOORBELL_REQUEST || requestCode == UNBIND_DOORBELL_REQUEST) {
                String account = SharePreUtil.getInstance(this).getString("account", "");
                String pwd = SharePreUtil.getInstance(this).getString("pwd", "");
                DoorBellAction.getInstance(getApplicationContext()).loginDoorBell(account, pwd, new HttpCallBackListener<DoorBellUser>() {
                    @Override
                    public void onSuccess(DoorBellUser doorBellUser) {
                        if (doorBellUser != null) {
                            // The new user replaces the old one and is pushed to the service when
                            // it is bound. A failed login is only logged, so the old data stays on
                            // screen.
                            mDoorBellUser = doorBellUser;
                            if (mBinder != null) {
                                mBinder.updateDoorbellUser(mDoorBellUser);
                            }
                            Timber.e("---------doorbell:" + doorBellUser);
                            // Refilling in place keeps the adapter bound to this list. initData
                            // then chooses the current device again, and the wrapper redraws the
                            // rows.
                            mDoorbells.clear();
                            mDoorbells.addAll(mDoorBellUser.getUserDevices());
                            DoorBellControlCenter.getInstance(getApplicationContext()).getFriendDatas(mDoorBellUser);
                            initData();
                            mHeaderAndFooterWrapper.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(String errorCode) {
                        Timber.e("------errorcode:" + errorCode);
                    }
                });
            }
        }
    }

    /**
     * Called by the adapter with a refreshed bean. When its device name matches the current
     * doorbell, that bean replaces mCurrentDoorBell, so later online checks read the new object.
     */
    @Override
    public void updateDevice(DoorBellBean doorBellBean) {
        if (mCurrentDoorBell.getDevice_name().equals(doorBellBean.getDevice_name())) {
            mCurrentDoorBell = doorBellBean;
        }
    }

    /**
     * Handles the four actions registered in init. Nothing is done once the activity is finishing.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing() || getSupportFragmentManager() == null) {
                return;
            }
            switch (intent.getAction()) {
                // Both login-result actions only close the startup loading dialog.
                case "cn.garlefen.eagleking.login_result_msg":
                    intent.getIntExtra("dwErrorCode", 0);
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case "cn.garlefen.eagleking.doorbell_login_result":
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case "cn.garlefen.eagleking.user_info_event":
                    String type = intent.getStringExtra("type");
                    // On a friend status or user info update, it reloads friend data and redraws
                    // the list. It then copies the online flag of the list entry whose anychat id
                    // matches the current doorbell. If no entry matches, for example because the
                    // current device was unbound, the first device becomes current, and the header
                    // view is then updated.
                    if ("type_anychat_friend_status".equals(type)
                            || "type_anychat_user_info_update".equals(type)
                            ) {      //好友状态发生改变
                        mControlCenter.getFriendDatas(mDoorBellUser);
                        if (mHeaderAndFooterWrapper != null) {
                            mHeaderAndFooterWrapper.notifyDataSetChanged();
                        }
                        boolean hasCurrentDevice = false;
                        // This block runs only when the user has devices, since it reads
                        // mCurrentDoorBell and mDoorbells.get(0).
                        if (mDoorBellUser.getDevice_count() != 0) {
                            for (DoorBellBean doorbell : mDoorbells) {
                                if (doorbell.getDevice_anychat_id() == mCurrentDoorBell.getDevice_anychat_id()) {
                                    mCurrentDoorBell.setIsOnLine(doorbell.getIsOnLine());
                                    hasCurrentDevice = true;
                                    break;
                                }
                            }
                            if (!hasCurrentDevice) {
                                mCurrentDoorBell = mDoorbells.get(0);
                            }

                            tv_title.setText(getString(R.string.current_device) + mCurrentDoorBell.getAlias());
                            if (mCurrentDoorBell.getIsOnLine() == 1) {
                                tv_conncet_video.setVisibility(View.VISIBLE);
                                rl_offline_msg.setVisibility(View.GONE);
                                tv_title.setTextColor(getResources().getColor(R.color.white));
                            } else {
                                tv_conncet_video.setVisibility(View.GONE);
                                rl_offline_msg.setVisibility(View.VISIBLE);
                                tv_title.setTextColor(getResources().getColor(R.color.white));
                            }
                        }
                    }
                    break;
                case "cn.garlefen.eagleking.video_call_event":
                    // Every video-call event is ignored while sIsCalling is set.
                    if (DoorBellControlCenter.sIsCalling) {
                        return;
                    }
                    String type2 = intent.getStringExtra("type");
                    // Missing int extras default to 0 and a missing userStr is null. An error code
                    // of 0 is therefore handled as the accepted case.
                    int id = intent.getIntExtra("dwUserId", 0);
                    int dwErrCode = intent.getIntExtra("dwErrorCode", 0);
                    int dwFlags = intent.getIntExtra("dwFlags", 0);
                    int dwParam = intent.getIntExtra("dwParam", 0);
                    String userStr = intent.getStringExtra("userStr");
                    switch (type2) {
                        case "type_brac_videocall_event_reply":
                            // Every reply is first forwarded to the control center. Error code 0
                            // only relabels the dialog to connecting and keeps it open until the
                            // start event arrives.
                            mControlCenter.VideoCall_SessionReply(id, dwErrCode, dwFlags, dwParam, userStr);
                            if (dwErrCode == 0) { // 目标用户接受会话请求
                                Timber.e("------------请求得到猫眼回复");
                                if (mCommonProgressDialog != null && mCommonProgressDialog.getDialog() != null) {
                                    mCommonProgressDialog.setHintContent(getString(R.string.connecting));
                                }
                            } else if (dwErrCode == 100104) {   // 目标用户拒绝会话
                                Timber.i("----目标用户拒绝会话");//设备端拒绝
                                if (mCommonProgressDialog != null && mCommonProgressDialog.getDialog() != null && mCommonProgressDialog.getDialog().isShowing()) {
                                    mCommonProgressDialog.dismiss();
                                }
                                // On this refusal code a null or empty userStr shows the stock
                                // refusal string. Otherwise userStr itself is shown as the toast
                                // text.
                                if (userStr == null || userStr.contentEquals("")) {
                                    ToastUtil.showToast(getApplicationContext(), R.string.str_returncode_requestrefuse);
                                } else {
                                    Timber.i("------设备端在用户绑定房间");
                                    ToastUtil.showToast(getApplicationContext(), userStr);
                                }
                            } else if (dwErrCode == 100103) { //忙线情形
                                ToastUtil.showToast(getApplicationContext(), getString(R.string.device_busy));
                                if (mCommonProgressDialog != null && mCommonProgressDialog.getDialog() != null && mCommonProgressDialog.getDialog().isShowing()) {
                                    mCommonProgressDialog.dismiss();
                                }
                            } else {
                                ToastUtil.showToast(getApplicationContext(), R.string.connect_fail);
                                if (mCommonProgressDialog != null && mCommonProgressDialog.getDialog() != null && mCommonProgressDialog.getDialog().isShowing()) {
                                    mCommonProgressDialog.dismiss();
                                }
                            }
                            break;
                        case "type_brac_videocall_event_start":
                            Timber.e("--------->开始进入会话窗口");
                            // The session opens for the current doorbell with the flags, parameter
                            // and user string from the event, and then the waiting dialog is
                            // closed.
                            mControlCenter.videoCall_SessionStart(DoorBellHomeActivity.this, mCurrentDoorBell, dwFlags, dwParam, userStr);
                            if (mCommonProgressDialog != null && mCommonProgressDialog.getDialog() != null && mCommonProgressDialog.getDialog().isShowing()) {
                                mCommonProgressDialog.dismiss();
                            }
                            break;
                        case "type_brac_videocall_event_finish":
                            // A finish event only closes the waiting dialog if it is still
                            // showing.
                            if (mCommonProgressDialog != null && mCommonProgressDialog.getDialog() != null && mCommonProgressDialog.getDialog().isShowing()) {
                                mCommonProgressDialog.dismiss();
                            }
                            break;
                    }
                    break;
            }
        }
    }
}
