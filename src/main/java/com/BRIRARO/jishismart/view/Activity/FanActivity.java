/*
 * Shows a fan remote screen whose keys each send an infrared command through FanPrensenter, and
 * lets a family owner switch into learning mode to record new codes. onCreate reads the device's
 * code, name, room and id from the launching Intent, binds the key labels and builds one
 * LearnModel per key, then registers the presenter on the event bus. The presenter reports the
 * remote centre's state through setOnline and setOffline, refreshed on every resume. Learning is a
 * toggle on the learn button: entering it goes through an instruction dialog, and leaving it hides
 * the learn state and asks the presenter to save the codes.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.FanContract;
import com.BRIRARO.jishismart.model.LearnModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.presenter.FanPrensenter;
import com.BRIRARO.jishismart.util.YKOperator;
import com.BRIRARO.jishismart.widget.MAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class FanActivity extends BaseActivity implements FanContract.View, View.OnClickListener {

    private TextView tvMatch;

    private ImageView ivOnline;
    private TextView fan_flz_tv;
    private TextView fan_speed_tv;
    private TextView fan_yaw_tv;
    private TextView fan_light_tv;
    private TextView fan_open_tv;
    private TextView fan_close_tv;
    private TextView fan_learn;
    private TextView fan_name;
    public String code, name, id;
    public String room;
    private LinearLayout fan_learn_ll;
    private LinearLayout learn_tip_ll;
    /**
     * True between confirming the instruction dialog and the next tap on the learn button.
     */
    public boolean islearn = false;
    private List<TextView> textViews = new ArrayList<>();
    /**
     * Built in initView in the same order as textViews, six entries, all starting with learn type
     * 0.
     */
    public List<LearnModel> learnModels = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new FanPrensenter());
        setContentView(R.layout.act_fan);
        // Each extra is null when the Intent omits it; the room value becomes the title and name
        // goes into tvMatch.
        code = getIntent().getStringExtra("code");
        name = getIntent().getStringExtra("name");
        room = getIntent().getStringExtra("room");
        id = getIntent().getStringExtra("id");
        initView();
        getPresenter().registerEventBus();
    }

    public void initView() {
        ivOnline = (ImageView) findViewById(R.id.ivOnline);
        fan_name = (TextView) findViewById(R.id.fan_name);


        fan_name.setText(room);
        fan_flz_tv = (TextView) findViewById(R.id.fan_flz_tv);
        fan_speed_tv = (TextView) findViewById(R.id.fan_speed_tv);
        fan_yaw_tv = (TextView) findViewById(R.id.fan_yaw_tv);
        fan_light_tv = (TextView) findViewById(R.id.fan_light_tv);
        fan_open_tv = (TextView) findViewById(R.id.fan_open_tv);
        fan_close_tv = (TextView) findViewById(R.id.fan_close_tv);
        fan_learn = (TextView) findViewById(R.id.fan_learn);
        fan_learn_ll = (LinearLayout) findViewById(R.id.fan_learn_ll);
        learn_tip_ll = (LinearLayout) findViewById(R.id.learn_tip_ll);
        tvMatch = (TextView) findViewById(R.id.tvMatch);
        tvMatch.setText(name);
        // Learning is offered only when the current family is the user's own; otherwise the whole
        // learn row is hidden.
        if (!FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily) {
            fan_learn_ll.setVisibility(View.GONE);
        }
        fan_learn.setOnClickListener(this);
        textViews.add(fan_flz_tv);
        textViews.add(fan_speed_tv);
        textViews.add(fan_yaw_tv);
        textViews.add(fan_light_tv);
        textViews.add(fan_open_tv);
        textViews.add(fan_close_tv);

        // Pairs every key label with its own LearnModel so learning state can be tracked per key.
        for (TextView tv : textViews) {
            LearnModel learnModel = new LearnModel();
            learnModel.setTextView(tv);
            learnModel.setLearnType(0);
            learnModels.add(learnModel);
        }
    }

    @Override
    public FanPrensenter getPresenter() {
        return (FanPrensenter) super.getPresenter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the online indicator is refreshed after returning from other
        // screens, not just on first display.
        getPresenter().refreshYKOnline();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;

            case R.id.fan_flz_iv:
                // Each key case passes its status label along with the matching YKOperator
                // command, so the presenter can act on the key and update that label.
                getPresenter().resolveOnclick(fan_flz_tv, YKOperator.getYkOperator().FAN_ANION);
                break;

            case R.id.fan_learn:
                // Entering learn mode needs the instruction dialog's confirm button; cancelling it
                // leaves islearn false and nothing changes.
                if (!islearn) {
                    MAlertDialog.Builder builder1 = new MAlertDialog.Builder(this)
                            .setTitle(R.string.remind_msg)
                            .setMessage("先选择要学习的功能键，当状态变为学习中，并且遥控中心指示灯快速闪动后，再用遥控器对着红外中心按同样的功能键，直至状态变为已学习，点击完成结束本次学习。")
                            .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    islearn = true;
                                    getPresenter().showLearn();
                                    learn_tip_ll.setVisibility(View.VISIBLE);
                                    fan_learn.setText("完成");
                                }
                            }).setNegativeButton(R.string.btn_cancel, null);
                    builder1.create().show();
                } else {
                    // Leaving learn mode resets the button text and tip, hides the learn state,
                    // then asks the presenter to save the codes, in that order.
                    fan_learn.setText("学习");
                    learn_tip_ll.setVisibility(View.INVISIBLE);
                    islearn = false;
                    getPresenter().hideLearn();
                    getPresenter().EditeYKCode();
                }

                break;

            case R.id.fan_speed_iv:
                getPresenter().resolveOnclick(fan_speed_tv, YKOperator.getYkOperator().FAN_SPEED);
                break;

            case R.id.fan_yaw_iv:
                getPresenter().resolveOnclick(fan_yaw_tv, YKOperator.getYkOperator().FAN_WAVE);
                break;

            case R.id.fan_light_iv:
                getPresenter().resolveOnclick(fan_light_tv, YKOperator.getYkOperator().FAN_LAMP);
                break;

            case R.id.fan_open_rl:
                getPresenter().resolveOnclick(fan_open_tv, YKOperator.getYkOperator().POWER);
                break;

            case R.id.fan_close_rl:
                getPresenter().resolveOnclick(fan_close_tv, YKOperator.getYkOperator().POWEROFF);
                break;
        }
    }

    @Override
    public void setOnline() {
        // Swaps the indicator drawable and shows a toast, so each status report the presenter
        // sends is also announced to the user.
        ivOnline.setImageResource(R.drawable.shape_online);
        showToast("遥控中心上线");

    }

    @Override
    public void setOffline() {
        ivOnline.setImageResource(R.drawable.shape_offline);
        showToast("遥控中心离线");
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops event-bus callbacks from reaching this screen
        // once it is being torn down.
        getPresenter().unregisterEventBus();
        super.onDestroy();
    }
}
