/*
 * Shows short toasts through one shared Toast, so a new message replaces the text on screen
 * instead of queueing behind it.
 */
package cn.garlefen.mysmartdemo.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 短提示，连续提示时复用同一个Toast
 */
public class ToastUtil {
    private static Toast sToast;

    public static void showToast(Context context, String msg) {
        if (sToast == null) {
            // The application context keeps the static Toast from holding an activity.
            sToast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        } else {
            sToast.setText(msg);
        }
        sToast.show();
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }
}
