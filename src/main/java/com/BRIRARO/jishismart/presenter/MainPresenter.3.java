package com.BRIRARO.jishismart.presenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.DeviceAdapter;
import com.BRIRARO.jishismart.contract.MainContract;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.greendao.model.RoomInfo;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.EnergySocketDM;
import com.BRIRARO.jishismart.model.MqttOperation;
import com.BRIRARO.jishismart.model.RoomModel;
import com.BRIRARO.jishismart.model.SensorDM;
import com.BRIRARO.jishismart.model.YKModel;
import com.BRIRARO.jishismart.model.manager.DeviceManager;
import com.BRIRARO.jishismart.model.manager.RoomManager;
import com.BRIRARO.jishismart.util.Chatter;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.OnSwitchChangeListener;
import com.BRIRARO.jishismart.util.OperateResult;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Activity.AirConditionActivity;
import com.BRIRARO.jishismart.view.Activity.AlertActivity;
import com.BRIRARO.jishismart.view.Activity.DeviceActivity;
import com.BRIRARO.jishismart.view.Activity.FanActivity;
import com.BRIRARO.jishismart.view.Activity.NetBoxActivity;
import com.BRIRARO.jishismart.view.Activity.ProjectorActivity;
import com.BRIRARO.jishismart.view.Activity.TVActivity;
import com.BRIRARO.jishismart.view.Activity.TVBoxActivity;
import com.BRIRARO.jishismart.view.Activity.YkCustomActivity;
import com.BRIRARO.jishismart.widget.DragGridView;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPresenter extends BasePresenter implements MainContract.Presenter, Chatter {
    private JSONArray rooms;
    private JSONArray irrooms;
    private JSONObject removeDev;
    private JSONObject removeIR;

    @Override
    public void stopDeletingDevice() {
        if (removeDev != null || removeIR != null) {
            try {
                rooms = removeDev.getJSONArray("room");
                irrooms = removeIR.getJSONArray("ir");
                if (rooms.length() > 0) {
                    List<String> remove = new ArrayList<>();
                    for (int i = 0; i < rooms.length(); i++) {
                        RoomInfo room = DaoHelper.getHelper().queryRoomfromRid(getView(), rooms.getJSONObject(i).getString("room_id"));
                        if (room != null) {
                            List<String> devarr = Arrays.asList(room.getMac().split(","));
                            List<String> dev = new ArrayList<>(devarr);
                            if (dev.size() <= 0) {
                                return;
                            }
                            JSONArray jsonArray = rooms.getJSONObject(i).getJSONArray("dev_mac");
                            for (int j = 0; j < jsonArray.length(); j++) {
                                String dev_mac = (String) jsonArray.get(j);
                                for (String s : dev) {
                                    if (dev_mac.equals(s)) {
                                        remove.add(s);
                                    }

                                }
                            }
                            dev.removeAll(remove);
                            String mac = "";
                            for (String s : dev) {
                                mac += s + ",";
                            }
                            room.setMac(mac);

                            DaoHelper.getHelper().save(getView(), room, 1);
                        }
                    }

                }
                if (irrooms.length() > 0) {

                    List<String> remove = new ArrayList<>();
                    for (int i = 0; i < irrooms.length(); i++) {
                        RoomInfo room = DaoHelper.getHelper().queryRoomfromRid(getView(), irrooms.getJSONObject(i).getString("room_id"));
                        if (room != null) {
                            List<String> irarr = Arrays.asList(room.getIr_id().split(","));
                            List<String> ir = new ArrayList<>(irarr);
                            if (ir.size() <= 0) {
                                return;
                            }
                            JSONArray jsonArray = irrooms.getJSONObject(i).getJSONArray("ir_id");
                            for (int j = 0; j < jsonArray.length(); j++) {
                                String ir_id = (Integer) jsonArray.get(j) + "";
                                for (String s : ir) {
                                    if (ir_id.equals(s)) {
                                        remove.add(s);
                                    }

                                }
                            }
                            ir.removeAll(remove);
                            String ir_ids = "";
                            for (String s : ir) {
                                ir_ids += s + ",";
                            }
                            room.setIr_id(ir_ids);

                            DaoHelper.getHelper().save(getView(), room, 1);

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        //初始化设备点击操作监听
        if (onDeviceOperateListener == null) {
            onDeviceOperateListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    RoomModel currentRoom = RoomManager.getRoomManager().getCurrentRoom();
                    Object obj = deviceAdapter.getItem(position);
                    if (currentRoom != null) {
                        if (obj instanceof DeviceModel) {//点击设备图标
                            final DeviceModel deviceModel = (DeviceModel) obj;
                            if (deviceModel.mac.equals("00124B0011EE3921")) {
                                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
                                View v = LayoutInflater.from(getView()).inflate(R.layout.layout_door_lock, null);
                                Button btnOpen = v.findViewById(R.id.btnOpenLock);
                                btnOpen.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        JSONObject jsonMessage = new JSONObject();
                                        JSONObject jsonSensor = new JSONObject();
                                        try {
                                            jsonMessage.put("cmd", 2001);
                                            jsonMessage.put("model", "ZBX5");
                                            jsonMessage.put("seq", 23);
                                            jsonMessage.put("uuid", deviceModel.gateway.uuid);
                                            jsonSensor.put("mac", deviceModel.mac);
                                            jsonSensor.put("dev_type", deviceModel.type);
                                            jsonSensor.put("tran", "7F0CA14EE6FA5606313233343536EB");
                                            jsonMessage.put("set_dat", jsonSensor);
                                            jsonMessage.put("time", System.currentTimeMillis());
                                            MqttManager.getMqttManager().publish(deviceModel.gateway.uuid, jsonMessage.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                Button btnClose = v.findViewById(R.id.btnCloseLock);
                                btnClose.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        JSONObject jsonMessage = new JSONObject();
                                        JSONObject jsonSensor = new JSONObject();
                                        try {
                                            jsonMessage.put("cmd", 2001);
                                            jsonMessage.put("model", "ZBX5");
                                            jsonMessage.put("seq", 23);
                                            jsonMessage.put("uuid", deviceModel.gateway.uuid);
                                            jsonSensor.put("mac", deviceModel.mac);
                                            jsonSensor.put("dev_type", deviceModel.type);
                                            jsonSensor.put("tran", "7f059f4EE6FA56A7");
                                            jsonMessage.put("set_dat", jsonSensor);
                                            jsonMessage.put("time", System.currentTimeMillis());
                                            MqttManager.getMqttManager().publish(deviceModel.gateway.uuid, jsonMessage.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                                builder.setContentView(v).setCanceledOnTouchOutside(true);
                                builder.create().show();
                            } else if ("door_lock_1".equals(deviceModel.type)) {
                                if ("true".equals(deviceModel.pass)) {
                                    LayoutInflater inflater = LayoutInflater.from(getView());
                                    final View v = inflater.inflate(R.layout.layout_finger_pass, null); //获取layout文件
                                    final EditText editText = v.findViewById(R.id.etFingerPw);
                                    new MAlertDialog.Builder(getView())
                                            .setTitle(R.string.finger_pw)
                                            .setContentView(v)
                                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    if (!"".equals(editText.getText().toString().trim())) {
                                                        dialogInterface.dismiss();
                                                        new CheckDoorPass(deviceModel.mac, editText.getText().toString().trim(), deviceModel).execute();
                                                    } else {
                                                        getView().showToast(getView().getString(R.string.finger_pw_et));
                                                    }
                                                }
                                            })
                                            .setNegativeButton(R.string.btn_cancel, null)
                                            .create().show();
                                } else {
                                    new MAlertDialog.Builder(getView())
                                            .setTitle(R.string.remind_msg)
                                            .setMessage(R.string.finger_no_pw)
                                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                    toActivityFinger(DeviceActivity.class, deviceModel.mac);
                                                }
                                            })
                                            .setNegativeButton(R.string.btn_cancel, null)
                                            .create().show();
                                }
                            } else {
                                if (DeviceManager.getDeviceManager().isAlertSensor(deviceModel.type)) {//报警传感器
                                    final SensorDM sensorDM = (SensorDM) deviceModel;
                                    if (sensorDM.alert == 1) {
                                        new MAlertDialog.Builder(getView()).setTitle("设备报警")
                                                .setMessage("[" + sensorDM.name + "]" + "在" + new Tools().getProbableTime(sensorDM.lastAlertTime) + "报警过，前去查看详细信息吗？")
                                                .setPositiveButton("查看", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        toActivity(AlertActivity.class);
                                                    }
                                                }).setNegativeButton(R.string.btn_cancel, null)
                                                .create().show();
                                        sensorDM.alert = 0;
                                        deviceAdapter.notifyDataSetChanged();
                                        return;
                                    }
                                }
                                if (!operated) {
                                    if (!deviceModel.type.equals("curtain")) {//普通设备
                                        if (MqttManager.getMqttManager().operate(deviceModel, 2).getCode() == 1) {
                                            operateSucceed();
                                        } else {
                                            vibrateNegative();
                                        }
                                    } else {//窗帘
                                        View v = getView().getLayoutInflater().inflate(R.layout.layout_curtain, null);
                                        ImageView ivCurtainClose = v.findViewById(R.id.ivCurtainClose);
                                        ivCurtainClose.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {//关帘
                                                OperateResult operateResult = MqttManager.getMqttManager().operate(deviceModel, 0);
                                                if (operateResult.getCode() == 1) {
                                                    operateSucceed();
                                                } else {
                                                    vibrateNegative();
                                                }
                                            }
                                        });
                                        ImageView ivCurtainStop = v.findViewById(R.id.ivCurtainStop);
                                        ivCurtainStop.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {//停帘
                                                MqttOperation mqttOperation = new MqttOperation("touch", 0);
                                                MqttOperation mqttOperation2 = new MqttOperation("touch_1", 0);
                                                OperateResult operateResult = MqttManager.getMqttManager().operate(deviceModel, mqttOperation, mqttOperation2);
                                                if (operateResult.getCode() == 1) {
                                                    operateSucceed();
                                                } else {
                                                    vibrateNegative();
                                                }
                                            }
                                        });
                                        ImageView ivCurtainOpen = v.findViewById(R.id.ivCurtainOpen);
                                        ivCurtainOpen.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {//开帘
                                                OperateResult operateResult = MqttManager.getMqttManager().operate(deviceModel, 1);
                                                if (operateResult.getCode() == 1) {
                                                    operateSucceed();
                                                } else {
                                                    vibrateNegative();
                                                }
                                            }
                                        });
                                        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                                .setTitle(deviceModel.name)
                                                .setContentView(v);
                                        builder.setCanceledOnTouchOutside(true);
                                        builder.create().show();
                                    }
                                }
                            }
                        } else if (obj instanceof YKModel) {//点击遥控器
                            final YKModel ykModel = (YKModel) obj;
                            Intent intent = new Intent();
                            intent.putExtra("name", ykModel.name);
                            intent.putExtra("code", ykModel.code);
                            intent.putExtra("id", ykModel.id + "");
                            intent.putExtra("version", ykModel.version);
                            intent.putExtra("room", currentRoom.name);
                            switch (ykModel.type) {
                                case 0:
                                    intent.setClass(getView(), YkCustomActivity.class);
                                    break;
                                case 1:
                                    intent.setClass(getView(), TVBoxActivity.class);
                                    break;
                                case 2:
                                    intent.setClass(getView(), TVActivity.class);
                                    break;
                                case 7:
                                    intent.setClass(getView(), AirConditionActivity.class);
                                    break;
                                case 10:
                                    intent.setClass(getView(), NetBoxActivity.class);
                                    break;
                                case 6:
                                    intent.setClass(getView(), FanActivity.class);
                                    break;
                                case 5:
                                    intent.setClass(getView(), ProjectorActivity.class);
                                    break;
                                default:
                                    intent.setClass(getView(), AirConditionActivity.class);
                            }
                            releaseMonitor();
                            getView().startActivity(intent);
                        } else {
                            releaseMonitor();
                        }
                    } else {
                        releaseMonitor();
                    }
                }
            };
        }
        getView().getRoomsFragment().setOnDeviceClickListener(onDeviceOperateListener);

        DragGridView.DrageOnItemLongClickListener drageOnItemLongClickListener = new DragGridView.DrageOnItemLongClickListener() {
            @Override
            public boolean onDrageItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                Object object = adapterView.getAdapter().getItem(position);
                if (object instanceof DeviceModel) {
                    final DeviceModel deviceModel = (DeviceModel) object;
                    if ("energy_sw".equals(deviceModel.type)) {
                        EnergySocketDM energySocketDM = (EnergySocketDM) deviceModel;
                        energySocketMac = energySocketDM.mac;
                        MqttManager.getMqttManager().operate(energySocketDM, new MqttOperation[]{new MqttOperation("para_read", 1)});
                    }
                }
                return true;
            }
        };

        getView().getRoomsFragment().setOnDeviceLongClickListener(drageOnItemLongClickListener);
        deviceAdapter.setDeleting(false);
    }

    private void operateSucceed() {
        vibratePositive();
        operated = true;
        deviceAdapter.setUseSelector(false);
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                operated = false;
                deviceAdapter.setUseSelector(true);
            }
        }, 300);
    }

    private AdapterView.OnItemClickListener onDeviceOperateListener;
    private Handler myHandler = new Handler();
    public boolean isHandOperateSwitch;

    @Override
    public void showEnergySocketMenu(final EnergySocketDM energySocketDM) {
        getView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (energySocketDM.mac.equals(energySocketMac)) {
                    isHandOperateSwitch = false;
                    if (energySocketDialog == null) {
                        View v = LayoutInflater.from(getView()).inflate(R.layout.layout_energy_socket,null);
                        swDisableBtn = v.findViewById(R.id.swDisableBtn);
                        swStatusAfterOn = v.findViewById(R.id.swStatusAfterOn);
                        tvCurrent = v.findViewById(R.id.tvCurrent);
                        tvVoltage = v.findViewById(R.id.tvVoltage);
                        tvPower = v.findViewById(R.id.tvPower);
                        setEnergySocketDialog(energySocketDM);
                        swDisableBtn.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    isHandOperateSwitch = true;
                                }
                                return false;
                            }
                        });
                        OnSwitchChangeListener onDisableBtnImpl = new OnSwitchChangeListener() {
                            @Override
                            public void check(boolean isHandOperate) {
                                if (isHandOperate) {
                                    MqttManager.getMqttManager().operate(energySocketDM, new MqttOperation[]{new MqttOperation("key_enable", swDisableBtn.isChecked() ? 0 : 1)});
                                    swDisableBtn.setChecked(!swDisableBtn.isChecked());
                                }
                            }
                        };
                        swDisableBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                onDisableBtnImpl.check(isHandOperateSwitch);
                            }
                        });
                        OnSwitchChangeListener onStatusAfterOnImpl = new OnSwitchChangeListener() {
                            @Override
                            public void check(boolean isHandOperate) {
                                if (isHandOperate) {
                                    MqttManager.getMqttManager().operate(energySocketDM, new MqttOperation[]{new MqttOperation("switch_attr", swStatusAfterOn.isChecked() ? 1 : 0)});
                                    swStatusAfterOn.setChecked(!swStatusAfterOn.isChecked());
                                }
                            }
                        };
                        swStatusAfterOn.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    isHandOperateSwitch = true;
                                }
                                return false;
                            }
                        });
                        swStatusAfterOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                onStatusAfterOnImpl.check(isHandOperateSwitch);
                            }
                        });
                        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                .setTitle(energySocketDM.name)
                                .setContentView(v)
                                .setCanceledOnTouchOutside(true);
                        energySocketDialog = builder.create();
                        energySocketDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                energySocketMac = null;
                            }
                        });
                        energySocketDialog.show();
                    } else {
                        if (!energySocketDialog.isShowing()) {
                            energySocketDialog.show();
                        }
                        setEnergySocketDialog(energySocketDM);
                    }
                }
            }
        });
    }

    /*根据传入的实体对象设置Dialog属性*/
    private void setEnergySocketDialog(EnergySocketDM energySocketDM) {
        swDisableBtn.setChecked(energySocketDM.isEnableBtn != 1);
        swStatusAfterOn.setChecked(energySocketDM.statusAfterOn == 1);
        tvCurrent.setText(energySocketDM.current);
        tvVoltage.setText(energySocketDM.voltage);
        tvPower.setText(energySocketDM.power);
    }

    private MAlertDialog energySocketDialog;
    private String energySocketMac;
    private boolean operated;
    //插座
    Switch swDisableBtn;
    Switch swStatusAfterOn;
    TextView tvCurrent;
    TextView tvVoltage;
    TextView tvPower;
    public DeviceAdapter deviceAdapter;
}
