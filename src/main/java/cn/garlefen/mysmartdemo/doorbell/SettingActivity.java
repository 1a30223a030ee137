/*
 * Settings screen with one switch, stored as the boolean preference door_isalive. The switch and
 * its label are first set from the stored value, which defaults to off. Each later change is
 * saved, relabels the text, and sends a broadcast with action cn.garlefen.eagleking_service_statu.
 */
package cn.garlefen.mysmartdemo.doorbell;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.activity.BaseActivity;
import cn.garlefen.mysmartdemo.util.SharePreUtil;

public class SettingActivity extends BaseActivity {
    private Switch setting_open_cb;
    private RelativeLayout rl_back_setting;
    private TextView tv_title_setting;
    private TextView door_bell_alive;

    @Override
    public int getLayoutId() {
        return R.layout.doorbell_activity_setting;
    }

    @Override
    protected void init() {
        setting_open_cb = (Switch) findViewById(R.id.setting_open_cb);
        rl_back_setting = (RelativeLayout) findViewById(R.id.rl_back_setting);
        tv_title_setting = (TextView) findViewById(R.id.tv_title_setting);
        door_bell_alive = (TextView) findViewById(R.id.door_bell_alive);
        // Back only finishes the screen. Nothing needs saving on exit, because each change is
        // already written when the switch moves.
        rl_back_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.this.finish();
            }
        });
        tv_title_setting.setText("设置");
        final SharePreUtil mSharePreUtil = SharePreUtil.getInstance(this);
        // The initial state is applied before the listener is attached. Opening the screen
        // therefore neither writes the preference nor sends the broadcast.
        if (mSharePreUtil.getBoolean("door_isalive",false)) {
            setting_open_cb.setChecked(true);
            door_bell_alive.setText(getResources().getString(R.string.door_bell_alive_on));
        } else {
            setting_open_cb.setChecked(false);
            door_bell_alive.setText(getResources().getString(R.string.door_bell_alive_off));
        }
        setting_open_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSharePreUtil.setBoolean("door_isalive",true);
                    door_bell_alive.setText(getResources().getString(R.string.door_bell_alive_on));
                } else {
                    mSharePreUtil.setBoolean("door_isalive",false);
                    door_bell_alive.setText(getResources().getString(R.string.door_bell_alive_off));
                }
                // The broadcast carries no extras. The new value exists only in the saved
                // preference, which is written just before sending.
                Intent intent = new Intent();
                intent.setAction("cn.garlefen.eagleking_service_statu");
                sendBroadcast(intent);
            }
        });
    }
}
