/*
 * Edits a device's monitor settings: one master switch plus six option rows, prefilled from the
 * "imei" and "params" fragment arguments. Row click handlers keep dial and send-message mutually
 * exclusive by locking one whenever the other is checked. The switch listener shows and enables
 * the rows when opened, and hides and disables them when closed. Confirm first sends the switch
 * state; only when the switch is on does a second request follow with a digit code for the checked
 * rows. The listener receives confirm(true) after a successful save and confirm(false) on cancel.
 */
package cn.garlefen.mysmartdemo.dialog;

import android.view.View;
import android.widget.TextView;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.http.action.DoorBellAction;
import cn.garlefen.mysmartdemo.http.interfaces.HttpCallBackListener;
import cn.garlefen.mysmartdemo.util.ToastUtil;
import cn.garlefen.mysmartdemo.widget.MyDeviceParam;
import cn.garlefen.mysmartdemo.widget.MySwitchView;

import java.util.HashMap;

public class MonitorParamDialog extends BaseDialogFragment {
    MySwitchView my_switch;
    MyDeviceParam my_net_pull, my_ring_alarm, my_video_call, my_dial, my_send_msg, my_record;
    TextView tv_confirm, tv_cancel;
    private OnMonitorParamListener mListener;
    /**
     * Read from the arguments in init and sent with every request that commitUpdate makes.
     */
    private String mImei;

    public void setOnMonitorParamListener(OnMonitorParamListener listener) {
        this.mListener = listener;
    }

    @Override
    int getLayoutId() {
        return R.layout.dialog_monitor_param;
    }

    @Override
    protected void init(View view) {
        my_switch = view.findViewById(R.id.my_switch);
        my_net_pull = view.findViewById(R.id.my_net_pull);
        my_ring_alarm = view.findViewById(R.id.my_ring_alarm);
        my_video_call = view.findViewById(R.id.my_video_call);
        my_dial = view.findViewById(R.id.my_dial);
        my_send_msg = view.findViewById(R.id.my_send_msg);
        my_record = view.findViewById(R.id.my_record);
        tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //提交选择
                commitUpdate();
            }
        });
        // Cancel reports false so the caller knows nothing was saved, and it sends no request.
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.confirm(false);
                }
                dismiss();
            }
        });

        my_net_pull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                my_net_pull.setCheck(!my_net_pull.isChecked());
            }
        });
        // Checking dial clears and locks both send-message and video call; unchecking it makes
        // both checkable again. Example: dial off and send-message on, then a tap on dial gives
        // dial on, send-message off and locked, video call off and locked.
        my_dial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (my_dial.isChecked()) {
                    my_dial.setCheck(false);
                    my_send_msg.setCheckable(true);
                    my_video_call.setCheckable(true);
                } else {
                    my_dial.setCheck(true);
                    my_dial.setCheckable(true);
                    my_send_msg.setCheck(false);
                    my_send_msg.setCheckable(false);
                    my_video_call.setCheck(false);
                    my_video_call.setCheckable(false);
                }
            }
        });
        // Checking send-message clears and locks dial but keeps video call checkable; unchecking
        // it releases the lock on dial.
        my_send_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (my_send_msg.isChecked()) {
                    my_send_msg.setCheck(false);
                    my_dial.setCheckable(true);
                } else {
                    my_send_msg.setCheck(true);
                    my_send_msg.setCheckable(true);
                    my_dial.setCheck(false);
                    my_dial.setCheckable(false);
                    my_video_call.setCheckable(true);
                }
            }
        });
        my_ring_alarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                my_ring_alarm.setCheck(!my_ring_alarm.isChecked());
            }
        });
        // Checking video call clears dial and releases send-message; dial stays checkable only if
        // send-message is unchecked, which preserves the dial/send-message lock.
        my_video_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (my_video_call.isChecked()) {
                    my_video_call.setCheck(false);
                } else {
                    my_video_call.setCheck(true);
                    my_video_call.setCheckable(true);
                    my_dial.setCheck(false);
                    my_send_msg.setCheckable(true);
                    if (!my_send_msg.isChecked()) {
                        my_dial.setCheckable(true);
                    }
                }
            }
        });
        my_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                my_record.setCheck(!my_record.isChecked());
            }
        });
        mImei = getArguments().getString("imei");
        // On open, all six rows become visible, clickable and checkable, except that an already
        // checked dial or send-message keeps the other locked. Example: with dial checked,
        // send-message stays uncheckable; with neither checked, both become checkable.
        my_switch.setOnSwitchStateListener(new MySwitchView.OnSwitchStateListener() {
            @Override
            public void open() {
                    my_net_pull.setCheckBoxVisible(true);
                    my_ring_alarm.setCheckBoxVisible(true);
                    my_dial.setCheckBoxVisible(true);
                    my_send_msg.setCheckBoxVisible(true);
                    my_video_call.setCheckBoxVisible(true);
                    my_record.setCheckBoxVisible(true);

                    my_net_pull.setClickable(true);
                    my_ring_alarm.setClickable(true);
                    my_dial.setClickable(true);
                    my_send_msg.setClickable(true);
                    my_video_call.setClickable(true);
                    my_record.setClickable(true);

                    my_net_pull.setCheckable(true);
                    my_ring_alarm.setCheckable(true);
                    if(my_dial.isChecked()|| my_send_msg.isChecked()){
                        my_dial.setCheckable(my_dial.isChecked());
                        my_send_msg.setCheckable(my_send_msg.isChecked());
                    }else{
                        my_dial.setCheckable(true);
                        my_send_msg.setCheckable(true);
                    }
                    my_video_call.setCheckable(true);
                    my_record.setCheckable(true);
            }

            // On close, checkboxes are hidden and all six rows stop accepting clicks and checks;
            // their checked states are left as they were and reappear on the next open.
            @Override
            public void close() {
                    my_net_pull.setCheckBoxVisible(false);
                    my_ring_alarm.setCheckBoxVisible(false);
                    my_dial.setCheckBoxVisible(false);
                    my_send_msg.setCheckBoxVisible(false);
                    my_video_call.setCheckBoxVisible(false);
                    my_record.setCheckBoxVisible(false);

                    my_net_pull.setCheckable(false);
                    my_ring_alarm.setCheckable(false);
                    my_dial.setCheckable(false);
                    my_send_msg.setCheckable(false);
                    my_video_call.setCheckable(false);
                    my_record.setCheckable(false);

                    my_net_pull.setClickable(false);
                    my_ring_alarm.setClickable(false);
                    my_dial.setClickable(false);
                    my_send_msg.setClickable(false);
                    my_video_call.setClickable(false);
                    my_record.setClickable(false);
            }
        });
        // Expected keys are sensor_push, sensor_alarm, sensor_mms, sensor_sms, sensor_call,
        // sensor_incoming and monitor, each mapped to a Boolean.
        HashMap<String, Boolean> params = (HashMap<String, Boolean>) getArguments().getSerializable("params");
        if (params != null) {
            my_net_pull.setCheck(params.get("sensor_push"));
            my_ring_alarm.setCheck(params.get("sensor_alarm"));
            my_record.setCheck(params.get("sensor_mms"));
            // The sms flag is applied before the call flag. sms true checks send-message and locks
            // dial. call true then clears and locks send-message and checks dial. If both are
            // true, call wins: dial ends checked and send-message cleared.
            Boolean sms = params.get("sensor_sms");
            if (sms)
                my_dial.setCheck(false);
            my_dial.setCheckable(!sms);
            my_send_msg.setCheck(sms);
            Boolean call = params.get("sensor_call");
            if (call) {
                my_send_msg.setCheck(false);
            }
            my_send_msg.setCheckable(!call);
            my_dial.setCheck(call);
            my_video_call.setCheck(params.get("sensor_incoming"));
            // The switch state is applied after the rows are filled in.
            my_switch.setIsSwitch(params.get("monitor"));
        }

    }

    private void commitUpdate() {//更新门铃模式
        String type = "monitor";

        String value ;
        // The switch state is encoded as "1" for on and "0" for off, under the "monitor" type.
        if(my_switch.getIsSwitch()){
            value= "1";
        }else{
            value ="0";
        }
        //先更新开关，只有为开启状态才更新sensor配置，关闭状态直接dismss
        if(my_switch.getIsSwitch()){
            DoorBellAction.getInstance(mActivity).setDoorBellParams(type, mImei, value, new HttpCallBackListener<Boolean>() {

                @Override
                public void onSuccess(Boolean aBoolean) {
                    //更新sensor配置
                    String type = "sensor";
                    // The sensor code appends one digit per checked row in the fixed order 1, 4,
                    // 5, 2, 3, 6, not in on-screen order. Example: push, ring alarm and dial
                    // checked gives "153".
                    StringBuilder sb = new StringBuilder();
                    try {
                        if (my_net_pull.isChecked()) {
                            sb.append("1");
                        }
                        if (my_record.isChecked()) {
                            sb.append("4");
                        }
                        if (my_ring_alarm.isChecked()) {
                            sb.append("5");
                        }
                        if (my_send_msg.isChecked()) {
                            sb.append("2");
                        }
                        if (my_dial.isChecked()) {
                            sb.append("3");
                        }
                        if (my_video_call.isChecked()) {
                            sb.append("6");
                        }
                    }catch (NullPointerException ex){
                        ex.printStackTrace();
                    }
                    // With no row checked, the code sent is "0" rather than an empty string.
                    if (sb.length() == 0) {
                        sb.append("0");
                    }
                    String value = sb.toString();
                    DoorBellAction.getInstance(mActivity).setDoorBellParams(type, mImei, value, new HttpCallBackListener<Boolean>() {

                        // Only after both requests succeed is the listener told to refresh.
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                                ToastUtil.showToast(getContext(), R.string.edit_succ);
                                if (mListener != null) {
                                    mListener.confirm(true);
                                }
                                dismiss();
                        }

                        // A sensor failure still leaves the monitor value already saved by the
                        // first request; the dialog closes without notifying the listener.
                        @Override
                        public void onFailure(String errorCode) {
                            ToastUtil.showToast(mActivity, R.string.edit_error);
                            dismiss();
                        }
                    });

                }

                // If the monitor request fails, the sensor request is never sent.
                @Override
                public void onFailure(String errorCode) {
                    ToastUtil.showToast(mActivity, R.string.edit_error);
                    dismiss();
                }
            });
        }else{
            // When the switch is off, only the monitor value is sent, and the device's sensor
            // settings are left unchanged.
            DoorBellAction.getInstance(mActivity).setDoorBellParams(type, mImei, value, new HttpCallBackListener<Boolean>() {

                @Override
                public void onSuccess(Boolean aBoolean) {
                    ToastUtil.showToast(mActivity, R.string.edit_succ);
                    if (mListener != null) {
                        mListener.confirm(true);
                    }
                    dismiss();
                }

                @Override
                public void onFailure(String errorCode) {
                    ToastUtil.showToast(mActivity, R.string.edit_error);
                    dismiss();
                }
            });
        }
    }

    /**
     * refresh is true after a successful save and false on cancel; failed requests never call it.
     */
    public interface OnMonitorParamListener {
        void confirm(boolean refresh);
    }
}
