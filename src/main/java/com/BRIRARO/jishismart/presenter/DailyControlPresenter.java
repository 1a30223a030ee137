/*
 * Finds and logs in to a mesh lamp over Bluetooth LE for DailyControlActivity, and reads the
 * device's audio library for a music list. The scan callback records every advertisement into
 * rssilist and Bluetoothlist, keeps a MAC-deduplicated copy in meshBluetoothlist and, in
 * development mode, fills a device picker. When the scan times out, preLogin picks the strongest
 * target device and calls LightLogin, whose result goes through handler to show the controls or
 * close the screen. In development mode setAdapter must build the picker dialog before scan
 * results arrive, because onLeScan and onScanTimeout use its adapter and title.
 */
package com.BRIRARO.jishismart.presenter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.LightDeviceAdapter;
import com.BRIRARO.jishismart.contract.DailyControlContract;
import com.BRIRARO.jishismart.model.BluetoothDeviceModel;
import com.BRIRARO.jishismart.model.LightMusicModel;
import com.BRIRARO.jishismart.util.Manager.LightManager;
import com.BRIRARO.jishismart.view.Activity.DailyControlActivity;
import com.BRIRARO.jishismart.widget.MListDialog;
import com.gartalin.mesh.IotApplication;
import com.gartalin.mesh.MeshAdDataUtil;
import com.gartalin.mesh.MeshLogin;
import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.ListScanCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DailyControlPresenter extends BasePresenter implements DailyControlContract
        .Presenter {


    /**
     * Set by preLogin when a target device is chosen, and checked afterwards to decide whether to
     * report a failed scan.
     */
    private boolean istarget = false;
    /**
     * Absolute RSSI of every advertisement seen, one entry per onLeScan call, so smaller numbers
     * mean stronger signals; preLogin sorts it to try the strongest first.
     */
    private List<Integer> rssilist = new ArrayList<>();
    /**
     * One model per advertisement, with repeats of the same device included; preLogin matches it
     * against rssilist and getcurrentMesh checks mesh addresses against it.
     */
    private List<BluetoothDeviceModel> Bluetoothlist = new ArrayList<>();
    /**
     * Scanned devices kept once per MAC address; after login they are searched for other devices
     * sharing the logged-in mesh address.
     */
    private List<BluetoothDeviceModel> meshBluetoothlist = new ArrayList<>();
    /**
     * Devices shown in the development-mode picker: only those that pass isTargetDevice, each
     * added once.
     */
    private List<BluetoothDevice> Devicelist = new ArrayList<>();
    private LightDeviceAdapter lightDeviceAdapter;
    private MListDialog.Builder mListDialog;
    /**
     * Shared parser whose analysis(bytes) overwrites its state, so getMeshAddress and the flag
     * checks must be read right after the matching analysis call.
     */
    private MeshAdDataUtil util = new MeshAdDataUtil();
    /**
     * Becomes true when a development-mode scan ends; until then the picker's confirm button does
     * nothing.
     */
    public boolean iscanClick = false;
    private int currentMeshaddress;

    @Override
    public DailyControlActivity getView() {
        return (DailyControlActivity) super.getView();
    }

    /**
     * Reads all external audio entries, ordered by title key, and copies id, title, artist,
     * duration, size and file path into models. The loop moves the cursor one row before each
     * read, and a row whose artist is "<unknown>" is dropped only after that move, so skipping it
     * does not shift the rows that follow.
     */
    public List<LightMusicModel> getMusic() {
        Cursor cursor = getView().
                getContentResolver().
                query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore
                        .Audio.Media.TITLE_KEY);
        List<LightMusicModel> musicModelList = new ArrayList<>();
        for (int i = 0; i < cursor.getCount(); i++) {
            LightMusicModel musicInfo = new LightMusicModel();
            cursor.moveToNext();
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media
                    .ARTIST));
            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media
                    .DURATION));
            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
            String url = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            if ("<unknown>".equals(artist)) {
                continue;
            }
            musicInfo.setId(id);
            musicInfo.setTitle(title);
            musicInfo.setArtist(artist);
            musicInfo.setDuration(duration);
            musicInfo.setSize(size);
            musicInfo.setPath(url);
            musicModelList.add(musicInfo);
        }
        cursor.close();
        return musicModelList;
    }
    /**
     * Turns each model into a map keyed "title", "Artist", "duration", "size" and "path", with the
     * case exactly as written, and the numbers as decimal strings; an empty input gives an empty
     * list.
     */
    public List<HashMap<String, String>> setListAdpter(List<LightMusicModel> musicInfos) {
        List<HashMap<String, String>> mp3list = new ArrayList<HashMap<String, String>>();

        for (LightMusicModel mp3Info : musicInfos) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("title", mp3Info.getTitle());
            map.put("Artist", mp3Info.getArtist());
            map.put("duration", String.valueOf(mp3Info.getDuration()));
            map.put("size", String.valueOf(mp3Info.getSize()));
            map.put("path", mp3Info.getPath());
            mp3list.add(map);
        }
        return mp3list;
    }
    /**
     * Stops scanning, then starts the mesh login unless the activity is already destroyed. Neither
     * callback finishes the screen itself; each posts what=0 (success) or what=1 (failure) to
     * handler.
     */
    public void LightLogin(BluetoothDevice device) {
        getView().stopScan();
        final DailyControlActivity dailyControlActivity = getView();
        if(!dailyControlActivity.isDestroyed()){
            IotApplication.getInstance().login(device, "123", new MeshLogin.LoginCallback() {
                @Override
                public void onSuccess(String msg) {
                    Toast.makeText(getView(), getView().getResources().getString(R.string
                            .light_login_success), Toast.LENGTH_SHORT).show();
                    // isTargetDevice stored the chosen device's mesh address in LightManager; any
                    // other scanned device (different MAC) advertising that same address is sent a
                    // fresh one from getcurrentMesh.
                    for (BluetoothDeviceModel devices : meshBluetoothlist) {
                        if (LightManager.getLightManager().getMeshAddress() == devices
                                .getMeshadress()) {
                            if(!devices.getDevice().getAddress().equals(LightManager.getLightManager()
                                    .getCurrentdevice().getDevice().getAddress())) {
                                IotApplication.getInstance().changeMeshAddress(getcurrentMesh(), new BleCharacterCallback() {
                                    @Override
                                    public void onSuccess(BluetoothGattCharacteristic characteristic) {

                                    }

                                    @Override
                                    public void onFailure(BleException exception) {

                                    }
                                });
                            }
                        }
                    }
                    Log.d("fft", "登陆成功");
                // Handing off to handler runs initView and hideLoading on the handler's thread
                // instead of inside the login callback.
                Message message = new Message();
                message.what = 0;
                handler.sendMessage(message);
                }

                @Override
                public void onFailed(String error) {
                    if(!dailyControlActivity.isDestroyed()) {
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                        Log.d("fft", "登陆失败" + error);
                        Toast.makeText(getView(), getView().getResources().getString(R.string
                                .light_login_filed), Toast.LENGTH_LONG).show();
                    }

                }
            });
        }

    }

    /**
     * Made with the no-argument constructor, so it runs on the looper of the thread that builds
     * the presenter. what=0 shows the controls and what=1 closes the screen; both are skipped once
     * the activity is destroyed.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DailyControlActivity dailyControlActivity = getView();
            switch (msg.what){
                case 0:
                    if(!dailyControlActivity.isDestroyed()) {
                        getView().initView();
                        getView().hideLoading();
                    }
                    break;
                case 1:
                    if(!dailyControlActivity.isDestroyed()) {
                        getView().hideLoading();
                        getView().finish();
                    }
                    break;
            }
        }
    };
    /**
     * Chooses the device to log in to after a scan. Sorting ascending puts the strongest signal
     * first because values are absolute: readings -45, -70, -62 are stored as 45, 70, 62 and tried
     * as 45, 62, 70. For each value, the first Bluetoothlist entry with that RSSI that passes
     * isTargetDevice becomes the current device and is logged in to, and the method returns at
     * once, leaving both lists filled. If none qualifies, an error toast is shown and the screen
     * closes.
     */
    public void preLogin() {
        final DailyControlActivity dailyControlActivity = getView();
        Log.d("bluetoothDevice", "onScanTimeout: " + rssilist.size());
        if(!dailyControlActivity.isDestroyed()) {
                Collections.sort(rssilist);

                for (int i = 0; i < rssilist.size(); i++) {
                    for (int j = 0; j < Bluetoothlist.size(); j++) {
                        Log.d("bluetoothDevice", String.valueOf(rssilist
                                .get(i)) + "rssi和Bluetoothlist的rssi:" + Bluetoothlist.get(j).getRssi());
                        // isTargetDevice runs only after the RSSI matches, and it overwrites
                        // LightManager's mesh address, so after the return that address belongs to
                        // the selected device.
                        if (rssilist.get(i) == Bluetoothlist.get(j).getRssi() && isTargetDevice
                                (Bluetoothlist.get(j).getRssi(), Bluetoothlist.get(j).getBytes
                                        ())) {
                            istarget = true;
                            BluetoothDeviceModel device = Bluetoothlist.get(j);
                            LightManager.getLightManager().setCurrentdevice(device);
                            LightLogin(device.getDevice());
                            return;
                        }

                    }

                }
                if (!istarget) {
                    Toast.makeText(getView(), getView().getResources().getString(R
                            .string.light_scan_erro), Toast.LENGTH_SHORT).show();
                    getView().finish();
                    getView().hideLoading();
                }
            rssilist.clear();
            Bluetoothlist.clear();
         } else{
            rssilist.clear();
            Bluetoothlist.clear();
        }
    }

    // Picks a random mesh address not used by any scanned device
    public int getcurrentMesh(){
        // Values run from 0 to 254, since Math.random() * 255 is truncated; on a clash the method
        // calls itself for a new draw.
        boolean isexit = false;
        int randomAddress = (int) (Math.random() * 255);
        for (BluetoothDeviceModel bdm : Bluetoothlist) {
            if (randomAddress ==     bdm.getMeshadress()) {
                isexit = true;
                break;
            }
        }
        if(isexit) {
            return getcurrentMesh();
        }else{
            Log.d("meshaddress", "getcurrentMesh: "+randomAddress);
            return randomAddress;
        }
    }


    /**
     * Scan callback handed to the BLE library with 3000 as its timeout; onScanTimeout decides what
     * happens when the scan ends.
     */
    public ListScanCallback callback = new ListScanCallback(3000) {
        @Override
        public void onDeviceFound(BluetoothDevice[] devices) {

        }
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
            Log.d("bluetoothDevice", "onLeScan: " + rssi + "bluetoothDevicename:" +
                    bluetoothDevice.getName() + bluetoothDevice.getAddress());
            // Each advertisement appends one RSSI and one model, so both lists grow in step and
            // can hold the same device several times.
            rssilist.add(Math.abs(rssi));
            // Parsed first so that getMeshAddress below reports this advertisement's address.
            util.analysis(bytes);
            BluetoothDeviceModel model = new BluetoothDeviceModel();
            model.setDevice(bluetoothDevice);
            model.setRssi(Math.abs(rssi));
            model.setBytes(bytes);
            model.setMeshadress(util.getMeshAddress());
            Bluetoothlist.add(model);
            // meshBluetoothlist keeps the first model seen for each MAC address; later
            // advertisements from the same device are not added.
            if(meshBluetoothlist.size()>0){
                boolean isexit = false;
                for(BluetoothDeviceModel bdm: meshBluetoothlist){
                    if(bdm.getDevice().getAddress().equals(model.getDevice().getAddress())){
                        isexit = true;
                        break;
                    }
                }
                if(!isexit){
                    meshBluetoothlist.add(model);
                }
            }else{
                meshBluetoothlist.add(model);
            }
            // In development mode the picker lists each target device once; lightDeviceAdapter
            // must already exist from setAdapter.
            if (getView().is_development) {
                if (!Devicelist.contains(bluetoothDevice)) {
                    if (isTargetDevice(rssi, bytes)) {
                        Devicelist.add(bluetoothDevice);
                        lightDeviceAdapter.notifyDataSetChanged();
                    }

                }
            }
        }

        @Override
        public void onScanTimeout() {
            // Normal mode logs in on its own; development mode only marks the scan finished and
            // waits for the user to confirm in the picker.
            if (!getView().is_development) {
                preLogin();
            } else {
                changeTitle("搜索完成");
                iscanClick = true;
            }
        }

    };

    /**
     * A device qualifies when its absolute RSSI is under 80 (-75 passes, -80 does not) and its
     * advertisement parses as both a mesh device and an encrypted device. Each call that passes
     * the RSSI test also stores the parsed mesh address in LightManager, even when the device then
     * fails the flag checks.
     */
    public boolean isTargetDevice(int rssi, byte[] bytes) {
        boolean isTarget = false;
        if (Math.abs(rssi) < 80) {
            util.analysis(bytes);
            LightManager.getLightManager().setMeshAddress(util.getMeshAddress());
            if (util.isMeshDevice() && util.isEncryptDevice()) {
                isTarget = true;
            }
        }
        return isTarget;
    }
    @Override
    public void setAdapter() {
        lightDeviceAdapter = new LightDeviceAdapter(getView(), Devicelist);
        mListDialog = new MListDialog.Builder(getView());
        mListDialog.create();
        mListDialog.setTitle("正在搜索设备...");
        mListDialog.setAdapter(lightDeviceAdapter);
        mListDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (iscanClick) {
                    dialog.dismiss();
                    getView().showLoading();
                    preLogin();
                }
            }
        });
        mListDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getView().finish();
            }
        });
        mListDialog.create().show();
    }

    /**
     * Needs setAdapter to have created mListDialog first.
     */
    public void changeTitle(String title) {
        mListDialog.changeTitle(title);
    }
}
