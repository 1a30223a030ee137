/*
 * Converts density-independent sizes to pixels and reads the display width in pixels, both from
 * the context's current display metrics.
 */
package cn.garlefen.mysmartdemo.util;

import android.content.Context;

/**
 * 屏幕尺寸工具
 */
public class ScreenUtil {

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds a positive result to the nearest pixel: 5dp at density
        // 1.5 gives 7.5 + 0.5, which becomes 8.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getSrceenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
