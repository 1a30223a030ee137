/*
 * Shows bottom-anchored choice popups over an Activity. showBottomWindow creates a full-width,
 * wrap-height, focusable PopupWindow at the bottom of the decor view. Each show method inflates
 * its own layout and wires its buttons to dismiss the window first, then report the choice to the
 * optional listener.
 */
package cn.garlefen.mysmartdemo.util;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.garlefen.mysmartdemo.R;

/**
 * 屏幕底部弹出的选择窗
 */
public class PopupWindowUtil {
    private static PopupWindowUtil sInstance;

    private PopupWindowUtil() {
    }

    public static PopupWindowUtil getInstance() {
        if (sInstance == null) {
            synchronized (PopupWindowUtil.class) {
                if (sInstance == null) {
                    sInstance = new PopupWindowUtil();
                }
            }
        }
        return sInstance;
    }

    private PopupWindow showBottomWindow(Activity activity, View view) {
        PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        // A transparent background with outside-touchable and focusable lets a tap outside or Back
        // dismiss the window; that kind of dismissal calls no listener.
        window.setBackgroundDrawable(new ColorDrawable(0));
        // The decor view only supplies the window token; the position comes from Gravity.BOTTOM
        // with zero offsets.
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        return window;
    }

    /**
     * 选择门铃摄像头类型：0单摄像头，1双摄像头，取消为-1
     */
    public void showChooseCameraWindow(Activity activity, final OnChooseCameraWindowListener listener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_choose_camera, null);
        final PopupWindow window = showBottomWindow(activity, view);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                int id = v.getId();
                // Maps the clicked view: tv_1 gives 0, tv_2 gives 1, and tv_cancel gives -1, which
                // the listener also receives.
                int dualCamera = id == R.id.tv_1 ? 0 : id == R.id.tv_2 ? 1 : -1;
                if (listener != null) {
                    listener.isDualCamera(dualCamera);
                }
            }
        };
        view.findViewById(R.id.tv_1).setOnClickListener(clickListener);
        view.findViewById(R.id.tv_2).setOnClickListener(clickListener);
        view.findViewById(R.id.tv_cancel).setOnClickListener(clickListener);
    }

    /**
     * 删除确认
     */
    public void showDeleteWindow(Activity activity, final OnDeleteListener listener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_delete, null);
        final PopupWindow window = showBottomWindow(activity, view);
        view.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                if (listener != null) {
                    listener.onDelete();
                }
            }
        });
        // Cancel only dismisses, and the listener is not told.
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });
    }

    /**
     * Receives 0, 1 or -1, always after the window has been dismissed.
     */
    public interface OnChooseCameraWindowListener {
        void isDualCamera(int dualCamera);
    }

    public interface OnDeleteListener {
        void onDelete();
    }
}
