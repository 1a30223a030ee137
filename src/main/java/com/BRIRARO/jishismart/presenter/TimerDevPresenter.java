/*
 * Lets the user pick one device from the current family, for a device timer, a linkage action, a
 * linkage condition or a key4 button binding, depending on the view's linkage mode (2 is
 * condition, 1 is linkage action, 3 is key4 button, and any other value is timer). initDevices
 * builds listDevices from every gateway, filtered by mode, binds it to gvDev and installs the
 * click handler. selectDev and resetList swap the adapter between a name-filtered copy and the
 * full list. They use devAdapter, so initDevices must run first. A tap either confirms a key4
 * binding over MQTT or opens an open/close menu whose choice starts the next activity or sends the
 * pending linkage.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.SimpleDevAdapter;
import com.BRIRARO.jishismart.contract.TimerDevContract;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.GatewayModel;
import com.BRIRARO.jishismart.model.Key4Model;
import com.BRIRARO.jishismart.model.LinkageModel;
import com.BRIRARO.jishismart.model.manager.DeviceManager;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.Manager.ActivityManager;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.view.Activity.AddLinkageTimeActivity;
import com.BRIRARO.jishismart.view.Activity.AddTimerActivity;
import com.BRIRARO.jishismart.view.Activity.TimerDevActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class TimerDevPresenter extends BasePresenter implements TimerDevContract.Presenter {

    /**
     * Devices offered in the current mode. initDevices appends to it without clearing it first,
     * and the adapter is built on this same list so resetList can restore it.
     */
    private List<DeviceModel> listDevices = new ArrayList<>();
    /**
     * Scratch list for search results, cleared and refilled on every selectDev call.
     */
    private List<DeviceModel> listTemp = new ArrayList<>();
    /**
     * Null until initDevices runs.
     */
    private SimpleDevAdapter devAdapter;

    /**
     * Narrows the view type so the linkage mode, gvDev and the starting intent's extras can be
     * reached.
     */
    @Override
    public TimerDevActivity getView() {
        return (TimerDevActivity) super.getView();
    }

    @Override
    public void initDevices() {
        for (GatewayModel gatewayModel : FamilyManager.getFamilyManager().getCurrentFamily().gateways) {
            for (DeviceModel deviceModel : gatewayModel.devices) {
                if (deviceModel.gateway.online == 0){
                }
                //判断是联动添加
                if (getView().linkage == 2){
                    // In condition mode the pending linkage's action device is excluded, and only
                    // devices on its gateway are offered. With no action device set (a scene
                    // linkage), the condition-capable devices on the linkage's gateway are offered.
                    DeviceModel todevicemodel = FamilyManager.getFamilyManager().getCurrentFamily().getToaddLinkage().deviceModel;
                    // Only condition-capable types are considered at all; any other type falls
                    // through to the continue at the end of this block.
                    if (DeviceManager.getDeviceManager().isAvailableForCondition(deviceModel.type)) {
                        if (todevicemodel != null){
                            // A device with another mac is kept only when it shares the action
                            // device's gateway. With the action on gateway A, a candidate on
                            // gateway B is skipped.
                            if (!deviceModel.mac.equals(todevicemodel.mac)){
                                if (todevicemodel.gateway.uuid.equals(deviceModel.gateway.uuid)){
                                    listDevices.add(deviceModel);
                                }
                                continue;
                            }
                            // Same mac means another channel of the same physical device. With the
                            // action on mac M, lightIndex 1, a candidate M/2 is still offered,
                            // while M/1 itself is dropped.
                            if (deviceModel.lightIndex != todevicemodel.lightIndex){
                                if (todevicemodel.gateway.uuid.equals(deviceModel.gateway.uuid)){
                                    listDevices.add(deviceModel);
                                }
                            }
                            continue;
                        }
                        // Reached only when the pending linkage has no action device, so its
                        // gatewayModel decides which gateway is allowed.
                        if (FamilyManager.getFamilyManager().getCurrentFamily().getToaddLinkage().gatewayModel.uuid.equals(deviceModel.gateway.uuid)){
                            listDevices.add(deviceModel);
                        }
                    }
                    // Skips the combo check at the bottom, so condition mode never uses the combo
                    // filter.
                    continue;
                }else if (getView().linkage == 1){
                    if (DeviceManager.getDeviceManager().isAvailableForCombo(deviceModel.type)) {
                        listDevices.add(deviceModel);
                    }
                    continue;
                }else if (getView().linkage == 3){
                    if (DeviceManager.getDeviceManager().isAvailableForCombo(deviceModel.type)) {
                        listDevices.add(deviceModel);
                    }
                    continue;
                }
                if (DeviceManager.getDeviceManager().isAvailableForCombo(deviceModel.type)) {
                    listDevices.add(deviceModel);
                }
            }
        }

        // Built only after the loops finish, so it starts with the complete list. notifyEmpty then
        // checks that list's size.
        devAdapter = new SimpleDevAdapter(getView(), listDevices);
        getView().gvDev.setAdapter(devAdapter);
        notifyEmpty();
        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes whatever list the adapter currently holds, which may be the
                // filtered list set by selectDev.
                final DeviceModel deviceModel = devAdapter.getItem(position);
                if (getView().linkage == 3){
                    // Key4 mode reads btnIndex, and later uuid and key4Id, from the intent that
                    // opened the view. A missing extra defaults to 0.
                    final int btnIndex = getView().getIntent().getIntExtra("btnIndex",0);
                    MAlertDialog.Builder b = new MAlertDialog.Builder(getView());
                    b.setTitle(R.string.ensure_please)
                            .setMessage("随意贴的" + btnIndex+"号按键将和"+deviceModel.name+"绑定")
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    String uuid = getView().getIntent().getStringExtra("uuid");
                                    int key4Id = getView().getIntent().getIntExtra("key4Id",0);
                                    // Looks for the key4 device whose gateway uuid and key4Id both
                                    // match, then sends the binding and closes the picker. If
                                    // nothing matches, the view simply stays open.
                                    for (GatewayModel g : FamilyManager.getFamilyManager().getCurrentFamily().gateways) {
                                        if (g.uuid.equals(uuid)){
                                            for (DeviceModel d : g.devices) {
                                                // The cast to Key4Model is reached only for devices
                                                // whose type string is "key4".
                                                if ("key4".equals(d.type)){
                                                    Key4Model k = (Key4Model) d;
                                                    if (k.key4Id == key4Id){
                                                        MqttManager.getMqttManager().setKey4Button(k,deviceModel,btnIndex);
                                                        getView().finish();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(R.string.btn_cancel, null);
                    b.create().show();
                    return;
                }
                // Every mode other than 3 shows a two-button menu. btnOpen passes value 1 and
                // btnClose passes value 0.
                View v = getView().getLayoutInflater().inflate(R.layout.layout_scene_dev_menu, null);
                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                        .setContentView(v)
                        .setCanceledOnTouchOutside(true);

                final MAlertDialog dialog = builder.create();
                Button btnOpen = (Button) v.findViewById(R.id.btnOpen);
                btnOpen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (getView().linkage == 1){
                            startToAddLinkageActivity(deviceModel,1);
                        }else if (getView().linkage == 2){
                            // Condition mode completes the pending linkage here. Curtains store
                            // the trigger in condition_touch and other devices in condition_value.
                            // The condition device is then set, the linkage is sent over MQTT and
                            // the linkage activities are cleared.
                            LinkageModel lm = FamilyManager.getFamilyManager().getCurrentFamily().getToaddLinkage();
                            if (deviceModel.type.equals("curtain")) {
                                lm.condition_touch = 1;
                            } else {
                                lm.condition_value = 1;
                            }
                            lm.setConditionDev(deviceModel);
                            MqttManager.getMqttManager().addLinkage(lm);
                            ActivityManager.getActivityManager().clearLinkageAct();
                        }else {
                            startToAddTimerActivity(deviceModel, 1);
                        }
                    }
                });
                Button btnClose = (Button) v.findViewById(R.id.btnClose);
                // Only in condition mode are the buttons relabelled. Alert sensors and door_lock_1
                // hide btnClose, so only the value-1 trigger can be chosen for them.
                if (getView().linkage == 2){
                    btnOpen.setText("打开时触发");
                    btnClose.setText("关闭时触发");
                    if (DeviceManager.getDeviceManager().isAlertSensor(deviceModel.type)){
                        btnOpen.setText("报警时触发");
                        btnClose.setVisibility(View.GONE);
                    }
                    if (deviceModel.type.equals("door_lock_1")){
                        btnClose.setVisibility(View.GONE);
                    }
                }
                // Mirrors btnOpen with value 0 for every mode.
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (getView().linkage == 1){
                            startToAddLinkageActivity(deviceModel,0);
                        }else if (getView().linkage == 2){
                            LinkageModel lm = FamilyManager.getFamilyManager().getCurrentFamily().getToaddLinkage();
                            if (deviceModel.type.equals("curtain")) {
                                lm.condition_touch = 0;
                            } else {
                                lm.condition_value = 0;
                            }
                            lm.setConditionDev(deviceModel);
                            MqttManager.getMqttManager().addLinkage(lm);
                            ActivityManager.getActivityManager().clearLinkageAct();
                        }else {
                            startToAddTimerActivity(deviceModel, 0);
                        }
                    }
                });
                dialog.show();
            }
        };
        getView().gvDev.setOnItemClickListener(onItemClickListener);
    }

    /**
     * The gateway uuid, mac and lightIndex together identify the device channel for the timer
     * screen. value is 1 for open and 0 for close. Finishing removes this picker from the back
     * stack.
     */
    private void startToAddTimerActivity(DeviceModel deviceModel, int value) {
        Intent intent = new Intent(getView(), AddTimerActivity.class);
        intent.putExtra("uuid", deviceModel.gateway.uuid);
        intent.putExtra("mac", deviceModel.mac);
        intent.putExtra("lightIndex", deviceModel.lightIndex);
        intent.putExtra("value", value);
        getView().startActivity(intent);
        getView().finish();
    }

    /**
     * Starts a new linkage whose action is this device. Curtains take the value in dev_touch and
     * others in dev_value. It is stored as the family's pending linkage, the same object condition
     * mode reads through getToaddLinkage.
     */
    private void startToAddLinkageActivity(DeviceModel deviceModel, int value){
        LinkageModel lm = new LinkageModel();
        if (deviceModel.type.equals("curtain")) {
            lm.dev_touch = value;
        } else {
            lm.dev_value = value;
        }
        lm.setDeviceModel(deviceModel);
        FamilyManager.getFamilyManager().getCurrentFamily().setToaddLinkage(lm);
        Intent intent = new Intent(getView(), AddLinkageTimeActivity.class);
        getView().startActivity(intent);
        getView().finish();
    }

    /**
     * Checks the full listDevices, not the filtered list, so a search with no matches still hides
     * the empty view when any device exists.
     */
    @Override
    public void notifyEmpty() {
        if (listDevices.size() > 0) {
            getView().hideEmpty();
        } else {
            getView().showEmpty();
        }
    }

    /**
     * Uses a case-sensitive String.contains test, so an empty name matches every device. Searching
     * "Lamp" keeps "Desk Lamp" but not "lamp".
     */
    @Override
    public void selectDev(String name) {
        listTemp.clear();
        for (DeviceModel deviceModel : listDevices) {
            if (deviceModel.name.contains(name)) {
                listTemp.add(deviceModel);
            }
        }
        devAdapter.setList(listTemp);
        notifyEmpty();
    }

    /**
     * Points the adapter back at the full list built by initDevices.
     */
    @Override
    public void resetList() {
        devAdapter.setList(listDevices);
        notifyEmpty();
    }

}
