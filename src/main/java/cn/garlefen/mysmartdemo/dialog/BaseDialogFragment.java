/*
 * Base for the app's dialogs: each is shown without a title, its layout comes from getLayoutId,
 * and onCreateView hands the inflated view to init so subclasses can find controls before the view
 * is returned.
 */
package cn.garlefen.mysmartdemo.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 对话框基类：无标题，inflate(getLayoutId()) 后调用 init(view)
 */
public abstract class BaseDialogFragment extends DialogFragment {
    protected Activity mActivity;
    protected OnDialogListener mOnDialogListener;
    protected OnChangePwdDialogListener mOnChangePwdDialogListener;

    /**
     * Package-private, so only dialogs in this package can implement it.
     */
    abstract int getLayoutId();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is assumed to be an Activity; subclasses use mActivity, for example for toasts.
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog framework adds the returned view itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        init(view);
        return view;
    }

    /**
     * 找控件、设置监听，子类重写
     */
    protected void init(View view) {
    }

    protected void setOnDialogListener(OnDialogListener onDialogListener) {
        mOnDialogListener = onDialogListener;
    }

    protected void setOnChangePwdDialogListener(OnChangePwdDialogListener onChangePwdDialogListener) {
        mOnChangePwdDialogListener = onChangePwdDialogListener;
    }
}
