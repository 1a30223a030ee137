/*
 * Shows a dialog with two tappable text rows. The texts are set before the dialog is shown, and a
 * tap reports the row's number and text to an optional listener.
 */
package cn.garlefen.mysmartdemo.dialog;

import android.view.View;
import android.widget.TextView;

import cn.garlefen.mysmartdemo.R;

public class ChooseTextDialog extends BaseDialogFragment {
    TextView tv_1;
    TextView tv_2;
    String tv1 = "";
    String tv2 = "";
    private OnChooseTextDialogListener mListener;

    public void setOnChooseTextClickListener(OnChooseTextDialogListener listener) {
        mListener = listener;
    }

    public void setText1(String text1) {
        tv1 = text1;
    }

    public void setText2(String text2) {
        tv2 = text2;
    }

    @Override
    int getLayoutId() {
        return R.layout.dialog_choose_text;
    }

    /**
     * tv1 and tv2 are copied into the views only here, so setText1 and setText2 must be called
     * before the view is created; later calls do not change what is shown.
     */
    @Override
    protected void init(View view) {
        tv_1 = (TextView) view.findViewById(R.id.tv_1);
        tv_2 = (TextView) view.findViewById(R.id.tv_2);
        tv_1.setText(tv1);
        tv_2.setText(tv2);
        tv_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first row reports position 1 with its displayed text. The dialog is
                // dismissed whether or not a listener is set.
                if (mListener != null) {
                    mListener.onItemClick(1, tv_1.getText().toString());
                }
                dismiss();
            }
        });
        tv_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second row reports position 2. It otherwise behaves like the first row.
                if (mListener != null) {
                    mListener.onItemClick(2, tv_2.getText().toString());
                }
                dismiss();
            }
        });
    }

    public interface OnChooseTextDialogListener {
        /**
         * 点击
         *  @param position
         * @param content
         */
        void onItemClick(int position, String content);
    }
}
