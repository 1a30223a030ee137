/*
 * Base activity that registers each instance with ActivityManager on create and removes it on
 * destroy, and gives subclasses shared helpers: toasts routed through a handler with one reused
 * Toast, a counted loading dialog, an input dialog and a presenter link. setPresenter attaches the
 * presenter to this activity, and onDestroy detaches it so the presenter no longer holds the view.
 */
package com.BRIRARO.jishismart;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.BRIRARO.jishismart.util.Manager.ActivityManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.util.Utils;
import com.BRIRARO.jishismart.widget.ImputDialog;
import com.BRIRARO.jishismart.widget.MProgressDialog;

/**
 *Activity基类
* @ClassName: BaseActivity
 */
public abstract class BaseActivity extends FragmentActivity {
    private Toast mtoast;
    private BasePresenter presenter;
    private MProgressDialog progressDialog;
    public ImputDialog inputDialog;

    //记录开始显示进度条个数
    private int progressCount;

    //吐司数据key
    private final String TOAST_KEY = "TOAST_CONTENT";
    //短吐司
    private final int TOAST_SHORT = 1;
    //长吐司
    private final int TOAST_LONG = 2;

    /**
     * Built on the constructing thread's looper, so toast requests from any thread are shown
     * there; one Toast is reused, so a new message replaces the current text instead of queueing
     * another.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == TOAST_SHORT) {
                if (mtoast == null) {
                    mtoast = Toast.makeText(BaseActivity.this, msg.getData().getString(TOAST_KEY), Toast.LENGTH_SHORT);
                    mtoast.show();
                } else {
                    mtoast.setText(msg.getData().getString(TOAST_KEY));
                    mtoast.setDuration(Toast.LENGTH_SHORT);
                    mtoast.show();
                }

            } else if (msg.what == TOAST_LONG) {
                if (mtoast == null) {
                    mtoast = Toast.makeText(BaseActivity.this, msg.getData().getString(TOAST_KEY), Toast.LENGTH_LONG);
                    mtoast.show();
                } else {
                    mtoast.setText(msg.getData().getString(TOAST_KEY));
                    mtoast.setDuration(Toast.LENGTH_LONG);
                    mtoast.show();
                }
            }
        }

    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new MProgressDialog(this);
        ActivityManager.getActivityManager().addActivity(this);
    }

    public void addLinkageActivity(Activity activity) {
        ActivityManager.getActivityManager().addLinkageActivity(activity);
    }

    /**
     * Nothing is shown while MyApp reports the app in the background; time, TOAST_SHORT or
     * TOAST_LONG, becomes the message's what.
     */
    private void toast(String content, int time) {
        //如果程序处于前台
        if (MyApp.app.isForeground()) {

            Bundle bundle = new Bundle();
            bundle.putString(TOAST_KEY, content);
            Message message = Message.obtain();
            message.setData(bundle);
            message.what = time;
            handler.sendMessage(message);
        }

    }

    public void showToast(String content) {
        toast(content, TOAST_SHORT);
    }

    public void showToast(int resourceId) {
        showToast(getString(resourceId));
    }

    public void showLongToast(String content) {
        toast(content, TOAST_LONG);
    }

    public void showLongToast(int resourceId) {
        showLongToast(getString(resourceId));
    }

    /**
     * 显示进度条
     */
    public void showLoading() {
        // E.g. two showLoading calls give count 2; the first hideLoading leaves 1 and the dialog
        // stays, the second reaches 0 and dismisses it.
        progressCount++;
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * 隐藏进度条
     */
    public void hideLoading() {
        progressCount--;
        if (progressCount <= 0 && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so it does not outlive the activity's
        // window.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        clearPresenter();
        ActivityManager.getActivityManager().removeActivity(this);
        super.onDestroy();
    }

    public void setPresenter(BasePresenter presenter) {
        // The presenter passes Tools.checkNotNull before it is stored, then gets this activity as
        // its view.
        this.presenter = Tools.checkNotNull(presenter);
        presenter.setView(this);
    }

    public BasePresenter getPresenter() {
        return presenter;
    }

    private void clearPresenter() {
        if (presenter != null) {
            presenter.clearView();
        }
        presenter = null;
    }
    /**
     * Each call builds a new dialog that replaces inputDialog; title, hint and button texts are
     * string resource ids resolved by Utils.getStringForId, while etx is the initial edit text.
     */
    public void showInputDialog(ImputDialog.MyInputClickListner inputClickListner, int title, int hintstring, String etx, int Yes, int No) {
        inputDialog = new ImputDialog(this);
        inputDialog.setEditextHint(Utils.getStringForId(hintstring));
        inputDialog.setInputTitle(Utils.getStringForId(title));
        inputDialog.setEdtextText(etx);
        inputDialog.setYes(Utils.getStringForId(Yes));
        inputDialog.setNo(Utils.getStringForId(No));
        inputDialog.setOnMyinputClickListner(inputClickListner);
        inputDialog.show();
    }
    public void dismissInputDialog(){
        if (inputDialog!=null){
            inputDialog.dismiss();
        }
    }
}
