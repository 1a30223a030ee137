package com.BRIRARO.jishismart.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.BRIRARO.jishismart.R;

/**
 * Loading dialog: a spinner and a "loading" line on a dark rounded panel, shown while a request
 * runs. It cannot be cancelled by a touch outside; the back key still closes it.
 */
public class MProgressDialog extends Dialog {

    public MProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_m_progress);
        setCanceledOnTouchOutside(false);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
