/*
 * Dialog that edits a device's ring modes. Six MyDeviceParam rows toggle on click, and their
 * starting states come from the fragment arguments. Confirm turns the checked rows into a digit
 * string sent through DoorBellAction.setDoorBellParams. The listener learns the outcome through
 * confirm, and the dialog closes after cancel, success or failure.
 */
package cn.garlefen.mysmartdemo.dialog;

import android.view.View;
import android.widget.TextView;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.http.action.DoorBellAction;
import cn.garlefen.mysmartdemo.http.interfaces.HttpCallBackListener;
import cn.garlefen.mysmartdemo.util.ToastUtil;
import cn.garlefen.mysmartdemo.widget.MyDeviceParam;

import java.util.HashMap;

/**
 * Edits a device's doorbell (ring) modes. It expects an "imei" argument and, optionally, a
 * serializable "params" map of Boolean flags (mode_push, mode_sms, mode_call, mode_mms,
 * mode_message, mode_incoming).
 */
public class DoorBellParamDialog extends BaseDialogFragment {
    MyDeviceParam my_mode_push, my_mode_sms, my_mode_call, my_mode_mms, my_mode_message, my_mode_incoming;
    TextView tv_confirm, tv_cancel;
    private OnDoorBellParamListener mListener;
    /**
     * Device IMEI from the "imei" argument, sent with each update.
     */
    private String mImei;

    public void setOnDoorBellParamListener(OnDoorBellParamListener listener) {
        this.mListener = listener;
    }

    @Override
    int getLayoutId() {
        return R.layout.dialog_doorbell_param;
    }

    @Override
    protected void init(View view) {
        my_mode_push = view.findViewById(R.id.my_mode_push);
        my_mode_sms = view.findViewById(R.id.my_mode_sms);
        my_mode_call = view.findViewById(R.id.my_mode_call);
        my_mode_mms = view.findViewById(R.id.my_mode_mms);
        my_mode_message = view.findViewById(R.id.my_mode_message);
        my_mode_incoming = view.findViewById(R.id.my_mode_incoming);
        tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //提交选择
                commitUpdate();
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel tells the listener false and closes without contacting the server.
                if (mListener != null) {
                    mListener.confirm(false);
                }
                dismiss();
            }
        });
        for (final MyDeviceParam param : new MyDeviceParam[]{my_mode_push, my_mode_sms, my_mode_call,
                my_mode_mms, my_mode_message, my_mode_incoming}) {
            // Each row flips its own check state on click; nothing is sent until confirm is
            // pressed.
            param.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    param.setCheck(!param.isChecked());
                }
            });
        }
        // Arguments are read after the views are found so the stored flags can be applied to them;
        // without a "params" map, every row keeps its default state.
        mImei = getArguments().getString("imei");
        HashMap<String, Boolean> params = (HashMap<String, Boolean>) getArguments().getSerializable("params");
        if (params != null) {
            my_mode_push.setCheck(params.get("mode_push"));
            my_mode_sms.setCheck(params.get("mode_sms"));
            my_mode_call.setCheck(params.get("mode_call"));
            my_mode_mms.setCheck(params.get("mode_mms"));
            my_mode_message.setCheck(params.get("mode_message"));
            my_mode_incoming.setCheck(params.get("mode_incoming"));
        }
    }

    /**
     * Sends type "mode" with one digit per checked mode (push 1, sms 2, call 3, mms 4, message 5,
     * incoming 6), or "0" when none is checked. The caller gets confirm(true) only on success.
     */
    private void commitUpdate() {//更新门铃模式
        // Digits are appended in a fixed order no matter the order of clicks; for example, push
        // and call checked give "13", and all six give "123456".
        StringBuilder sb = new StringBuilder();
        if (my_mode_push.isChecked()) {
            sb.append("1");
        }
        if (my_mode_sms.isChecked()) {
            sb.append("2");
        }
        if (my_mode_call.isChecked()) {
            sb.append("3");
        }
        if (my_mode_mms.isChecked()) {
            sb.append("4");
        }
        if (my_mode_message.isChecked()) {
            sb.append("5");
        }
        if (my_mode_incoming.isChecked()) {
            sb.append("6");
        }
        // With nothing checked, the value sent is "0" rather than an empty string.
        if (sb.length() == 0) {
            sb.append("0");
        }
        // Sent with type "mode" and the stored IMEI; dismissing happens only inside the callback,
        // so the dialog stays until the callback runs.
        DoorBellAction.getInstance(mActivity).setDoorBellParams("mode", mImei, sb.toString(), new HttpCallBackListener<Boolean>() {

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
                // On failure the listener is not called at all; only the toast is shown and the
                // dialog closed.
                ToastUtil.showToast(mActivity, R.string.edit_error);
                dismiss();
            }
        });
    }

    public interface OnDoorBellParamListener {
        /**
         * isConfirm is true after a successful update and false after cancel.
         */
        void confirm(boolean isConfirm);
    }
}
