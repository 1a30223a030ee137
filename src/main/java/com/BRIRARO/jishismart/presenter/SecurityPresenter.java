/*
 * Shows the current family's security screen. A single list category holds every alert sensor from
 * the family's gateways and every camera from its rooms. Each row has a switch that arms or
 * disarms it, and a running count shows how many are armed. Sensor switches go through
 * MqttManager.operate and camera switches through P2PHandler; ids waiting for a reply sit in
 * operateDevs, which keeps a progress bar on the row until an MQTT status callback or an EventBus
 * message removes them. Touch listeners set the shared flags isOperateSwitch and isHandOperate so
 * only finger presses send commands, while a camera's detail dialog has views that
 * onEventMainThread fills as replies arrive. initListView must run before the listeners and events
 * deliver updates, since their handlers use listAdapter and category.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.DialogInterface;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.ListAdapter;
import com.BRIRARO.jishismart.adapter.ViewHolder;
import com.BRIRARO.jishismart.contract.SecurityContract;
import com.BRIRARO.jishismart.model.CameraModel;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.GatewayModel;
import com.BRIRARO.jishismart.model.RoomModel;
import com.BRIRARO.jishismart.model.UserModel;
import com.BRIRARO.jishismart.model.manager.CameraManager;
import com.BRIRARO.jishismart.model.manager.DeviceManager;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.util.Category;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.Manager.VibratorManager;
import com.BRIRARO.jishismart.util.OnGetDevStatusListener;
import com.BRIRARO.jishismart.util.OnSwitchChangeListener;
import com.BRIRARO.jishismart.util.OperateResult;
import com.BRIRARO.jishismart.view.Activity.SecurityActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.p2p.core.P2PHandler;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SecurityPresenter extends BasePresenter implements SecurityContract.Presenter {

    /**
     * Narrows the base view to SecurityActivity so the activity's adapter, toast, percentage and
     * empty-state methods can be called directly.
     */
    @Override
    public SecurityActivity getView() {
        return (SecurityActivity) super.getView();
    }

    /**
     * Built in initListView; every refresh in this class goes through its notifyDataSetChanged, so
     * it has to exist before any status callback or event arrives.
     */
    private ListAdapter listAdapter;
    /**
     * The only category in the list; notifyPercent clears and refills it, and the code compares
     * getCount() - 1 with item counts, treating its count as one more than the number of rows.
     */
    Category category;
    /**
     * Set on ACTION_DOWN of any row switch and cleared before code changes a switch, so the shared
     * checked-change handlers send a command only after a press; one flag serves every row.
     */
    private boolean isOperateSwitch;
    /**
     * Total rows and armed rows passed to setSecurityPercent; notifyPercent recomputes both, the
     * arm-all and disarm-all methods take them from operateSecurity, and a successful non-pir
     * sensor toggle moves openSensorCount by one.
     */
    int sensorCount = 0;
    int openSensorCount = 0;
    /**
     * Ids of rows waiting for a reply: camera ids as decimal strings and sensor macs. A row shows
     * its progress bar while its id is in the list; the list allows duplicates and each remove
     * call takes out one occurrence.
     */
    private List<String> operateDevs = new ArrayList<>();

    @Override
    public void initListView() {
        // Every row lives under this single category, whose items notifyPercent fills further
        // down.
        category = new Category(getView().getString(R.string.tv_security_info));
        List<Category> mList = new ArrayList<Category>();
        mList.add(category);

        // Each camera starts out pending, so its row shows progress until a
        // GET_DEV_STATUS_COMPLETE or DEV_STATUS message lists its id.
        for (RoomModel roomModel : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
            for (CameraModel cameraModel : roomModel.cameras) {
                operateDevs.add(String.valueOf(cameraModel.cameraId));
            }
        }

        // Binds one row: an item that is a DeviceModel is a sensor row, anything else is treated
        // as a CameraModel, and each branch installs new touch and checked-change listeners on
        // every bind.
        listAdapter = new ListAdapter(getView(), mList, R.layout.lv_security_item) {
            @Override
            public void convert(final ViewHolder helper, final Object item) {
                ImageView img = helper.getView(R.id.ivImg);
                ImageView ivOffline = helper.getView(R.id.ivOffline);
                TextView tvDevice = helper.getView(R.id.tvItem);
                ProgressBar pbSecurity = helper.getView(R.id.pbSecurity);
                TextView tvRoom = helper.getView(R.id.tvItemSub);
                final SwitchCompat switchCompat = helper.getView(R.id.scSecurity);
                ImageView ivDetail = helper.getView(R.id.ivDetail);

                if (item instanceof DeviceModel) {
                    final DeviceModel deviceModel = (DeviceModel) item;

                    // Only camera rows offer the detail dialog, so the detail icon is hidden for
                    // sensors.
                    ivDetail.setVisibility(View.GONE);

                    // The icon depends on type, current value and lightIndex, so it changes with
                    // the on/off state.
                    img.setImageResource(DeviceManager.getDeviceManager().getDevPicture(deviceModel.type, deviceModel.value, deviceModel.lightIndex));
                    // online == 1 hides the offline badge; INVISIBLE keeps its space so the row
                    // layout does not shift.
                    ivOffline.setVisibility(deviceModel.online == 1 ? View.INVISIBLE : View.VISIBLE);
                    tvDevice.setText(deviceModel.name);
                    if (deviceModel.room != null) {
                        tvRoom.setText(deviceModel.room.name);
                    }

                    // The spinner stays visible while this sensor's mac waits in operateDevs for
                    // an MQTT status reply.
                    pbSecurity.setVisibility(operateDevs.contains(deviceModel.mac) ? View.VISIBLE : View.GONE);
                    // A value of 1 means armed; a change made here while isOperateSwitch is false
                    // does not send a command.
                    switchCompat.setChecked(deviceModel.value == 1);
                    // Returning false lets the switch still handle the touch; the flag only marks
                    // the next checked change as the user's.
                    switchCompat.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                isOperateSwitch = true;
                            }
                            return false;
                        }
                    });

                    OnSwitchChangeListener onSwitchChangeListener = new OnSwitchChangeListener() {
                        @Override
                        public void check(boolean isHandOperate) {
                            // Changes made by code arrive with false and are ignored, which keeps
                            // the reverts below from sending another command.
                            if (isHandOperate) {
                                OperateResult operateResult;
                                // The switch has already moved, so its new state is the value
                                // sent: checked sends 1, unchecked sends 0.
                                if (switchCompat.isChecked()) {
                                    operateResult = MqttManager.getMqttManager().operate(deviceModel, 1);
                                } else {
                                    operateResult = MqttManager.getMqttManager().operate(deviceModel, 0);
                                }

                                // Cleared before any setChecked below, so the revert reaches check
                                // with false and sends nothing.
                                isOperateSwitch = false;

                                if (operateResult.getCode() == OperateResult.SUCCESS) {
                                    // A pir sensor is marked pending and its switch flipped back;
                                    // once getDevStatus(mac) removes the mac the row is redrawn
                                    // and convert sets the switch from deviceModel.value.
                                    if (deviceModel.type.equals("pir")) {
                                        operateDevs.add(deviceModel.mac);
                                        listAdapter.notifyDataSetChanged();
                                        switchCompat.setChecked(!switchCompat.isChecked());
                                    } else {
                                        // Other sensors count as changed at once: with 4 sensors
                                        // and 2 armed, arming one more calls setSecurityPercent(4,
                                        // 3).
                                        listAdapter.notifyDataSetChanged();
                                        if (switchCompat.isChecked())
                                            openSensorCount++;
                                        else
                                            openSensorCount--;
                                        SecurityPresenter.this.getView().setSecurityPercent(sensorCount, openSensorCount);
                                    }

                                    vibratePositive();
                                } else {
                                    // On failure the switch returns to its previous position and
                                    // the result's description is shown as a toast.
                                    switchCompat.setChecked(!switchCompat.isChecked());
                                    SecurityPresenter.this.getView().showToast(operateResult.getDescription());
                                    vibrateNegative();
                                }
                            }
                        }
                    };

                    // Every checked change, from a finger or from code, goes through check with
                    // the current value of the shared flag.
                    switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            onSwitchChangeListener.check(isOperateSwitch);
                        }
                    });
                } else {
                    final CameraModel cameraModel = (CameraModel) item;

                    ivDetail.setVisibility(View.VISIBLE);
                    // Opening the dialog records currentCamera, inflates new control views and
                    // then asks the camera for its settings; the replies in onEventMainThread hide
                    // pbGetMotion and reveal the layouts.
                    ivDetail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            currentCamera = cameraModel;
                            MAlertDialog.Builder builder = new MAlertDialog.Builder(SecurityPresenter.this.getView());
                            View motionView = SecurityPresenter.this.getView().getLayoutInflater().inflate(R.layout.layout_motion, null);

                            // The dialog views are kept in fields so the event handler can update
                            // them; each new dialog replaces the previous references.
                            swMotion = (Switch) motionView.findViewById(R.id.swMotion);
                            // Same pattern as the row switch: a press marks the following change
                            // as the user's.
                            swMotion.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                        isHandOperate = true;
                                    }
                                    return false;
                                }
                            });
                            swMotion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    // Sends the requested motion state, 1 on and 0 off, then flips
                                    // the switch back; GET_MOTION_COMPLETE later sets it from the
                                    // camera's answer with isHandOperate cleared.
                                    if (isHandOperate) {
                                        P2PHandler.getInstance().setMotion(String.valueOf(cameraModel.cameraId), P2PHandler.getInstance().EntryPassword(cameraModel.password), b ? 1 : 0);
                                        swMotion.setChecked(!swMotion.isChecked());
                                    }
                                }
                            });

                            skMotionSens = (SeekBar) motionView.findViewById(R.id.skMotionSens);
                            skMotionSens.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                        isHandOperate = true;
                                    }
                                    return false;
                                }
                            });
                            skMotionSens.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                    if (isHandOperate) {
                                        int progress = seekBar.getProgress();
                                        // The bar runs opposite to the camera value: progress 1
                                        // sends 5 and progress 4 sends 2; GET_MOTION_SENS_COMPLETE
                                        // applies the same subtraction from 6 in reverse.
                                        int value = 6 - progress;
                                        P2PHandler.getInstance().setMotionSens(String.valueOf(cameraModel.cameraId), P2PHandler.getInstance().EntryPassword(cameraModel.password), value);
                                    }
                                }
                            });

                            layoutMotionSens = (LinearLayout) motionView.findViewById(R.id.layoutMotionSens);
                            layoutMotion = (RelativeLayout) motionView.findViewById(R.id.layoutMotion);
                            pbGetMotion = (ProgressBar) motionView.findViewById(R.id.pbGetMotion);
                            tvMotion = (TextView) motionView.findViewById(R.id.tvMotion);
                            swReceiveAlarm = (Switch) motionView.findViewById(R.id.swReceiveAlarm);
                            swReceiveAlarm.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                        isHandOperate = true;
                                    }
                                    return false;
                                }
                            });
                            swReceiveAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    // Checking adds the current user's camera_userid to the
                                    // camera's bound alarm ids; unchecking deletes the alarm ids
                                    // for this camera id.
                                    if (isHandOperate) {
                                        UserModel userModel = UserManager.getUserManager().getCurrentUser();
                                        if (b) {
                                            // alarmIds is filled by GET_ALARM_ID_COMPLETE; until
                                            // then nothing is sent, and because this returns
                                            // before the revert below, the switch stays where the
                                            // user put it.
                                            if (cameraModel.alarmIds == null)
                                                return;

                                            // The list grows by one only while below
                                            // maxAlarmIdCount: with a maximum of 5 and 3 bound
                                            // ids, a 4-element array ending in the user's id is
                                            // sent with count 4.
                                            if (cameraModel.maxAlarmIdCount > cameraModel.alarmIds.length) {
                                                String[] ids = new String[cameraModel.alarmIds.length + 1];
                                                for (int i = 0; i < cameraModel.alarmIds.length; i++) {
                                                    ids[i] = cameraModel.alarmIds[i];
                                                }
                                                ids[ids.length - 1] = userModel.camera_userid;
                                                P2PHandler.getInstance().setBindAlarmId(String.valueOf(cameraModel.cameraId), P2PHandler.getInstance().EntryPassword(cameraModel.password), ids.length, ids);
                                            } else {
                                                // At the limit nothing is sent and the
                                                // over_camera_alarm_count toast is shown.
                                                SecurityPresenter.this.getView().showToast(R.string.over_camera_alarm_count);
                                            }
                                        } else {
                                            P2PHandler.getInstance().DeleteDeviceAlarmId(String.valueOf(cameraModel.cameraId));
                                        }
                                        // The switch flips back; after a successful set,
                                        // SET_ALARM_ID_COMPLETE re-reads the ids and
                                        // GET_ALARM_ID_COMPLETE sets the switch from them.
                                        swReceiveAlarm.setChecked(!swReceiveAlarm.isChecked());
                                    }
                                }
                            });

                            spBuzzer = (Spinner) motionView.findViewById(R.id.spBuzzer);
                            // Four entries whose positions 0 to 3 are sent to setBuzzer as the
                            // value; GET_CAMERA_BUZZER_COMPLETE selects by the same index.
                            String[] buzzerStr = {"关闭", "持续1分钟", "持续2分钟", "持续3分钟"};
                            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(SecurityPresenter.this.getView(),
                                    android.R.layout.simple_spinner_item, buzzerStr);
                            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spBuzzer.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                        isHandOperate = true;
                                    }
                                    return false;
                                }
                            });
                            spBuzzer.setAdapter(arrayAdapter);
                            spBuzzer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    // Only a selection after a press reaches the camera;
                                    // setSelection calls made while the flag is clear send
                                    // nothing.
                                    if (isHandOperate) {
                                        P2PHandler.getInstance().setBuzzer(String.valueOf(cameraModel.cameraId), P2PHandler.getInstance().EntryPassword(cameraModel.password), i);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });

                            builder.setContentView(motionView)
                                    .setTitle(SecurityPresenter.this.getView().getString(R.string.btn_motion))
                                    .setCanceledOnTouchOutside(true);

                            // The dialog field doubles as its open state: the event cases act only
                            // while it is non-null and showing, and dismissal clears it.
                            motionDialog = builder.create();
                            motionDialog.show();
                            motionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    motionDialog = null;
                                }
                            });
                            // Requested after show, so the replies handled in onEventMainThread
                            // find motionDialog non-null and showing.
                            P2PHandler.getInstance().getBindAlarmId(String.valueOf(cameraModel.cameraId), P2PHandler.getInstance().EntryPassword(cameraModel.password));
                            P2PHandler.getInstance().getNpcSettings(String.valueOf(cameraModel.cameraId), P2PHandler.getInstance().EntryPassword(cameraModel.password));
                        }
                    });

                    img.setImageResource(R.mipmap.camera);
                    ivOffline.setVisibility(cameraModel.online == 1 ? View.INVISIBLE : View.VISIBLE);
                    tvDevice.setText(cameraModel.name);
                    if (cameraModel.room != null) {
                        tvRoom.setText(cameraModel.room.name);
                    }

                    // A camera row shows progress while its id string, built the same way as in
                    // initListView, is pending.
                    pbSecurity.setVisibility(operateDevs.contains(String.valueOf(cameraModel.cameraId)) ? View.VISIBLE : View.GONE);
                    switchCompat.setChecked(cameraModel.value == 1);
                    switchCompat.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                isOperateSwitch = true;
                            }
                            return false;
                        }
                    });

                    OnSwitchChangeListener onSwitchChangeListener = new OnSwitchChangeListener() {
                        @Override
                        public void check(boolean isHandOperate) {
                            if (isHandOperate) {
                                // Makes this the camera that the motion and alarm-id events refer
                                // to.
                                currentCamera = cameraModel;

                                // Remote defence is set to the switch's new state, 1 armed and 0
                                // disarmed.
                                if (switchCompat.isChecked()) {
                                    P2PHandler.getInstance().setRemoteDefence(String.valueOf(cameraModel.cameraId), P2PHandler.getInstance().EntryPassword(cameraModel.password), 1);
                                } else {
                                    P2PHandler.getInstance().setRemoteDefence(String.valueOf(cameraModel.cameraId), P2PHandler.getInstance().EntryPassword(cameraModel.password), 0);
                                }

                                isOperateSwitch = false;

                                // The switch is reverted until the camera reports its new defence state
                                operateDevs.add(String.valueOf(cameraModel.cameraId));
                                listAdapter.notifyDataSetChanged();
                                switchCompat.setChecked(!switchCompat.isChecked());
                            }
                        }
                    };

                    switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            onSwitchChangeListener.check(isOperateSwitch);
                        }
                    });
                }
            }
        };

        getView().setAdapter(listAdapter);

        // Fills the category and percentage before the empty check below reads the category's
        // count.
        notifyPercent();

        // More than one entry means at least one sensor or camera row exists.
        if (category.getCount() > 1)
            getView().hideEmpty();
        else
            getView().showEmpty();

        // Requests every camera's online status; the GET_DEV_STATUS_COMPLETE and DEV_STATUS cases
        // clear pending camera ids.
        CameraManager.getCameraManager().getAllCameraOnlineStatus();
    }

    /**
     * Rebuilds the category and both counters from the current family: alert sensors from every
     * gateway first, then every camera from every room, counting an item as armed when its value
     * is 1. For example, 3 sensors with 2 armed and 1 armed camera give setSecurityPercent(4, 3).
     * With no current family nothing changes.
     */
    private void notifyPercent() {
        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        if (familyModel != null) {
            sensorCount = 0;
            openSensorCount = 0;
            category.clearItem();

            // Only types that isAlertSensor accepts become rows; other gateway devices are
            // skipped.
            for (GatewayModel gatewayModel : FamilyManager.getFamilyManager().getCurrentFamily().gateways) {
                for (DeviceModel deviceModel : gatewayModel.devices) {
                    if (DeviceManager.getDeviceManager().isAlertSensor(deviceModel.type)) {
                        category.addItem(deviceModel);
                        sensorCount++;
                        if (deviceModel.value == 1) {
                            openSensorCount++;
                        }
                    }
                }
            }

            for (RoomModel roomModel : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
                for (CameraModel cameraModel : roomModel.cameras) {
                    category.addItem(cameraModel);
                    sensorCount++;
                    if (cameraModel.value == 1) {
                        openSensorCount++;
                    }
                }
            }

            getView().setSecurityPercent(sensorCount, openSensorCount);
        }
    }

    /**
     * Arms everything through operateSecurity(1), reading index 0 as the total and index 1 as the
     * armed count. When the armed count equals the row count it shows a toast instead of
     * refreshing: with 5 rows the category count is 6, so 5 armed of 5 leads to the toast.
     */
    @Override
    public void openAllSecurity() {
        if (category.getCount() > 1) {
            // Cleared so switch changes caused by the refresh do not send single-row commands.
            isOperateSwitch = false;
            int[] operateResult = FamilyManager.getFamilyManager().operateSecurity(1);

            sensorCount = operateResult[0];
            openSensorCount = operateResult[1];

            if (openSensorCount == category.getCount() - 1 && openSensorCount != 0) {
                getView().showToast(R.string.security_already_open);
            } else {
                listAdapter.notifyDataSetChanged();
                getView().setSecurityPercent(sensorCount, openSensorCount);
            }
        }
    }

    /**
     * Works like openAllSecurity with operateSecurity(0); the toast case is an armed count of 0
     * while rows exist, and after either branch the list and percentage are refreshed once more.
     */
    @Override
    public void closeAllSecurity() {
        if (category.getCount() > 1) {
            isOperateSwitch = false;
            int[] operateResult = FamilyManager.getFamilyManager().operateSecurity(0);

            sensorCount = operateResult[0];
            openSensorCount = operateResult[1];

            if (openSensorCount == 0 && category.getCount() - 1 != 0) {
                getView().showToast(R.string.security_already_close);
            } else {
                listAdapter.notifyDataSetChanged();
                getView().setSecurityPercent(sensorCount, openSensorCount);
            }

            listAdapter.notifyDataSetChanged();
            getView().setSecurityPercent(sensorCount, openSensorCount);
        }
    }

    /**
     * Registers the MQTT status callback: getDevStatus(mac) ends one sensor's pending state and
     * getDevStatus() rebuilds the whole list, both posting their UI work through runOnUiThread.
     */
    @Override
    public void initOnGetDevStatusListener() {
        OnGetDevStatusListener onGetDevStatusListenerImpl = new OnGetDevStatusListener() {
            @Override
            public void getDevStatus(final String mac) {
                // Only pending macs cause a redraw; the removal itself happens on the UI thread
                // together with the redraw.
                if (operateDevs.contains(mac)) {
                    getView().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            operateDevs.remove(mac);
                            listAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void getDevStatus() {
                getView().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the flag first keeps switch updates from the redraw from
                        // sending commands.
                        isOperateSwitch = false;
                        listAdapter.notifyDataSetChanged();
                        notifyPercent();
                    }
                });
            }
        };

        MqttManager.getMqttManager().setOnGetDevStatusListener(onGetDevStatusListenerImpl);
    }

    /**
     * Removes the callback set by initOnGetDevStatusListener, so MQTT status changes no longer
     * reach this presenter.
     */
    @Override
    public void clearListener() {
        MqttManager.getMqttManager().setOnGetDevStatusListener(null);
    }

    /**
     * Works like isOperateSwitch for the dialog controls: set by a press, and cleared by each
     * camera reply before the handler sets widget values.
     */
    private boolean isHandOperate;
    private Switch swMotion;
    private SeekBar skMotionSens;
    private LinearLayout layoutMotionSens;
    private RelativeLayout layoutMotion;
    private ProgressBar pbGetMotion;
    private TextView tvMotion;
    private Switch swReceiveAlarm;
    /**
     * Non-null only while a detail dialog exists; its dismiss listener clears it.
     */
    private MAlertDialog motionDialog;
    private Spinner spBuzzer;
    /**
     * Camera from the most recent dialog or row toggle; the motion and alarm-id cases use it for
     * their requests and id checks.
     */
    private CameraModel currentCamera;

    /**
     * Subscribes onEventMainThread to the default EventBus; unregisterBroadcast has to follow,
     * since EventBus keeps the subscriber registered until then.
     */
    @Override
    public void registerBroadcast() {
        EventBus.getDefault().register(this);
    }

    @Override
    public void unregisterBroadcast() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles camera replies on the main thread by action string; the dialog cases act only while
     * motionDialog is showing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage eventMessage) {
        switch (eventMessage.getAction()) {
            // The defence command finished: the camera leaves the pending list and its current
            // defence state is requested.
            case "com.BRIRARO.jishismartSET_CAMERA_DEFENCE_COMPLETE":
                // The id arrives as a string, falls back to "0" when missing, and is parsed with
                // Integer.valueOf for the lookup.
                String id = eventMessage.get("cameraId", "0");
                operateDevs.remove(id);
                listAdapter.notifyDataSetChanged();

                CameraModel cameraModel = CameraManager.getCameraManager().getCamera(Integer.valueOf(id));
                if (cameraModel != null) {
                    P2PHandler.getInstance().getDefenceStates(id, P2PHandler.getInstance().EntryPassword(cameraModel.password));
                }
                break;
            case "com.BRIRARO.jishismartGET_CAMERA_DEFENCE_COMPLETE":
                // Fresh defence states: the flag is cleared before the redraw, and notifyPercent
                // recounts the armed rows.
                isOperateSwitch = false;
                listAdapter.notifyDataSetChanged();

                notifyPercent();

                break;
            case "com.BRIRARO.jishismartGET_MOTION_COMPLETE":
                if (motionDialog != null) {
                    if (motionDialog.isShowing()) {
                        // Status 1 shows the switch on with the sensitivity row, 0 shows it off
                        // without that row, and 0xff hides the switch and shows tvMotion; any
                        // other value only hides the spinner and shows the layout.
                        pbGetMotion.setVisibility(View.GONE);
                        layoutMotion.setVisibility(View.VISIBLE);

                        // Cleared before setChecked so the motion switch listener does not send
                        // setMotion back.
                        isHandOperate = false;
                        int status = eventMessage.get("status", 0);
                        if (status == 1) {
                            layoutMotionSens.setVisibility(View.VISIBLE);
                            swMotion.setVisibility(View.VISIBLE);
                            swMotion.setChecked(true);
                            tvMotion.setVisibility(View.GONE);
                        } else if (status == 0) {
                            layoutMotionSens.setVisibility(View.GONE);
                            swMotion.setVisibility(View.VISIBLE);
                            swMotion.setChecked(false);
                            tvMotion.setVisibility(View.GONE);
                        } else if (status == 0xff) {
                            layoutMotionSens.setVisibility(View.GONE);
                            swMotion.setVisibility(View.GONE);
                            tvMotion.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            case "com.BRIRARO.jishismartGET_MOTION_SENS_COMPLETE":
                if (motionDialog != null) {
                    if (motionDialog.isShowing()) {
                        pbGetMotion.setVisibility(View.GONE);
                        layoutMotionSens.setVisibility(View.VISIBLE);

                        isHandOperate = false;
                        int value = eventMessage.get("value", 0);
                        // Inverse of the conversion in onStopTrackingTouch: a value of 4 puts the
                        // bar at progress 2.
                        int progress = 6 - value;
                        skMotionSens.setProgress(progress);
                    }
                }
                break;
            // Both requests re-read the settings of the current camera and are ignored when there
            // is none.
            case "com.BRIRARO.jishismartGET_MOTION":
                if (currentCamera != null)
                    P2PHandler.getInstance().getNpcSettings(String.valueOf(currentCamera.cameraId), P2PHandler.getInstance().EntryPassword(currentCamera.password));
                break;
            case "com.BRIRARO.jishismartGET_MOTION_SENS":
                if (currentCamera != null)
                    P2PHandler.getInstance().getNpcSettings(String.valueOf(currentCamera.cameraId), P2PHandler.getInstance().EntryPassword(currentCamera.password));
                break;
            case "com.BRIRARO.jishismartGET_ALARM_ID_COMPLETE":
                if (motionDialog != null) {
                    if (motionDialog.isShowing()) {
                        // Replies for another camera are ignored; for the current one, maxCount
                        // and the ids are stored whatever the result, and only result 1 updates
                        // the switch.
                        int cameraId = eventMessage.get("id", 0);
                        if (currentCamera != null) {
                            if (currentCamera.cameraId == cameraId) {
                                int result = eventMessage.get("result", 0);
                                String[] userIds = eventMessage.get("userIds", new String[0]);

                                UserModel userModel = UserManager.getUserManager().getCurrentUser();
                                boolean isFounded = false;
                                if (result == 1) {
                                    isHandOperate = false;
                                    // The switch is on only if the current user's camera_userid is
                                    // among the bound ids; a null list counts as not found.
                                    if (userIds != null) {
                                        for (String userId : userIds) {
                                            if (userId.equals(userModel.camera_userid)) {
                                                swReceiveAlarm.setChecked(true);
                                                isFounded = true;
                                                break;
                                            }
                                        }

                                        if (!isFounded) {
                                            swReceiveAlarm.setChecked(false);
                                        }
                                    } else {
                                        swReceiveAlarm.setChecked(false);
                                    }
                                }

                                // The stored values are what the alarm switch uses to check the
                                // limit and build the next id list.
                                currentCamera.maxAlarmIdCount = (int) eventMessage.get("maxCount", 0);
                                currentCamera.alarmIds = userIds;
                            }
                        }
                    }
                }
                break;
            case "com.BRIRARO.jishismartSET_ALARM_ID_COMPLETE":
                if (motionDialog != null) {
                    if (motionDialog.isShowing()) {
                        int result = eventMessage.get("result", 0);
                        // Result 0 re-reads the bound ids so the switch matches the camera's list;
                        // any other result shows set_fail and leaves the switch as it is.
                        if (result == 0) {
                            if (currentCamera != null) {
                                P2PHandler.getInstance().getBindAlarmId(String.valueOf(currentCamera.cameraId), P2PHandler.getInstance().EntryPassword(currentCamera.password));
                            }
                        } else {
                            getView().showToast(R.string.set_fail);
                        }
                    }
                }
                break;
            case "com.BRIRARO.jishismartGET_CAMERA_BUZZER_COMPLETE":
                if (motionDialog != null) {
                    if (motionDialog.isShowing()) {
                        int status = eventMessage.get("status", 0);

                        isHandOperate = false;

                        // The status is used as the spinner position, matching the order of the
                        // four entries.
                        spBuzzer.setSelection(status);
                    }
                }
                break;
            // Both messages carry camera ids whose pending marks are cleared before a single
            // redraw; ids not listed stay pending.
            case "com.BRIRARO.jishismartGET_DEV_STATUS_COMPLETE":
                String[] cameraIds = eventMessage.get("cameraIds", new String[0]);
                for (String cameraId : cameraIds) {
                    operateDevs.remove(cameraId);
                }

                listAdapter.notifyDataSetChanged();
                break;
            case "DEV_STATUS":
                String[] cameraIds2 = eventMessage.get("cameraIds", new String[0]);
                for (String cameraId : cameraIds2) {
                    operateDevs.remove(cameraId);
                }

                listAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Short vibration after a successful sensor toggle, only when the vibrate preference is on.
     */
    @Override
    public void vibratePositive() {
        if (SPManager.getSPManager().getVibrateMode(getView())) {
            VibratorManager.getVibratorManager().vibrateShort();
        }
    }

    /**
     * Long vibration after a failed toggle, under the same preference.
     */
    @Override
    public void vibrateNegative() {
        if (SPManager.getSPManager().getVibrateMode(getView())) {
            VibratorManager.getVibratorManager().vibrateLong();
        }
    }
}
