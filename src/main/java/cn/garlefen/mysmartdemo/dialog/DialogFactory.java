/*
 * Builds and shows dialogs through a single shared builder. create begins a fragment transaction
 * and adds the dialog for the given id. setCancelable and the listener setters then adjust the
 * pending dialog, and commit attaches the listeners and commits. All calls share the fields of the
 * one instance, so each create replaces the fragment and transaction from the previous call.
 */
package cn.garlefen.mysmartdemo.dialog;

import android.support.v4.app.FragmentTransaction;

import cn.garlefen.mysmartdemo.activity.BaseActivity;

/**
 *
 * dialog的工厂类
 */
public class DialogFactory {
    public static final int DIALOG_EDIT = 1;

    public static final int DIALOG_CALLING = 2;

    public static final int DIALOG_COMMON_HINT = 3;

    public static final int DIALOG_CHANGE_PWD = 4;
    private static DialogFactory mDialogFactory;

    private BaseDialogFragment mDialogFragment;

    private FragmentTransaction mTransaction;

    /**
     * These listener fields are not cleared by create, so a listener set for one dialog is passed
     * again on the next commit unless it is replaced.
     */
    private OnDialogListener mOnDialogListener;
    private OnChangePwdDialogListener mOnChangePwdDialogListener;

    private DialogFactory() {
    }

    /**
     * Double-checked creation under the class lock builds at most one instance.
     */
    public static DialogFactory getDialogFactory() {
        if (mDialogFactory == null) {
            synchronized (DialogFactory.class) {
                if (mDialogFactory == null)
                    mDialogFactory = new DialogFactory();
            }
        }
        return mDialogFactory;
    }

    /**
     * Returns null for an unknown id, so chained calls must check the result. DIALOG_CALLING adds
     * a CommonEditDialog with no hint. DIALOG_CHANGE_PWD begins a transaction but adds nothing and
     * leaves mDialogFragment as it was.
     */
    public DialogFactory create(BaseActivity activity, int dialogId, String hintContent) {
        mTransaction = activity.getSupportFragmentManager().beginTransaction();
        switch (dialogId) {
            case DIALOG_EDIT:
                CommonEditDialog commonEditDialog = new CommonEditDialog();
                if (hintContent != null) {
                    commonEditDialog.setHintContent(hintContent);
                }
                mDialogFragment = commonEditDialog;
                mTransaction.add(mDialogFragment, "CommonEditDialog");
                break;
            case DIALOG_COMMON_HINT:
                mDialogFragment = new HintDialogFragmemt();
                mTransaction.add(mDialogFragment, "HintDialogFragmemt");
                break;
            case DIALOG_CALLING:
                mDialogFragment = new CommonEditDialog();
                mTransaction.add(mDialogFragment, "CommonEditDialog");
                break;
            case DIALOG_CHANGE_PWD:
                break;
            default:
                return null;
        }
        return this;
    }

    public DialogFactory create(BaseActivity activity, int dialogId) {
        return create(activity, dialogId, null);
    }

    public DialogFactory setOnDialogListener(OnDialogListener onDialogListener) {
        this.mOnDialogListener = onDialogListener;
        return this;
    }

    public DialogFactory setOnChangePwdDialogListener(OnChangePwdDialogListener onDialogListener) {
        this.mOnChangePwdDialogListener = onDialogListener;
        return this;
    }
    /**
     * Acts on the fragment from the latest create call.
     */
    public DialogFactory setCancelable(boolean cancelable ){
        mDialogFragment.setCancelable(cancelable);
        return this;
    }

    public void dissmiss(){
        mDialogFragment.dismiss();
    }
    public void commit() {
        // Listeners are handed over only at commit time, so setter order before commit does not
        // matter.
        mDialogFragment.setOnDialogListener(mOnDialogListener);
        mDialogFragment.setOnChangePwdDialogListener(mOnChangePwdDialogListener);
        // commitAllowingStateLoss still commits after the activity has saved its state, but then
        // the dialog may not be restored if the activity is recreated.
        mTransaction.commitAllowingStateLoss();
    }


}
