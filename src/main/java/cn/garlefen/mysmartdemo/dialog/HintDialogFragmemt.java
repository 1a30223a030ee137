/*
 * Two-button hint dialog showing a text set before it opens. The choice goes to the listener,
 * which then closes the dialog; with no listener, either button just closes it.
 */
package cn.garlefen.mysmartdemo.dialog;

import android.view.View;
import android.widget.TextView;

import cn.garlefen.mysmartdemo.R;

/**
 * 确认/取消提示框，结果交给监听者，由监听者关闭对话框
 */
public class HintDialogFragmemt extends BaseDialogFragment {
    TextView tv_content, tv_confirm, tv_cancel;
    private OnHintDialogListener mListener;
    /**
     * Read once in init, so setHintContent must be called before the view is created; without it,
     * an empty text is shown.
     */
    private String mHintContent = "";

    public void setHintContent(String hintContent) {
        mHintContent = hintContent;
    }

    public void setOnHintDialogListener(OnHintDialogListener listener) {
        mListener = listener;
    }

    @Override
    int getLayoutId() {
        return R.layout.dialog_hint;
    }

    @Override
    protected void init(View view) {
        tv_content = (TextView) view.findViewById(R.id.tv_content);
        tv_confirm = (TextView) view.findViewById(R.id.tv_confirm);
        tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        tv_content.setText(mHintContent);
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no dismiss here when a listener exists, so a listener that never closes
                // the dialog leaves it on screen.
                if (mListener != null) {
                    mListener.confirm(true);
                } else {
                    dismiss();
                }
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel follows the same rule as confirm, passing false.
                if (mListener != null) {
                    mListener.confirm(false);
                } else {
                    dismiss();
                }
            }
        });
    }

    public interface OnHintDialogListener {
        void confirm(boolean isConfirm);
    }
}
