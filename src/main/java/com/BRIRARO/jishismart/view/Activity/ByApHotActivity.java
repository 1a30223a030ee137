/*
 * Runs AP-mode camera setup. The screen reads the target Wi-Fi and camera details from its launch
 * extras, lets the presenter fill and refresh the list, and reacts to EventBus messages. A
 * "camera_device_connect" event first sends the Wi-Fi data over UDP port 8899. When myhandler gets
 * result 100 for the presenter's deviceId, it stops that exchange, shows the progress ring, sets
 * device_connect and asks the presenter to reconnect the phone to the given Wi-Fi. After that, a
 * further "camera_device_connect" event, or a packet on the UDPHelper listener, calls addCamera. A
 * timer posts "0x88" every 2 s to advance the ring.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.ByApHotContract;
import com.BRIRARO.jishismart.presenter.ByApHotPresenter;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.UDPHelper;
import com.BRIRARO.jishismart.widget.CircleProgressView;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;
import com.BRIRARO.jishismart.widget.PullableListView;
import com.p2p.core.utils.MyUtils;
import com.p2p.core.utils.UDPApHander;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ByApHotActivity extends BaseActivity implements ByApHotContract.View {


    private TextView emptyTv;
    private PullToRefreshLayout layoutRefresh;
    private PullableListView wifiList;
    private ImageView Exit;
    public CircleProgressView connectProgress;
    /**
     * Filled by getData from the launch extras. They are then read by sendWifiData and passed to
     * connectWifi.
     */
    public String wifi_name,//需要连接的wifi名称
            device_name,//摄像头名称
            wifi_pd,//需要连接的wifi密码
            device_pd;//摄像头账号密码
    public int wifi_type,//需要连接的wifi格式
               roomId;//需要将摄像头绑定的地点
    /**
     * Becomes true only when the camera replies with result 100. It decides whether a
     * "camera_device_connect" event sends the Wi-Fi data or adds the camera. It also decides
     * whether a full progress ring ends the screen as a failure.
     */
    public boolean device_connect=false;
    /**
     * Drives the progress task below. It is cancelled in onDestroy, and a cancelled Timer cannot
     * be scheduled again.
     */
    Timer timer=new Timer();
    public UDPHelper mHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new ByApHotPresenter());
        // EventBus throws if the same subscriber is registered twice, so the call is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setContentView(R.layout.layout_byaphot);
        initUi();
        // The fields are read before the timer and the UDP listener start, so no event handler
        // sees them unset.
        getData();
        getPresenter().wifiData();
        getPresenter().initRefreshLayout();
        // The first tick comes after 1 s and later ones every 2 s. With one step per tick, a shown
        // ring goes from 0 to 100 in about 200 s.
        timer.schedule(task,1000,2000 );
        udpMonitor();

    }
                /**
         * 定时发送进度刷新事件
         */
        TimerTask task=new TimerTask() {
            @Override
            public void run() {
                // Posted from the timer thread. The subscriber uses ThreadMode.MAIN, so handling
                // happens on the UI thread.
                EventBus.getDefault().post(new EventMessage("0x88"));
            }
        };

    @Override
    public ByApHotPresenter getPresenter() {
        return (ByApHotPresenter) super.getPresenter();
    }

    private void initUi() {
        connectProgress=(CircleProgressView)findViewById(R.id.connect_deep);
        emptyTv = (TextView) findViewById(R.id.deviceWifi);
        Exit = (ImageView) findViewById(R.id.ivRoomBack);
        layoutRefresh = (PullToRefreshLayout) findViewById(R.id.layoutRefresh);
        wifiList = (PullableListView) findViewById(R.id.lvPullable);
        wifiList.setPullDown(true);
        Exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void showEmpty() {
        emptyTv.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmpty() {
        emptyTv.setVisibility(View.GONE);
    }

    @Override
    public void setListAdapter(ListAdapter listAdapter) {
        wifiList.setAdapter(listAdapter);
    }

    @Override
    public void refreshDone() {
        layoutRefresh.refreshFinish(0);
    }

    @Override
    public void setOnRefreshListener(PullToRefreshLayout.OnRefreshListener onRefreshListener) {
        layoutRefresh.setOnRefreshListener(onRefreshListener);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        wifiList.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void getData() {
        // Expects the launching intent to carry all six extras. A missing string reads as null and
        // a missing int as 0.
        Bundle data = getIntent().getExtras();
        wifi_name = data.getString("wifi_name");
        wifi_pd = data.getString("wifi_pd");
        device_name = data.getString("device_name");
        device_pd = data.getString("device_pd");
        wifi_type=data.getInt("wifi_type");
        roomId=data.getInt("roomId");

    }
    /**
     * ap配网，发送wifi密码；
     */
    public void sendWifiData(){
        // The packet combines the presenter's deviceId with the target Wi-Fi and the camera
        // password. It goes to the AP device address that MyUtils reports.
        byte[] data=MyUtils.getApSendWifi(getPresenter().deviceId,wifi_name,wifi_pd
                ,wifi_type,device_pd );
        try {
            // The listener on 8899 and the reply handler are set before sending, so a fast reply
            // is not lost. Any failure here is logged and shown to the user.
            UDPApHander.getInstance(this).startListner(8899);
            UDPApHander.getInstance(this).setHandler(myhandler);
            UDPApHander.getInstance(this).send(data,8899,MyUtils.getAPDeviceIp(this),getPresenter().deviceId);
        } catch (Exception e) {
            e.printStackTrace();
            hideLoading();
            Toast.makeText(ByApHotActivity.this, "连接出错", Toast.LENGTH_SHORT).show();
        }
    }

    public final Handler myhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // Result 0 is ignored, 0xff means the device is unsupported, and 100 means the camera
            // joined the Wi-Fi. Any other value does nothing.
            int result = data.getInt("result");
            String deviceId=data.getString("deviceId");

            // If either id is missing or blank, the reply cannot be matched, so sending and
            // listening are stopped.
            if (isNullOrEmpty(deviceId)||isNullOrEmpty(getPresenter().deviceId)){
                Toast.makeText(ByApHotActivity.this, "连接出错", Toast.LENGTH_SHORT).show();
                UDPApHander.getInstance(ByApHotActivity.this).stopSend();
                UDPApHander.getInstance(ByApHotActivity.this).StopListen();
                return;
            }

            // Replies carrying another device's id are dropped.
            if (deviceId.equals(getPresenter().deviceId)&&result!=0){

                if (result==0xff){
                    Toast.makeText(ByApHotActivity.this, "设备不支持", Toast.LENGTH_SHORT).show();
                    UDPApHander.getInstance(ByApHotActivity.this).stopSend();
                    UDPApHander.getInstance(ByApHotActivity.this).StopListen();

                }
                else if (result==100){
                    // The AP exchange is stopped before the presenter switches the phone to the
                    // home Wi-Fi.
                    UDPApHander.getInstance(ByApHotActivity.this).stopSend();
                    UDPApHander.getInstance(ByApHotActivity.this).StopListen();
                    hideLoading();
                    connectProgress.setVisibility(View.VISIBLE);
                    // The ring restarts from 0 so the "0x88" ticks count the full wait for the
                    // camera to be added.
                    connectProgress.setmCurrent(0);
                    device_connect=true;
                    //摄像机连接上家里的wifi后,app连接指定的wifi
                    getPresenter().connectWifi(
                            wifi_name,wifi_pd,wifi_type);
                }
                }
            }
        };
    /**
     * 判断字符串是不是为空
     */
    private boolean isNullOrEmpty(@Nullable String inputString) {
        if (inputString == null) return true;
        // A whitespace-only string counts as empty, because "  " trims to "".
        if (inputString.trim().equals("")) return true;
        return false;
    }
    private void udpMonitor() {
        // A second listener on the same port 8899. Any packet it delivers triggers addCamera once
        // the presenter has a deviceId.
        mHelper =new UDPHelper(ByApHotActivity.this,8899);
        mHelper.setCallBack(new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg != null && msg.what == UDPHelper.HANDLER_MESSAGE_RECEIVE_MSG) {
                    if (getPresenter().deviceId != null) {
                        getPresenter().addCamera();
                    }
                }else {
                    // Any other message, including a null one, shows "fail".
                    Toast.makeText(ByApHotActivity.this, "fail", Toast.LENGTH_SHORT).show();
                }
            }
        });
        mHelper.StartListen();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventMessage eventMessage) throws InterruptedException {
        String action = eventMessage.getAction();
        if ("0x88".equals(action)) {
            // The bar counts up only while it is shown. At 100 it gives up only if the device
            // never reported success, or if the count itself reached 100 (the camera was not
            // added in time); addCamera sets 100 while the camera is being added.
            if (connectProgress.getVisibility() == View.VISIBLE && connectProgress.getmCurrent() < 100) {
                // Example: at 99 a tick sets 100 and clears device_connect. The next tick, 2 s
                // later, takes the failure branch and closes the screen.
                connectProgress.setmCurrent(connectProgress.getmCurrent() + 1);
                if (connectProgress.getmCurrent() >= 100) {
                    device_connect = false;
                }
            } else if (connectProgress.getVisibility() == View.VISIBLE && connectProgress.getmCurrent() >= 100 && !device_connect) {
                Toast.makeText(this, "配网失败", Toast.LENGTH_LONG).show();
                finish();
            }
        }
             else if (action.equals("camera_device_connect")) {
                 // Before the camera has reported success, this event sends the Wi-Fi data. After
                 // success it adds the camera instead.
                 if (!device_connect){
                     sendWifiData();
                 }
                 else if (device_connect){
                     getPresenter().addCamera();

                 }
        }

            else if (action.equals("camera_device_connect_fail")) {
                // The presenter reports a failed connection, so the loading state is dropped and
                // the user is told to retry later.
                hideLoading();
                Toast.makeText(ByApHotActivity.this, "网络繁忙,请稍后再试", Toast.LENGTH_SHORT).show();

        }
            }
            @Override
            protected void onDestroy() {
                // Teardown stops both UDP exchanges and the ticking before unregistering from
                // EventBus. Removing pending handler messages keeps a late reply from reaching the
                // finished screen.
                UDPApHander.getInstance(this).stopSend();
                UDPApHander.getInstance(this).StopListen();
                task.cancel();
                timer.cancel();
                EventBus.getDefault().unregister(this);//反注册EventBus
                if (mHelper != null) {
                    mHelper.StopListen();
                }
                myhandler.removeCallbacksAndMessages(null);
                super.onDestroy();
            }
}
