/*
 * Settings page that mirrors two preference flags, vibrate mode and alive mode, as switches,
 * clears the local database and opens the about page. Both switches are loaded from SPManager
 * before any listener is attached; each toggle is then saved at once. A clear runs on a worker
 * thread while a Timer ticks once a second as a timeout. Both paths report to mhandler: what 0
 * means success, and what 1 means the 30-tick timeout. The handler hides the loading view, cancels
 * the timer task and shows a toast. The fields time, tt and timer are shared by the click handler,
 * the Timer thread and the handler.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.SPManager;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

//设置页面
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private ImageView setting_back;//返回按钮
    private LinearLayout setting_clear;//清除全部按钮
    private LinearLayout setting_about;//关于按钮
    private Switch setting_open_cb;//是否振动开关

    private Switch setting_open_cb_alive;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs an empty anonymous BasePresenter as this page's presenter.
        setPresenter(new BasePresenter() {
        });
        setContentView(R.layout.activity_setting);
        initView();
    }

    public void initView() {
        setting_back = (ImageView) findViewById(R.id.setting_back);
        setting_open_cb = (Switch) findViewById(R.id.setting_open_cb);
        setting_open_cb_alive = (Switch) findViewById(R.id.setting_open_cb_alive);
        setting_clear = (LinearLayout) findViewById(R.id.setting_clear);
        setting_about = (LinearLayout) findViewById(R.id.setting_about);
        //设置振动开关状态
        if (SPManager.getSPManager().getVibrateMode(SettingActivity.this)) {
            setting_open_cb.setChecked(true);
        } else {
            setting_open_cb.setChecked(false);
        }

        // The alive-mode switch is restored from preferences the same way as the vibrate switch.
        if (SPManager.getSPManager().getAliveMode(SettingActivity.this)) {
            setting_open_cb_alive.setChecked(true);
        } else {
            setting_open_cb_alive.setChecked(false);
        }

        // Listeners are attached only after both switches have been set, so restoring the saved
        // state does not fire onCheckedChanged, write the value back or post an event.
        setting_back.setOnClickListener(this);
        setting_clear.setOnClickListener(this);
        setting_about.setOnClickListener(this);

        //设置振动开关按钮的监听
        setting_open_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once; there is no separate save step.
                SPManager.getSPManager().changeVibrateMode(SettingActivity.this, isChecked);
            }
        });

        setting_open_cb_alive.setOnCheckedChangeListener(new CompoundButton.
                OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SPManager.getSPManager().changeAliveMode(SettingActivity.this, isChecked);
                // After the new alive mode is saved, this event string notifies subscribers. Their
                // matching on the exact string is what links them to this switch.
                EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartCHANGE_ALIVE_MODE"));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_back:
                finish();
                break;
            case R.id.setting_clear:
                // The counter is reset, so the timeout counts from this click and not from an
                // earlier clear.
                time = 0;
                showLoading();
                try {
                    tt = new MtimerTask();
                    // The first tick runs after 1 s and then repeats every 1 s. Timer.schedule
                    // throws if the timer has been cancelled, and the catch lets the clear go
                    // ahead anyway.
                    timer.schedule(tt, 1000, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The database clear runs off the UI thread.
                        DaoHelper.getHelper().clearSqlite(SettingActivity.this);
                        try {
                            // The 2 s pause after clearing keeps the loading view up for at least
                            // that long before success is reported.
                            Thread.sleep(2 * 1000);
                            Message message = new Message();
                            message.what = 0;
                            // mhandler was created as a field on the main thread, so the success
                            // message is handled there and can touch views.
                            mhandler.sendMessage(message);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;
            case R.id.setting_about:
                Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
                startActivity(intent);
                break;
        }
    }

    private MtimerTask tt;
    private int time = 0;
    Timer timer = new Timer();

    //timer 超时失败
    class MtimerTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer's own thread and bumps the shared counter once per tick.
            time++;
            // On the 30th tick, about 30 s after the click, the failure message goes out. The
            // handler then cancels this task, which stops any further ticks.
            if (time >= 30) {
                Message message = new Message();
                message.what = 1;
                mhandler.sendMessage(message);
            }
        }
    }

    /**
     * Receives results from both the worker thread and the Timer thread on the main thread.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //清除成功
                case 0:
                    hideLoading();
                    // tt is null until the first clear click has scheduled a task.
                    if (tt != null) {
                        tt.cancel();
                    }
                    // Only a successful clear asks subscribers to reload their room data.
                    EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_ROOMS"));
                    showToast("清除成功");
                    break;
                case 1:
                    hideLoading();
                    if (tt != null) {
                        tt.cancel();
                    }
                    showToast("清除失败");
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled tasks are purged before the timer is stopped. A cancelled Timer cannot
        // schedule again, so this must stay in onDestroy.
        if (timer != null) {
            timer.purge();    // 从任务队列中移除已取消的任务
            timer.cancel();
        }
    }
}
