/*
 * Static helpers that build and show a new Toast from a string or a string resource, for a short
 * or long time.
 */
package com.BRIRARO.jishismart.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 工具
 */
public class T {

    public static void showShort(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showLong(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
