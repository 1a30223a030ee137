/*
 * Callback an input dialog uses to pass the entered text on confirm.
 */
package cn.garlefen.mysmartdemo.dialog;

/**
 * 输入框类对话框的确认回调
 */
public interface OnDialogListener {
    void onConfirm(String content);
}
