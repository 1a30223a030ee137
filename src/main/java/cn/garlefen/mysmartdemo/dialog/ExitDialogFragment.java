/*
 * Shows a confirmation dialog whose message comes from the hint text. The hint is copied into the
 * content view once, inside init, so setHintContent must be called before the view is built for
 * the text to appear. Tapping confirm notifies the optional listener and then always dismisses the
 * dialog.
 */
package cn.garlefen.mysmartdemo.dialog;

import android.view.View;
import android.widget.TextView;

import cn.garlefen.mysmartdemo.R;

public class ExitDialogFragment extends BaseDialogFragment {
    TextView tv_content, tv_confirm;
    private OnExitDialogListener mListener;
    /**
     * Starts empty, so the content view shows no text when no hint was set.
     */
    private String mHintContent="";

    public String getHintContent() {
        return mHintContent;
    }

    public void setHintContent(String hintContent) {
        this.mHintContent = hintContent;
    }

    public void setOnExitDialogListener(OnExitDialogListener listener) {
        this.mListener = listener;
    }

    @Override
    int getLayoutId() {
        return R.layout.dialog_exit;
    }

    @Override
    protected void init(View view) {
        tv_content = view.findViewById(R.id.tv_content);
        tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_content.setText(getHintContent());
        tv_confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is optional; the dialog dismisses whether or not one was
                // registered.
                if (mListener != null) {
                    mListener.confirm();
                }
                dismiss();
            }
        });
    }

    public interface OnExitDialogListener {
        void confirm();
    }
}
