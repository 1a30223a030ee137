/*
 * Shows a set-top box remote and forwards each key tap to TVBoxPrensenter.resolveOnclick with the
 * key's status label and a YKOperator constant. Room and match names come from the Intent, and the
 * online dot follows setOnline and setOffline. The event bus stays registered from onCreate until
 * onDestroy. A learn toggle, hidden unless the current family's isMyFamily is true, enters learn
 * mode after a reminder dialog and leaves it through hideLearn and then EditeYKCode.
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
import com.BRIRARO.jishismart.contract.TVBoxContract;
import com.BRIRARO.jishismart.model.LearnModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.presenter.TVBoxPrensenter;
import com.BRIRARO.jishismart.util.YKOperator;
import com.BRIRARO.jishismart.widget.MAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class TVBoxActivity extends BaseActivity implements TVBoxContract.View, View.OnClickListener {

    private ImageView ivOnline;
    /**
     * Read from Intent extras in onCreate and null when absent; room goes to tvbox_name and name
     * to tvMatch, while this class only stores code and id.
     */
    public String name, room, id, code;
    private TextView tvMatch;
    /**
     * Learn-mode flag, changed only by the learn case in onClick; false means the next learn tap
     * shows the reminder, true means it finishes learning.
     */
    public boolean islearn = false;
    private TextView tvbox_name, tv_box_up_tv, tv_box_left_tv, tv_box_right_tv, tv_box_down_tv, tv_box_no_vol_tv, tv_box_menu_tv, tv_box_open_tv,tv_box_back_tv,tv_box_learn,
            tv_box_vol_add_tv, tv_box_vol_reduce_tv, tv_box_channel_add_tv, tv_box_channel_reduce_tv;
    private LinearLayout tv_box_learn_ll, learn_tip_ll;
    /**
     * Key status labels in a fixed order, and learnModels holds one LearnModel per label in that
     * same order.
     */
    private List<TextView> textViews = new ArrayList<>();
    public List<LearnModel> learnModels = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initView and registerEventBus, since getPresenter casts the base class's
        // presenter to TVBoxPrensenter.
        setPresenter(new TVBoxPrensenter());
        setContentView(R.layout.act_tv_box);
        code = getIntent().getStringExtra("code");
        name = getIntent().getStringExtra("name");
        room = getIntent().getStringExtra("room");
        id = getIntent().getStringExtra("id");
        initView();
        // Placed after initView so setOnline and setOffline find ivOnline assigned if an event
        // arrives; paired with unregisterEventBus in onDestroy.
        getPresenter().registerEventBus();
    }

    public void initView() {
        ivOnline = (ImageView) findViewById(R.id.ivOnline);
        tvbox_name = (TextView) findViewById(R.id.tv_box_name);
        tvbox_name.setText(room);
        tvMatch = (TextView) findViewById(R.id.tvMatch);
        tvMatch.setText(name);
        tv_box_learn_ll = (LinearLayout) findViewById(R.id.tv_box_learn_ll);
        learn_tip_ll = (LinearLayout) findViewById(R.id.learn_tip_ll);
        // The learn entry is removed with GONE for a family that is not the user's own, which
        // keeps its listener from being tapped.
        if (!FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily) {
            tv_box_learn_ll.setVisibility(View.GONE);
        }
        tv_box_learn_ll.setOnClickListener(this);
        tv_box_up_tv = (TextView) findViewById(R.id.tv_box_up_tv);
        tv_box_left_tv = (TextView) findViewById(R.id.tv_box_left_tv);
        tv_box_right_tv = (TextView) findViewById(R.id.tv_box_right_tv);
        tv_box_down_tv = (TextView) findViewById(R.id.tv_box_down_tv);
        tv_box_vol_add_tv = (TextView) findViewById(R.id.tv_box_vol_add_tv);
        tv_box_vol_reduce_tv = (TextView) findViewById(R.id.tv_box_vol_reduce_tv);
        tv_box_channel_add_tv = (TextView) findViewById(R.id.tv_box_channel_add_tv);
        tv_box_channel_reduce_tv = (TextView) findViewById(R.id.tv_box_channel_reduce_tv);
        tv_box_no_vol_tv = (TextView) findViewById(R.id.tv_box_no_vol_tv);
        tv_box_menu_tv = (TextView) findViewById(R.id.tv_box_menu_tv);
        tv_box_back_tv = (TextView) findViewById(R.id.tv_box_back_tv);
        tv_box_open_tv = (TextView) findViewById(R.id.tv_box_open_tv);
        tv_box_learn = (TextView) findViewById(R.id.tv_box_learn);
        textViews.add(tv_box_up_tv);
        textViews.add(tv_box_left_tv);
        textViews.add(tv_box_right_tv);
        textViews.add(tv_box_down_tv);
        textViews.add(tv_box_vol_add_tv);
        textViews.add(tv_box_vol_reduce_tv);
        textViews.add(tv_box_channel_add_tv);
        textViews.add(tv_box_channel_reduce_tv);
        textViews.add(tv_box_no_vol_tv);
        textViews.add(tv_box_menu_tv);
        textViews.add(tv_box_back_tv);
        textViews.add(tv_box_open_tv);
        // This box has no OK label, so 12 labels give 12 models, all at learn type 0, with
        // learnModels.get(4) wrapping tv_box_vol_add_tv.
        for (TextView textView : textViews) {
            LearnModel learnModel = new LearnModel();
            learnModel.setTextView(textView);
            learnModel.setLearnType(0);
            learnModels.add(learnModel);
        }
    }

    @Override
    public TVBoxPrensenter getPresenter() {
        // Narrowing cast; a presenter of another type would throw ClassCastException here.
        return (TVBoxPrensenter) super.getPresenter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the remote centre's online state on every return to the foreground.
        getPresenter().refreshYKOnline();
    }

    @Override
    public void onClick(View v) {
        // Key cases pass resolveOnclick the paired status label, not the tapped view; for example
        // tv_box_down_iv sends tv_box_down_tv with DOWN.
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.tv_box_up_iv://向上
                getPresenter().resolveOnclick(tv_box_up_tv, YKOperator.getYkOperator().UP);
                break;
            case R.id.tv_box_left_iv://向左
                getPresenter().resolveOnclick(tv_box_left_tv, YKOperator.getYkOperator().LEFT);
                break;
            case R.id.tv_box_down_iv://向下
                getPresenter().resolveOnclick(tv_box_down_tv, YKOperator.getYkOperator().DOWN);
                break;
            case R.id.tv_box_right_iv://向右
                getPresenter().resolveOnclick(tv_box_right_tv, YKOperator.getYkOperator().RIGHT);
                break;
            case R.id.tv_box_learn_ll://学习
                // islearn becomes true, with learn mode (showLearn, the 完成 label, the tip), only
                // on the positive button.
                if (!islearn) {
                    MAlertDialog.Builder builder1 = new MAlertDialog.Builder(this)
                            .setTitle(R.string.remind_msg)
                            .setMessage("先选择要学习的功能键，当状态变为学习中，并且遥控中心指示灯快速闪动后，" +
                                    "再用遥控器对着红外中心按同样的功能键，直至状态变为已学习，点击完成结束本次学习。")
                            .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    islearn = true;
                                    getPresenter().showLearn();
                                    tv_box_learn.setText("完成");
                                    learn_tip_ll.setVisibility(View.VISIBLE);
                                }
                            }).setNegativeButton(R.string.btn_cancel, null);
                    builder1.create().show();
                } else {
                    tv_box_learn.setText("学习");
                    learn_tip_ll.setVisibility(View.INVISIBLE);
                    islearn = false;
                    getPresenter().hideLearn();
                    getPresenter().EditeYKCode();
                }
                break;
            case R.id.tv_box_vol_add://音量增加
                getPresenter().resolveOnclick(tv_box_vol_add_tv, YKOperator.getYkOperator().VOL_UP);
                break;
            case R.id.tv_box_vol_reduce://音量减少
                getPresenter().resolveOnclick(tv_box_vol_reduce_tv, YKOperator.getYkOperator().VOL_DOWN);
                break;
            case R.id.tv_box_channel_add://频道增加
                getPresenter().resolveOnclick(tv_box_channel_add_tv, YKOperator.getYkOperator().CH_UP);
                break;
            case R.id.tv_box_channel_reduce://频道减少
                getPresenter().resolveOnclick(tv_box_channel_reduce_tv, YKOperator.getYkOperator().CH_DOWN);
                break;
            case R.id.tv_box_no_vol_iv://静音
                getPresenter().resolveOnclick(tv_box_no_vol_tv, YKOperator.getYkOperator().MUTE);
                break;
            case R.id.tv_box_menu_iv://菜单
                getPresenter().resolveOnclick(tv_box_menu_tv, YKOperator.getYkOperator().MENU);
                break;
            case R.id.tv_box_back_iv://返回
                // The box's back key sends EXIT, where the TV screen sends RECALL.
                getPresenter().resolveOnclick(tv_box_back_tv,YKOperator.getYkOperator().EXIT);
                break;
            case R.id.tv_box_open_rl://开机
                getPresenter().resolveOnclick(tv_box_open_tv,YKOperator.getYkOperator().POWER);
                break;
            default:
                break;
        }
    }

    @Override
    public void setOnline() {
        // Shows the online drawable and a toast; setOffline mirrors this with the offline
        // drawable.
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
        // Unregisters before super.onDestroy so no event callback reaches a dying activity.
        getPresenter().unregisterEventBus();
        super.onDestroy();
    }
}
