/*
 * Remote-control screen: each button id maps to one YKOperator command, which the presenter sends.
 * onCreate stores the code, name, room and id intent extras and shows the room as the title.
 * onResume asks the presenter to refresh the remote center's online state. setOnline and
 * setOffline are the view callbacks that swap the status dot and show a toast.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.NetBoxContract;
import com.BRIRARO.jishismart.presenter.NetBoxPrensenter;
import com.BRIRARO.jishismart.util.YKOperator;

public class NetBoxActivity extends BaseActivity implements NetBoxContract.View,View.OnClickListener{
    /**
     * Copied from intent extras in onCreate; any of them is null when that extra is absent.
     */
    public String code;
    public String name;
    public String room;
    public String id;
    private ImageView ivOnline;

    private TextView netbox_name;
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        this.setPresenter(new NetBoxPrensenter());
        setContentView(R.layout.act_net_box);
        code = getIntent().getStringExtra("code");
        name = getIntent().getStringExtra("name");
        room = getIntent().getStringExtra("room");
        id = getIntent().getStringExtra("id");
        ivOnline = (ImageView) findViewById(R.id.ivOnline);
        netbox_name = (TextView) findViewById(R.id.net_box_name);
        // The title shows the room extra, not the name extra.
        netbox_name.setText(room);
    }

    @Override
    public NetBoxPrensenter getPresenter() {
        return (NetBoxPrensenter) super.getPresenter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so the status dot is current after returning to this screen.
        getPresenter().refreshYKOnline();
    }

    @Override
    public void onClick(View v) {
        // Each case sends exactly one command; ids not listed fall through the switch with no
        // action.
        switch (v.getId()){
            case R.id.ivBack:
                finish();
                break;
            case R.id.net_box_up_iv:
                //上
                getPresenter().sendCMD(YKOperator.getYkOperator().UP);
                break;
            case R.id.net_box_left_iv:
                //左
                getPresenter().sendCMD(YKOperator.getYkOperator().LEFT);
                break;
            case R.id.net_box_down_iv:
                //下
                getPresenter().sendCMD(YKOperator.getYkOperator().DOWN);
                break;
            case R.id.net_box_right_iv:
                //右
                getPresenter().sendCMD(YKOperator.getYkOperator().RIGHT);
                break;
            case R.id.net_box_vol_add:
                //音量+
                getPresenter().sendCMD(YKOperator.getYkOperator().VOL_UP);
                break;
            case R.id.net_box_vol_reduce:
                //音量-
                getPresenter().sendCMD(YKOperator.getYkOperator().VOL_DOWN);
                break;
            case R.id.net_box_channel_add:
                //频道+
                getPresenter().sendCMD(YKOperator.getYkOperator().CH_UP);
                break;
            case R.id.net_box_channel_reduce:
                //频道-
                getPresenter().sendCMD(YKOperator.getYkOperator().CH_DOWN);
                break;
            case R.id.net_box_home_iv:
                //首页
                getPresenter().sendCMD(YKOperator.getYkOperator().BOOT);
                break;
            case R.id.net_box_back_iv:
                //退出
                getPresenter().sendCMD(YKOperator.getYkOperator().BACK);
                break;
            case R.id.net_box_open_rl:
                //开关机
                getPresenter().sendCMD(YKOperator.getYkOperator().POWER);
                break;
        }
    }

    @Override
    public void setOnline() {
        // Switches the status dot to the online shape and announces that the remote center is
        // online.
        ivOnline.setImageResource(R.drawable.shape_online);
        showToast("遥控中心上线");
    }

    @Override
    public void setOffline() {
        // Offline counterpart of setOnline, using the offline shape and message.
        ivOnline.setImageResource(R.drawable.shape_offline);
        showToast("遥控中心离线");
    }
}
