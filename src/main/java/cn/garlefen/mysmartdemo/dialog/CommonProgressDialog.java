/*
 * Shows a progress dialog with a hint text and a cancel button. The button only forwards the tap
 * to an optional listener.
 */
package cn.garlefen.mysmartdemo.dialog;

import android.view.View;
import android.widget.TextView;

import cn.garlefen.mysmartdemo.R;

public class CommonProgressDialog extends BaseDialogFragment {
    TextView tv_hint;
    TextView tv_cancel;
    private String mHintContent = "";
    public String getHintContent() {
        return mHintContent;
    }
    public void setHintContent(String hintContent) {
        mHintContent = hintContent;
    }

    private OnCommonProgressDialogListener mListener;
    public void setOnCommonProgressDialogListener(OnCommonProgressDialogListener listener) {
        mListener = listener;
    }

    @Override
    int getLayoutId() {
        return R.layout.dialog_common_progress;
    }

    /**
     * The hint is copied into the view once here, so setHintContent must be called before the view
     * is created.
     */
    @Override
    protected void init(View view) {
        tv_hint = (TextView) view.findViewById(R.id.tv_hint);
        tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        tv_hint.setText(getHintContent());
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping cancel does not dismiss the dialog itself; the listener must close it or
                // stop the running work.
                if (mListener != null)
                    mListener.cancel();
            }
        });
    }

    public interface OnCommonProgressDialogListener {
        void cancel();
    }
}
