/*
 * Builds and sends the device part of a scene. Devices of the current family that can join a scene
 * are split across three grids: candidates, devices to switch on, and devices to switch off.
 * Tapping a device moves it between the grids. The open and close lists are then grouped by
 * gateway into operate maps and sent over MQTT, one scene per gateway. In update mode the grids
 * start from the current scene's devices. Saving then adds, updates or deletes the per-gateway
 * scenes so each gateway matches the edit. getIntent must run before saving, because it supplies
 * the scene name.
 */
package com.BRIRARO.jishismart.presenter;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.SimpleDevAdapter;
import com.BRIRARO.jishismart.contract.AddSceneDevContract;
import com.BRIRARO.jishismart.model.BaseSceneModel;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.GatewayModel;
import com.BRIRARO.jishismart.model.SceneModel;
import com.BRIRARO.jishismart.model.manager.DeviceManager;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.SceneManager;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.view.Activity.AddSceneDevActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddSceneDevPresenter extends BasePresenter implements AddSceneDevContract.Presenter {
    /**
     * The three adapters' lists are the editing state that the click listeners change and that
     * addScene and updateScene read back.
     */
    private String sceneName;
    private SimpleDevAdapter sceneDevAdapter, openAdapter, closeAdapter;

    @Override
    public AddSceneDevActivity getView() {
        return (AddSceneDevActivity) super.getView();
    }

    @Override
    public void getIntent() {
        // Carries the "name_picture" string built by AddScenePresenter.
        sceneName = getView().getIntent().getStringExtra("sceneName");
    }

    @Override
    public void initDevice() {
        // Candidates are taken from every gateway of the current family, not only the selected
        // one.
        List<DeviceModel> listDevice = new ArrayList<>(); //定义listDevice添加可以场景联动的设备
        for (GatewayModel gatewayModel : FamilyManager.getFamilyManager().getCurrentFamily().gateways) {
            for (DeviceModel deviceModel : gatewayModel.devices) {
                if (DeviceManager.getDeviceManager().isAvailableForCombo(deviceModel.type)) { //过滤掉不能集成的设备
                    listDevice.add(deviceModel);
                }
            }
        }

        // When editing, each candidate that already belongs to the current scene is moved into the
        // open or close grid before display.
        if (getView().isupdate) {
            List<DeviceModel> openlistDevice = new ArrayList<>();
            List<DeviceModel> closelistDevice = new ArrayList<>();
            for (DeviceModel dm : listDevice) {//遍历可联动的设备
                SceneModel sceneModel = SceneManager.getSceneManager().getCurrentSceneModel();
                for (int i = 0; i < sceneModel.listBase.size(); i++) {
                    BaseSceneModel baseScene = sceneModel.listBase.get(i);
                    for (HashMap<String, Object> hashMap : baseScene.devices) {//遍历数组，查找对应位置的设备，然后添加对应位置
                        DeviceModel deviceModel = (DeviceModel) hashMap.get("device");
                        // Devices are matched by mac plus lightIndex, because several light
                        // channels can share one mac.
                        if (dm.mac.equals(deviceModel.mac) && dm.lightIndex == deviceModel.lightIndex) {//同一设备，就放到同一个设置可见数组里面
                            // Curtains are decoded from operate2: 0 means open and any other value
                            // means close. For example, an entry with operate2 1 goes to the close
                            // grid.
                            if (dm.type.equals("curtain")) {//如果是窗帘，计算operate与operate2
                                int operate = (int) hashMap.get("operate2");//从字面意思来看，用operate2
                                if (operate == 0) {//开
                                    openlistDevice.add(dm);
                                } else {//停，关
                                    closelistDevice.add(dm);
                                }
                            } else {//如果不是窗帘
                                // Other devices use operate: 1 means on, and any other value means
                                // off.
                                if ((int) hashMap.get("operate") == 1) {//1就是开
                                    openlistDevice.add(dm);
                                } else {//0就是关
                                    closelistDevice.add(dm);
                                }
                            }
                        }
                    }
                }
            }

            // Removing the placed devices leaves only unassigned devices in the candidate grid.
            listDevice.removeAll(openlistDevice);
            listDevice.removeAll(closelistDevice);
            sceneDevAdapter = new SimpleDevAdapter(getView(), listDevice);
            getView().setGridViewAdapter(sceneDevAdapter);
            // The empty state depends only on the candidate grid, so it can show while the open or
            // close grids still have items.
            if (listDevice.size() > 0) {
                getView().hideEmpty();
            } else {
                getView().showEmpty();
            }

            openAdapter = new SimpleDevAdapter(getView(), openlistDevice);
            getView().setOpenAdapter(openAdapter);

            closeAdapter = new SimpleDevAdapter(getView(), closelistDevice);
            getView().setCloseAdapter(closeAdapter);

        } else {
            sceneDevAdapter = new SimpleDevAdapter(getView(), listDevice);
            getView().setGridViewAdapter(sceneDevAdapter);
            if (listDevice.size() > 0) {
                getView().hideEmpty();
            } else {
                getView().showEmpty();
            }
            // The adapters get fresh mutable lists, because the listeners add and remove items
            // directly on adapter.list.
            openAdapter = new SimpleDevAdapter(getView(), new ArrayList<>());
            getView().setOpenAdapter(openAdapter);
            closeAdapter = new SimpleDevAdapter(getView(), new ArrayList<>());
            getView().setCloseAdapter(closeAdapter);
        }

        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //选择一个设备
                final DeviceModel deviceModel = sceneDevAdapter.list.get(position);
                // Only a device whose gateway reports online == 1 can be assigned. Any other value
                // just shows the offline toast.
                if (deviceModel.gateway.online == 1) { //gateway处于在线状态
                    View v = getView().getLayoutInflater().inflate(R.layout.layout_scene_dev_menu, null);
                    // Tapping outside dismisses the dialog and leaves the device in the candidate
                    // grid.
                    final MAlertDialog.Builder builder = new MAlertDialog.Builder(getView()).setContentView(v).setCanceledOnTouchOutside(true);
                    final MAlertDialog dialog = builder.create();

                    Button btnOpen = (Button) v.findViewById(R.id.btnOpen);
                    btnOpen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // A move removes from one list and adds to the other, then notifies
                            // both adapters, so a device sits in one grid at a time.
                            sceneDevAdapter.list.remove(deviceModel);
                            sceneDevAdapter.notifyDataSetChanged();
                            openAdapter.list.add(deviceModel);
                            openAdapter.notifyDataSetChanged();
                        }
                    });
                    Button btnClose = (Button) v.findViewById(R.id.btnClose);
                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            sceneDevAdapter.list.remove(deviceModel);
                            sceneDevAdapter.notifyDataSetChanged();
                            closeAdapter.list.add(deviceModel);
                            closeAdapter.notifyDataSetChanged();
                        }
                    });
                    dialog.show();
                } else {
                    getView().showToast(R.string.gate_offline);
                }
            }
        };
        getView().setGridViewOnItemClickListener(onItemClickListener);

        // Tapping a device in the open grid returns it to the candidates.
        AdapterView.OnItemClickListener onItemClickListener1 = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceModel deviceModel = openAdapter.list.get(position);
                openAdapter.list.remove(deviceModel);
                openAdapter.notifyDataSetChanged();
                sceneDevAdapter.list.add(deviceModel);
                sceneDevAdapter.notifyDataSetChanged();
            }
        };
        getView().setOpenOnItemClickListener(onItemClickListener1);
        // Tapping a device in the close grid returns it to the candidates.
        AdapterView.OnItemClickListener onItemClickListener2 = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceModel deviceModel = closeAdapter.list.get(position);
                closeAdapter.list.remove(deviceModel);
                closeAdapter.notifyDataSetChanged();
                sceneDevAdapter.list.add(deviceModel);
                sceneDevAdapter.notifyDataSetChanged();
            }
        };

        getView().setCloseOnItemClickListener(onItemClickListener2);
    }

    @Override
    public void addScene() {
        // With both grids empty nothing is sent and the screen stays open.
        int openCount = openAdapter.getCount(); //获取自定义的gridview的个数
        int closeCount = closeAdapter.getCount();
        if ((openCount + closeCount) > 0) {
            FamilyModel family = FamilyManager.getFamilyManager().getCurrentFamily();

            // Each gateway gets only its own devices. For example, with open [A on g1] and close
            // [B on g2, C on g1], g1 gets [A operate 1, C operate 0], g2 gets [B operate 0], and a
            // gateway with no chosen device gets nothing.
            for (GatewayModel gateWay : family.gateways) {  //给所有的Gateway添加场景，每个网关中添加该场景，为一个大的场景
                boolean Exit = false;
                List<HashMap<String, Object>> list = new ArrayList<>();

                // One index walks the open list first and then the close list; i - openCount
                // converts it to a close-list position.
                for (int i = 0; i < openCount + closeCount; i++) {
                    boolean sameUuid = false; //Uuid相同才操作
                    HashMap<String, Object> hashMap = new HashMap<>();
                    DeviceModel deviceModel;
                    if (i < openAdapter.list.size()) { //i小于自定义gridview的控件数的长度的情况
                        deviceModel = openAdapter.list.get(i);
                        if (gateWay.uuid.equals(deviceModel.gateway.uuid)) {
                            sameUuid = true;
                            Exit = true;    //查找关联关系的标志为true
                            // Open is written as operate 1 and, for curtains, operate2 0. Close is
                            // written as operate 0 and operate2 1. initDevice decodes the same
                            // encoding when editing.
                            hashMap.put("operate", 1);
                            if (deviceModel.type.equals("curtain")) {
                                hashMap.put("operate2", 0);
                            }
                        }
                    } else {
                        deviceModel = closeAdapter.list.get(i - openCount);
                        if (gateWay.uuid.equals(deviceModel.gateway.uuid)) {
                            sameUuid = true;
                            Exit = true;
                            hashMap.put("operate", 0);
                            if (deviceModel.type.equals("curtain")) {
                                hashMap.put("operate2", 1);
                            }
                        }
                    }
                    if (sameUuid) {
                        hashMap.put("device", deviceModel); //符合条件的添加到集合里面
                        list.add(hashMap);
                    }
                }
                if (Exit) { //关联关系成立以后，添加场景。对每一个网关添加关联该场景。
                    // Every gateway that got at least one device receives the same scene name, so
                    // the parts can later be grouped back into one scene.
                    MqttManager.getMqttManager().addScene(gateWay.uuid, sceneName, list);
                }
            }
            // The screen closes once all add requests have been issued.
            getView().finish();
        }
    }

    //更新场景
    @Override
    public void updateScene() {
        // The whole update runs on a separate thread. The thread is handed to MqttManager after it
        // starts.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int openCount = openAdapter.getCount();//获取自定义的gridview的个数
                int closeCount = closeAdapter.getCount();
                if ((openCount + closeCount) > 0) {
                    SceneModel scene = SceneManager.getSceneManager().getCurrentSceneModel();
                    // sceneList holds the uuids of the gateways that already hold part of the
                    // scene being edited.
                    List<String> sceneList = new ArrayList<>();
                    for (int j = 0; j < scene.listBase.size(); j++) {
                        BaseSceneModel base = scene.listBase.get(j);
                        sceneList.add(base.uuid);
                    }
                    // listUuid collects the gateways that already held the scene and still have
                    // devices; those are updated and not deleted.
                    List<String> listUuid = new ArrayList<>();

                    FamilyModel family = FamilyManager.getFamilyManager().getCurrentFamily();
                    for (GatewayModel gateWay : family.gateways) {//给所有的Gateway添加场景，每个网关中添加该场景
                        boolean Exit = false;
                        List<HashMap<String, Object>> list = new ArrayList<>();
                        for (int i = 0; i < openCount + closeCount; i++) {
                            boolean sameUuid = false;//Uuid相同才操作，（符合条件才操作）
                            HashMap<String, Object> hashMap = new HashMap<>();
                            DeviceModel deviceModel;
                            if (i < openAdapter.list.size()) { //小于自定义gridview的长度
                                deviceModel = openAdapter.list.get(i);
                                if (gateWay.uuid.equals(deviceModel.gateway.uuid)) { //查找到相应的网关
                                    sameUuid = true;
                                    Exit = true;
                                    hashMap.put("operate", 1);
                                    if (deviceModel.type.equals("curtain")) {
                                        hashMap.put("operate2", 0);
                                    }
                                }
                            } else { //关闭的情况
                                deviceModel = closeAdapter.list.get(i - openCount);
                                if (gateWay.uuid.equals(deviceModel.gateway.uuid)) {//查找到相应的网关
                                    sameUuid = true;
                                    Exit = true;
                                    hashMap.put("operate", 0);
                                    if (deviceModel.type.equals("curtain")) {
                                        hashMap.put("operate2", 1);
                                    }
                                }
                            }
                            if (sameUuid) {
                                hashMap.put("device", deviceModel);//添加符合条件的网关，设备
                                list.add(hashMap);
                            }
                        }
                        // A gateway with devices that did not hold the scene before gets a new
                        // scene. One that did hold it has its existing part updated by that part's
                        // id.
                        if (Exit) { //多网关之间
                            boolean mulitGate = false; //网关SceneList中没有才添加
                            if (sceneList.contains(gateWay.uuid)) {
                                mulitGate = true;
                                listUuid.add(gateWay.uuid);
                            }
                            if (!mulitGate) { //网关SceneList中没有才添加
                                MqttManager.getMqttManager().addScene(gateWay.uuid, sceneName, list);
                            } else {
                                for (BaseSceneModel baseScene : scene.listBase) { //多个网关
                                    if (gateWay.uuid.equals(baseScene.uuid)) {
                                        // An unchanged name is sent as null: name "Home" with pic
                                        // 2 rebuilds "Home_3". Only this update gets null; the
                                        // field keeps the name for later gateways.
                                        String updateName = sceneName;
                                        if ((SceneManager.getSceneManager().getCurrentSceneModel().name + "_" + (SceneManager.getSceneManager().getCurrentSceneModel().pic + 1)).equals(sceneName)) {
                                            updateName = null;
                                        }
                                        MqttManager.getMqttManager().updateScene(gateWay.uuid, baseScene.id, updateName, list);
                                    }
                                }
                            }
                        }
                    }
                    //删除不再包含设备的网关中的场景
                    for (int i = 0; i < sceneList.size(); i++) {
                        String uuid = sceneList.get(i);
                        if (!listUuid.contains(uuid)) {
                            for (BaseSceneModel baseScene : scene.listBase) {
                                if (uuid.equals(baseScene.uuid)) {
                                    MqttManager.getMqttManager().deleteScene(baseScene.uuid, baseScene.id);
                                }
                            }
                        }
                    }
                    // Nothing is sent and the screen stays open when both grids are empty.
                    getView().finish();
                }
            }
        });
        thread.start();
        // Registered after start(), so MqttManager receives a thread that is already running.
        setUpdateSceneThread(thread);
    }

    @Override
    public void setUpdateSceneThread(Thread thread) {
        MqttManager.getMqttManager().setUpdateSceneThread(thread);
    }
}
