/*
 * Callback a password dialog uses to pass the old and new password.
 */
package cn.garlefen.mysmartdemo.dialog;

/**
 * 修改密码对话框的确认回调
 */
public interface OnChangePwdDialogListener {
    void onConfirm(String oldPwd, String newPwd);
}
