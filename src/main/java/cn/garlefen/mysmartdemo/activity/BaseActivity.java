/*
 * Base for screens in this module: onCreate sets the layout from getLayoutId, then runs init and
 * loadData in that order, so subclasses can find views in init and fill them in loadData. It also
 * wraps runtime permission requests behind a one-shot listener, which is held in a field until the
 * system reports the result.
 */
package cn.garlefen.mysmartdemo.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.io.Serializable;

/**
 * 门铃模块界面基类：setContentView(getLayoutId()) -> init() -> loadData()
 */
public abstract class BaseActivity extends FragmentActivity {
    private static final int PERMISSION_REQUEST_CODE = 0x100;
    /**
     * Listener of the request still waiting for a result; a second request made before the first
     * answer replaces it.
     */
    private OnRequestPermissionListener mPermissionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        init();
        loadData();
    }

    public abstract int getLayoutId();

    protected abstract void init();

    /**
     * 加载数据，在init之后调用，需要时子类重写
     */
    protected void loadData() {
    }

    public void startNewActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void startNewActivity(Class<?> cls, String key, Serializable value) {
        Intent intent = new Intent(this, cls);
        intent.putExtra(key, value);
        startActivity(intent);
    }

    /**
     * 运行时权限申请，已有权限时直接回调
     */
    public void requestPermission(String permission, OnRequestPermissionListener listener) {
        // When the permission is already granted, no system dialog is shown and the listener is
        // called at once with true.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            if (listener != null) {
                listener.onCompleted(true);
            }
            return;
        }
        mPermissionListener = listener;
        ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE && mPermissionListener != null) {
            OnRequestPermissionListener listener = mPermissionListener;
            // The field is cleared before the call so the listener may start a new request. An
            // empty grantResults, as when the request is interrupted, counts as denied.
            mPermissionListener = null;
            listener.onCompleted(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    public interface OnRequestPermissionListener {
        void onCompleted(boolean granted);
    }
}
