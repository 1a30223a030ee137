/*
 * Asks for a line of text with an optional hint, pre-filled content and a length limit. Confirm
 * hands the trimmed input to an OnDialogListener; in this code base DialogFactory.commit sets that
 * listener through setOnDialogListener. Cancel just dismisses.
 */
package cn.garlefen.mysmartdemo.dialog;

import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.util.TextFilter;

/**
 * 通用的编辑框类型的dialog
 *
 */
public class CommonEditDialog extends BaseDialogFragment {
    EditText et_content;

    TextView tv_cancel;

    TextView tv_confirm;

    /**
     * Holds the pre-fill text before init and the trimmed confirmed input afterwards.
     */
    private String content;

    private String textError;

    /**
     * A value of 0 means no length filter is installed.
     */
    private int mInputMaxLen;
    private OnDialogListener mListener;
    private String mHintContent = "";

    public void setInputMaxLen(int inputMaxLen) {
        mInputMaxLen = inputMaxLen;
    }

    public int getInputMaxLen() {
        return mInputMaxLen;
    }

    @Override
    protected void setOnDialogListener(OnDialogListener onDialogListener) {
        this.mListener = onDialogListener;
    }


    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * The hint, content and limit are read here, so their setters must run before the view is
     * created.
     */
    @Override
    protected void init(View view) {
        super.init(view);
        et_content = (EditText) view.findViewById(R.id.et_content);
        tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        tv_confirm = (TextView) view.findViewById(R.id.tv_confirm);
        et_content.setHint(getHintContent());
        // An empty or null pre-fill is skipped, leaving the hint visible.
        if (!TextUtils.isEmpty(getContent()))
            et_content.setText(getContent());
        if (getInputMaxLen() != 0) {
            et_content.setFilters(new InputFilter[]{new TextFilter(mInputMaxLen)});
        }

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed first, so text that is only spaces counts as empty and shows
                // the input_no_null error without calling the listener.
                content = et_content.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    et_content.setError(getString(R.string.input_no_null));
                    return;
                }
                // On success the dialog is not dismissed here; closing it is left to the listener
                // or the caller.
                if (mListener != null)
                    mListener.onConfirm(content);
            }
        });
    }

    public void setHintContent(String hintContent) {
        mHintContent = hintContent;
    }

    public String getHintContent() {
        return mHintContent;
    }

    @Override
    int getLayoutId() {
        return R.layout.dialog_common_edit;
    }
}
