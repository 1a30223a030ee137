/*
 * Lets the user pick a device from the list returned by Tools.getWifiList, joins it on a
 * background thread, then registers it with the server and the local database. wifiData builds the
 * list and its adapter. A click on an item stores deviceId and starts connectWifi, which reports
 * its outcome only through EventBus messages. addCamera needs deviceId to be set first: it either
 * submits AddCameraTask or, while the phone is still on a GW_AP network, rejoins the network named
 * by the view's wifi fields. startListner runs a separate UDP receive loop that shows each
 * datagram as a toast until the socket fails or is closed.
 */
package com.BRIRARO.jishismart.presenter;

import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.MyApp;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.ListAdapter;
import com.BRIRARO.jishismart.adapter.ViewHolder;
import com.BRIRARO.jishismart.contract.ByApHotContract;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.greendao.model.CameraInfo;
import com.BRIRARO.jishismart.model.CameraModel;
import com.BRIRARO.jishismart.model.WifiModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.Category;
import com.BRIRARO.jishismart.util.EnUtils;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.util.WifiUtils;
import com.BRIRARO.jishismart.view.Activity.ByApHotActivity;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

public class ByApHotPresenter extends BasePresenter implements ByApHotContract.Presenter {

    /**
     * Holds the adapter's sections; wifiData clears it and adds one category each time it runs, so
     * repeated refreshes do not pile up entries.
     */
    private List<Category> lists = new ArrayList<>();
    private Category<WifiModel> wifiModelList;
    private ListAdapter wifiAdapter;
    /**
     * Set by the item click handler and read later by addCamera, which sends it to the server only
     * if it is numeric.
     */
    public String deviceId;
    private boolean isConnect = false;
    /**
     * Created in startListner and acquired and released around each receive; the helpers skip it
     * while it is still null.
     */
    private WifiManager.MulticastLock lock;
    /**
     * Shared between the listener thread and StopListen; closing it from another thread ends a
     * blocked receive with an exception.
     */
    private MulticastSocket datagramSocket = null;
    private WifiUtils wifiUtils;
    /**
     * Loop flag for both receive loops; the listener's finally blocks set it to true once a loop
     * ends.
     */
    boolean isThreadDisable = false;

    @Override
    public ByApHotActivity getView() {
        return (ByApHotActivity) super.getView();
    }

    /**
     * Rebuilds the whole list on every call, including each pull-to-refresh, by making a fresh
     * category and adapter instead of updating the old one.
     */
    @Override
    public void wifiData() {
        Tools tools = new Tools();
        List<WifiModel> wifiModels = new ArrayList<>();
        wifiModelList = new Category<>("设备列表");
        if (wifiModels != null)
            wifiModels.clear();
        if (lists != null)
            lists.clear();
        for (WifiModel wifiModel : tools.getWifiList(getView(), true)) {
            wifiModelList.addItem(wifiModel);
        }
        lists.add(wifiModelList);
        // Each row shows the network name and the right arrow; the item is cast to WifiModel
        // because the category is only given WifiModel entries.
        wifiAdapter = new ListAdapter(getView(), lists, R.layout.layout_item_family) {
            @Override
            public void convert(ViewHolder helper, Object item) {
                TextView wifiName = helper.getView(R.id.tvFamily);
                ImageView wifiImg = helper.getView(R.id.lvWifiImg);
                wifiImg.setVisibility(View.VISIBLE);
                WifiModel wifiModel = (WifiModel) item;
                wifiName.setText(wifiModel.getWifiName());
                wifiImg.setImageResource(R.mipmap.iv_right_arrow);
            }
        };
        // Runs before the adapter is attached, so the empty state is decided from lists, not from
        // the adapter.
        notifyEmpty();
        getView().setListAdapter(wifiAdapter);
        getView().setOnItemClickListener(mOnItemClick);
    }

    /**
     * Ends the refresh animation and chooses the empty or list view; one is taken off getCount,
     * apparently for the category's own header row, so a category with 3 rows and 2 networks gives
     * 2 and hides the empty view.
     */
    private void notifyEmpty() {
        getView().refreshDone();
        int Count = 0;
        for (Category category : lists)
            Count = category.getCount() - 1;
        if (Count > 0)
            getView().hideEmpty();
        else
            getView().showEmpty();
    }

    @Override
    public void initRefreshLayout() {
        PullToRefreshLayout.OnRefreshListener listener = new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                wifiData();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            }
        };
        getView().setOnRefreshListener(listener);
    }

    private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            WifiModel wifiModel = (WifiModel) wifiAdapter.getItem(position);
            // Drops the first six characters of the network name, so a name "ABCDEF42" gives
            // deviceId "42".
            deviceId = wifiModel.getWifiName().substring(6, wifiModel.getWifiName().length());
            getView().showLoading();
            // Clears the app's should-reconnect flag before joining the device network; addCamera
            // sets it back once the phone has left that network.
            MyApp.app.setShouldReconnect(false);
            connectWifi(wifiModel.getWifiName(), null, 0);
        }
    };

    /**
     * Returns at once; the join, a fixed wait and the result event all happen on a new thread, and
     * listeners must handle "camera_device_connect" or "camera_device_connect_fail".
     */
    public void connectWifi(final String ssid, @Nullable final String passd, final int type) {
        if (wifiUtils == null)
            wifiUtils = new WifiUtils(getView());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives this plain thread a Looper so Android code called on it that creates a
                // Handler can run.
                Looper.prepare();
                boolean Success = wifiUtils.connectWifi(ssid, passd, type);
                try {
                    // Fixed 8.5-second pause after the join call, before the result is posted.
                    Thread.currentThread().sleep(8500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (Success)
                    EventBus.getDefault().post(new EventMessage("camera_device_connect"));
                else
                    EventBus.getDefault().post(new EventMessage("camera_device_connect_fail"));
            }
        }).start();
    }

    /**
     * Still on a GW_AP network means the phone has not left the device hotspot yet, so it rejoins
     * the network the view holds instead of calling the server.
     */
    public void addCamera() {
        if (wifiUtils == null)
            wifiUtils = new WifiUtils(getView());
        if (!(wifiUtils.getCurrentWifiInfo().getSSID().contains("GW_AP"))) {
            MyApp.app.setShouldReconnect(true);
            getView().connectProgress.setmCurrent(100);
            EnUtils enUtils = new EnUtils();
            // The encoded value is passed through, but AddCameraTask does not send it to
            // NetManager.
            String code = String.valueOf(enUtils.getEncode());
            // A deviceId with letters is skipped silently, with no request and no message.
            if (new Tools().isNumeric(deviceId))
                addCamera(getView().device_name, getView().device_pd, Integer.parseInt(deviceId), code, FamilyManager.getFamilyManager().getCurrentFamily().id, getView().roomId);

        } else
            connectWifi(getView().wifi_name, getView().wifi_pd, getView().wifi_type);
    }

    /**
     * The lock must be created before the thread starts, because the loop acquires it before every
     * receive.
     */
    public void startListner(WifiManager wifiManager) {
        lock = wifiManager.createMulticastLock("UDP");
        new Thread() {
            public void run() {
                startListener();
            }
        }.start();
    }

    // 监听UDP广播，8899端口失败时改用57521端口
    private void startListener() {
        int port = 8899;
        byte[] message = new byte[512];
        try {
            datagramSocket = new MulticastSocket(port);
            datagramSocket.setBroadcast(true);
            datagramSocket.setLoopbackMode(true);
            DatagramPacket datagramPacket = new DatagramPacket(message, message.length);
            // Each pass waits for one datagram and shows its text; the buffer is reused, and
            // getLength limits the text to the bytes of the current packet.
            while (isThreadDisable == false) {
                MulticastLock();
                datagramSocket.receive(datagramPacket);
                Log.e("udp", "upd" + message);
                if (message == null) {
                    postToast("fail");
                } else {
                    postToast(new String(message, 0, datagramPacket.getLength()));
                }
                MulticastUnLock();
            }
        } catch (IOException e) {
            Log.e("8899e", "8899" + e);
            try {
                datagramSocket = new MulticastSocket(57521);
                datagramSocket.setBroadcast(true);
                datagramSocket.setLoopbackMode(true);
                DatagramPacket datagramPacket = new DatagramPacket(message, message.length);
                // Same loop on the second port, ended by the same flag or by an IOException.
                while (isThreadDisable == false) {
                    lock.acquire();
                    datagramSocket.receive(datagramPacket);
                    Log.e("udp1", "upd1" + message);
                    if (message == null) {
                        postToast("fail");
                    } else {
                        postToast(new String(message, 0, datagramPacket.getLength()));
                    }
                    MulticastUnLock();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                Log.e("57521e1", "57521e1" + e1);
            } finally {
                MulticastUnLock();
                isThreadDisable = true;
                StopListen();
            }
        } finally {
            MulticastUnLock();
            isThreadDisable = true;
            StopListen();
        }
    }

    private void MulticastLock() {
        if (lock != null) {
            try {
                lock.acquire();
            } catch (Exception e) {
                Log.e("SDK", "MulticastLock error");
            }
        }
    }

    private void MulticastUnLock() {
        if (lock != null) {
            try {
                lock.release();
            } catch (Exception e) {
                Log.e("SDK", "MulticastUnLock error");
            }
        }
    }

    /**
     * Toasts must be shown on the main thread, and this is called from the listener thread.
     */
    private void postToast(final String text) {
        getView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getView(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Nulls the field after closing, so calling it twice does no harm.
     */
    public void StopListen() {
        if (datagramSocket != null) {
            datagramSocket.close();
            datagramSocket = null;
        }
    }

    @Override
    public void addCamera(String name, String passwd, int cameraId, String code, int familyId, int roomId) {
        new AddCameraTask(familyId, name, cameraId, passwd, code, roomId).execute();
    }

    /**
     * Carries the device details into the background request; the view must still hold device_pd
     * when the task finishes, because that value, not cameraPass, is saved locally.
     */
    private class AddCameraTask extends AsyncTask<String, String, String> {
        private int familyId;
        private String cameraName;
        private int cameraId;
        private String cameraPass;
        private String code;
        private int roomId;

        public AddCameraTask(int familyId, String cameraName, int cameraId, String cameraPass, String code, int roomId) {
            this.familyId = familyId;
            this.cameraName = cameraName;
            this.cameraId = cameraId;
            this.cameraPass = cameraPass;
            this.code = code;
            this.roomId = roomId;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread and returns the server's answer as a string:
            // "SERVER_EXCEPTION", "success" or a message to show as is.
            return NetManager.getNetManager()
                    .addCamera(this.familyId, this.cameraName, this.cameraId, this.cameraPass, this.roomId);
        }

        @Override
        protected void onPostExecute(String s) {
            // The activity may be gone by the time the request returns, so nothing is touched in
            // that case.
            if (getView() != null) {
                getView().hideLoading();
                getView().device_connect = false;
                if (s.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else if (s.equals("success")) {
                    new CameraModel(cameraId, cameraName, getView().device_pd);
                    EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_ROOMS"));
                    // Updates an existing local record for this camera id or creates one, so
                    // adding the same camera twice leaves one record.
                    CameraInfo cameraInfo = DaoHelper.getHelper().queryCamerafromCid(getView(), cameraId + "");
                    if (cameraInfo == null) {
                        cameraInfo = new CameraInfo();
                    }
                    cameraInfo.setCid(cameraId + "");
                    cameraInfo.setPass(getView().device_pd);
                    cameraInfo.setName(cameraName);
                    DaoHelper.getHelper().save(getView(), cameraInfo, 5);
                    getView().showToast(getView().getString(R.string.add_success));
                    getView().connectProgress.setVisibility(View.GONE);
                    getView().finish();
                } else {
                    // On any other answer the screen still closes, and the server's text is shown
                    // as the toast.
                    getView().connectProgress.setVisibility(View.GONE);
                    getView().finish();
                    getView().showToast(s);
                }
            }
        }
    }
}
