/*
 * Hosts four switchable screens in one content frame and brings up Bluetooth LE scanning for them.
 * onCreate builds the fragment list and then opens Bluetooth, first asking for location, storage
 * and Bluetooth permissions on API 23 and above. Opening Bluetooth goes through an activity
 * request; a RESULT_OK reply reaches onActivityResult, which creates the BleBluetooth instance and
 * starts a scan using the callback of the presenter installed in onResume. The radio group swaps
 * the visible fragment by index, reading fragmentList and fragmentTag as two parallel arrays that
 * must keep the same order. When the first fragment holds a subscription, onDestroy also turns off
 * notifications and disconnects through IotApplication.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.DailyControlContract;
import com.BRIRARO.jishismart.presenter.DailyControlPresenter;
import com.BRIRARO.jishismart.view.Fragment.DailyMICFragment;
import com.BRIRARO.jishismart.view.Fragment.DailyMusicFragment;
import com.BRIRARO.jishismart.view.Fragment.DailySceneFragment;
import com.BRIRARO.jishismart.view.Fragment.DailyTimeFragment;
import com.gartalin.mesh.IotApplication;
import com.clj.fastble.bluetooth.BleBluetooth;
import com.clj.fastble.utils.BluetoothUtil;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DailyControlActivity extends BaseActivity implements View.OnClickListener, DailyControlContract.View {
    private RadioGroup act_daily_radio_group;
    private RadioButton act_daily_real_time;
    private RadioButton act_daily_timing;
    private RadioButton act_daily_scene;
    private RadioButton act_daily_music;
    private FrameLayout act_daily_content;
    /**
     * Filled by initFragment in a fixed order, so index 0 to 3 lines up with fragmentTag; initView
     * and the radio listener read it only by those indices.
     */
    List<Fragment> fragmentList;
    /**
     * Kept as a field rather than a local because onDestroy reads this fragment's subscription
     * after setup has finished.
     */
    DailyTimeFragment dailyTimeFragment = null;
    DailyMusicFragment dailyMusicFragment = null;
    /**
     * When true, a successful scan calls the presenter's setAdapter instead of showing the loading
     * view.
     */
    public boolean is_development = false;
    private BleBluetooth bluetooth;

    /**
     * Used both as the tag when a fragment is put in the frame and as the lookup key after a
     * restore, so each position must name the fragment at the same position in fragmentList.
     */
    String[] fragmentTag = {
            "DailyTimeFragment",
            "DailyMICFragment",
            "DailySceneFragment",
            "DailyMusicFragment"
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_daily_control);
        initFragment(savedInstanceState);
        // LOLLIPOP_MR1 is API 22, so the runtime request only runs on API 23 and later; older
        // versions skip it and open Bluetooth at once.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            TedPermission.with(this)
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            Log.d("bluetoothDevice", "onPermissionGranted: ");
                            openBluetooth();
                        }

                        @Override
                        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                            // A denial is only logged, so Bluetooth is never opened and no scan
                            // starts.
                            Log.d("bluetoothDevice", "onPermissionDenied: " + deniedPermissions.size());
                        }
                    })
                    .setDeniedMessage("如果你拒绝权限，将不能使用该服务。\n\n请打开这些权限 [Setting] > [权限]")
                    .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH)
                    .check();
        } else {
            openBluetooth();
        }
    }

    //绑定presenter
    @Override
    protected void onResume() {
        // A new presenter is installed on every resume, before super.onResume; scan and stopScan
        // read getPresenter().callback, so they depend on this having run at least once.
        setPresenter(new DailyControlPresenter());
        super.onResume();
    }

    @Override
    public DailyControlPresenter getPresenter() {
        return (DailyControlPresenter) super.getPresenter();
    }

    /**
     * Reached only from onActivityResult after Bluetooth was switched on; each call builds a fresh
     * BleBluetooth and scans with it.
     */
    public void init() {
        bluetooth = new BleBluetooth(this);
        scan();
    }

    public void initView() {
        act_daily_radio_group = findViewById(R.id.act_daily_radio_group);
        act_daily_real_time = findViewById(R.id.act_daily_real_time);
        act_daily_timing = findViewById(R.id.act_daily_timing);
        act_daily_scene = findViewById(R.id.act_daily_scene);
        act_daily_music = findViewById(R.id.act_daily_music);
        act_daily_content = findViewById(R.id.act_daily_content);
        //默认进来第一个界面
        getFragmentManager().beginTransaction().replace(R.id.act_daily_content, fragmentList.get(0), fragmentTag[0]).commit();
        initListern();
    }

    private static final int REQUEST_COARSE_LOCATION = 0;
    /**
     * Request code passed to enableBluetooth and matched in onActivityResult to tell this reply
     * apart.
     */
    public static final int REQUEST_CODE_BLUETOOTH_ON = 1313;

    private void openBluetooth() {
        BluetoothUtil.enableBluetooth(this, REQUEST_CODE_BLUETOOTH_ON);
    }

    public void scan() {
        // A false result means the scan could not be started.
        boolean flag = bluetooth.startLeScan(getPresenter().callback);
        if (!flag) {
            Toast.makeText(this, getResources().getString(R.string.light_erro), Toast.LENGTH_LONG).show();
            // Turns Bluetooth off and asks for it again; if the user accepts, onActivityResult
            // calls init, which retries the scan with a new BleBluetooth.
            BluetoothUtil.disableBluetooth(this);
            openBluetooth();
        } else if (is_development) {
            //用于逻辑调试
            getPresenter().setAdapter();
        } else {
            // Normal path: the loading view stays up while scan results go to the presenter's
            // callback.
            showLoading();
        }
    }

    public void stopScan() {
        // bluetooth is set only in init, so this method needs init to have run first.
        if (bluetooth.isInScanning()) {
            bluetooth.stopScan(getPresenter().callback);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_BLUETOOTH_ON:
                // Any other result, including a cancelled dialog, does nothing, so no scan is
                // started.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        init();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    public void initListern() {
        act_daily_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Each case shows the fragment at one index. For example, checking
                // act_daily_timing shows fragmentList.get(1), the DailyMICFragment, under
                // fragmentTag[1], replacing whatever fragment was in the frame.
                switch (checkedId) {
                    case R.id.act_daily_real_time:
                        getFragmentManager().beginTransaction().replace(R.id.act_daily_content, fragmentList.get(0), fragmentTag[0]).commit();
                        break;
                    case R.id.act_daily_timing:
                        getFragmentManager().beginTransaction().replace(R.id.act_daily_content, fragmentList.get(1), fragmentTag[1]).commit();
                        break;
                    case R.id.act_daily_scene:
                        getFragmentManager().beginTransaction().replace(R.id.act_daily_content, fragmentList.get(2), fragmentTag[2]).commit();
                        break;
                    case R.id.act_daily_music:
                        getFragmentManager().beginTransaction().replace(R.id.act_daily_content, fragmentList.get(3), fragmentTag[3]).commit();
                        break;
                }
            }
        });
    }

    public void initFragment(Bundle savedInstanceState) {
        if (fragmentList == null) {
            fragmentList = new LinkedList<>();
        }
        // The list is cleared before refilling, so a repeated call still leaves exactly four
        // entries.
        fragmentList.clear();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        DailyMICFragment dailyMICFragment = null;
        DailySceneFragment dailySceneFragment = null;
        // After a recreation the FragmentManager brings back the fragments it held, so they are
        // found by tag and reused instead of adding duplicates. Any tag not found leaves its
        // variable null, and that fragment is created below.
        if (savedInstanceState != null) {
            dailyTimeFragment = (DailyTimeFragment) fragmentManager.findFragmentByTag(fragmentTag[0]);
            dailyMICFragment = (DailyMICFragment) fragmentManager.findFragmentByTag(fragmentTag[1]);
            dailySceneFragment = (DailySceneFragment) fragmentManager.findFragmentByTag(fragmentTag[2]);
            dailyMusicFragment = (DailyMusicFragment) fragmentManager.findFragmentByTag(fragmentTag[3]);
        }
        if (dailyTimeFragment == null) {
            dailyTimeFragment = new DailyTimeFragment();
        }
        if (dailyMICFragment == null) {
            dailyMICFragment = new DailyMICFragment();
        }
        if (dailySceneFragment == null) {
            dailySceneFragment = new DailySceneFragment();
        }
        if (dailyMusicFragment == null) {
            dailyMusicFragment = new DailyMusicFragment();
        }
        // Insertion order fixes the index of each fragment, so it must match the order of
        // fragmentTag.
        fragmentList.add(dailyTimeFragment);
        fragmentList.add(dailyMICFragment);
        fragmentList.add(dailySceneFragment);
        fragmentList.add(dailyMusicFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack://返回按钮
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dailyTimeFragment is never null here because initFragment creates it in onCreate.
        // Notifications are disabled and the connection dropped only when a subscription exists.
        if (dailyTimeFragment.subscription != null) {
            if (!dailyTimeFragment.subscription.isUnsubscribed()) {
                dailyTimeFragment.subscription.unsubscribe();
            }
            IotApplication.getInstance().enableNotification(false);
            IotApplication.getInstance().disConnect();
        }
    }
}
