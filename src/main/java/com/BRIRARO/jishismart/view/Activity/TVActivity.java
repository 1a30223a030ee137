/*
 * Shows a TV remote screen and turns each key tap into a TVPrensenter.resolveOnclick call, passing
 * the status label paired with that key and a YKOperator key constant. The room and match names
 * come from the launching Intent, and the online dot is redrawn through setOnline and setOffline.
 * The event bus is registered in onCreate and unregistered in onDestroy. A learn toggle, hidden
 * unless the current family's isMyFamily is true, switches learn mode on through a reminder dialog
 * and showLearn, and off through hideLearn followed by EditeYKCode.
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
import com.BRIRARO.jishismart.contract.TVContract;
import com.BRIRARO.jishismart.model.LearnModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.presenter.TVPrensenter;
import com.BRIRARO.jishismart.util.YKOperator;
import com.BRIRARO.jishismart.widget.MAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class TVActivity extends BaseActivity implements TVContract.View, View.OnClickListener {
    private ImageView ivOnline;
    /**
     * Intent extras read in onCreate; each is null when the extra is absent, as getStringExtra
     * returns null then. room labels tv_name and name labels tvMatch, while this class only stores
     * code and id.
     */
    public String name,room,id,code;
    private TextView tvMatch;
    /**
     * True while learn mode is on; it changes only in onClick's learn case and decides whether the
     * next learn tap opens the reminder dialog or ends learning.
     */
    public boolean islearn = false;
    private TextView tv_name,tv_left_tv,tvbox_name,tv_up_tv,tv_right_tv,tv_down_tv,tv_ok_tv,tv_back_tv,tv_learn,tv_open_tv,
            tv_vol_add_tv,tv_vol_reduce_tv,tv_channel_add_tv,tv_channel_reduce_tv,tv_no_vol_tv,tv_menu_tv,tv_download_tv;
    private LinearLayout tv_learn_ll,learn_tip_ll;
    /**
     * Status labels of the keys in a fixed order, filled once in initView; learnModels mirrors it
     * entry for entry.
     */
    private List<TextView> textViews = new ArrayList<>();
    /**
     * One LearnModel per entry of textViews, in the same order, each starting at learn type 0;
     * public, so code outside this class can reach it.
     */
    public List<LearnModel> learnModels = new ArrayList<>();
    private ImageView act_tv_ok;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is set before initView and registerEventBus, because getPresenter casts
        // whatever the base class holds to TVPrensenter.
        setPresenter(new TVPrensenter());
        setContentView(R.layout.act_tv);
        code=getIntent().getStringExtra("code");
        name=getIntent().getStringExtra("name");
        room=getIntent().getStringExtra("room");
        id=getIntent().getStringExtra("id");
        initView();
        // Registering after initView means any callback into setOnline or setOffline finds
        // ivOnline already assigned; onDestroy undoes this.
        getPresenter().registerEventBus();
    }
    public void initView() {
        ivOnline = (ImageView) findViewById(R.id.ivOnline);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_name.setText(room);
        act_tv_ok = (ImageView) findViewById(R.id.act_tv_ok);
        act_tv_ok.setOnClickListener(this);
        tvMatch = (TextView) findViewById(R.id.tvMatch);
        tvMatch.setText(name);
        tv_learn_ll = (LinearLayout) findViewById(R.id.tv_learn_ll);
        learn_tip_ll = (LinearLayout) findViewById(R.id.learn_tip_ll);
        // GONE takes the learn entry out of the layout when the current family is not the user's
        // own, so the listener set below cannot be tapped.
        if (!FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily) {
            tv_learn_ll.setVisibility(View.GONE);
        }
        tv_learn_ll.setOnClickListener(this);
        tv_up_tv = (TextView) findViewById(R.id.tv_up_tv);
        tv_left_tv = (TextView)findViewById(R.id.tv_left_tv);
        tv_right_tv = (TextView)findViewById(R.id.tv_right_tv);
        tv_down_tv = (TextView)findViewById(R.id.tv_down_tv);
        tv_ok_tv = (TextView) findViewById(R.id.tv_ok_tv);
        tv_vol_add_tv = (TextView)findViewById(R.id.tv_vol_add_tv);
        tv_vol_reduce_tv = (TextView)findViewById(R.id.tv_vol_reduce_tv);
        tv_channel_add_tv = (TextView)findViewById(R.id.tv_channel_add_tv);
        tv_channel_reduce_tv = (TextView)findViewById(R.id.tv_channel_reduce_tv);
        tv_no_vol_tv = (TextView)findViewById(R.id.tv_no_vol_tv);
        tv_menu_tv = (TextView)findViewById(R.id.tv_menu_tv);
        tv_download_tv = (TextView)findViewById(R.id.tv_download_tv);
        tv_back_tv = (TextView)findViewById(R.id.tv_back_tv);
        tv_open_tv = (TextView)findViewById(R.id.tv_open_tv);
        tv_learn = (TextView) findViewById(R.id.tv_learn);
        textViews.add(tv_up_tv);
        textViews.add(tv_left_tv);
        textViews.add(tv_right_tv);
        textViews.add(tv_down_tv);
        textViews.add(tv_ok_tv);
        textViews.add(tv_vol_add_tv);
        textViews.add(tv_vol_reduce_tv);
        textViews.add(tv_channel_add_tv);
        textViews.add(tv_channel_reduce_tv);
        textViews.add(tv_no_vol_tv);
        textViews.add(tv_menu_tv);
        textViews.add(tv_download_tv);
        textViews.add(tv_back_tv);
        textViews.add(tv_open_tv);
        // With the 14 labels added above, learnModels ends with 14 entries, and learnModels.get(4)
        // wraps tv_ok_tv, the fifth label added.
        for (TextView textView:textViews){
            LearnModel learnModel=new LearnModel();
            learnModel.setTextView(textView);
            learnModel.setLearnType(0);
            learnModels.add(learnModel);
        }
    }
    @Override
    public TVPrensenter getPresenter() {
        // Narrowing cast over the base class's presenter; it throws ClassCastException if some
        // other presenter type was set.
        return (TVPrensenter)super.getPresenter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the screen returns to the foreground, so the online indicator is
        // refreshed after the user comes back.
        getPresenter().refreshYKOnline();
    }
    @Override
    public void onClick(View v) {
        // Each key case hands resolveOnclick the label paired with that key rather than the tapped
        // view; for example a tap on tv_up_iv passes tv_up_tv and UP.
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.tv_up_iv://向上
                getPresenter().resolveOnclick(tv_up_tv,YKOperator.getYkOperator().UP);
                break;
            case R.id.tv_left_iv://向左
                getPresenter().resolveOnclick(tv_left_tv,YKOperator.getYkOperator().LEFT);
                break;
            case R.id.tv_down_iv://向下
                getPresenter().resolveOnclick(tv_down_tv,YKOperator.getYkOperator().DOWN);
                break;
            case R.id.tv_right_iv://向右
                getPresenter().resolveOnclick(tv_right_tv,YKOperator.getYkOperator().RIGHT);
                break;
            case R.id.act_tv_ok://确定
                getPresenter().resolveOnclick(tv_ok_tv,YKOperator.getYkOperator().OK);
                break;
            case R.id.tv_learn_ll://学习
                // islearn becomes true, with learn mode itself (showLearn, the 完成 label, the
                // tip), only when the reminder's positive button is pressed.
                if (!islearn){
                    MAlertDialog.Builder builder1 = new MAlertDialog.Builder(this)
                            .setTitle(R.string.remind_msg)
                            .setMessage("先选择要学习的功能键，当状态变为学习中，并且遥控中心指示灯快速闪动后，" +
                                    "再用遥控器对着红外中心按同样的功能键，直至状态变为已学习，点击完成结束本次学习。")
                            .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    islearn=true;
                                    getPresenter().showLearn();
                                    tv_learn.setText("完成");
                                    learn_tip_ll.setVisibility(View.VISIBLE);
                                }
                            }).setNegativeButton(R.string.btn_cancel, null);
                    builder1.create().show();
                }else {
                    tv_learn.setText("学习");
                    learn_tip_ll.setVisibility(View.INVISIBLE);
                    islearn=false;
                    getPresenter().hideLearn();
                    getPresenter().EditeYKCode();
                }
                break;
            case R.id.tv_vol_add://音量增加
                getPresenter().resolveOnclick(tv_vol_add_tv,YKOperator.getYkOperator().VOL_UP);
                break;
            case R.id.tv_vol_reduce://音量减少
                getPresenter().resolveOnclick(tv_vol_reduce_tv,YKOperator.getYkOperator().VOL_DOWN);
                break;
            case R.id.tv_channel_add://频道增加
                getPresenter().resolveOnclick(tv_channel_add_tv,YKOperator.getYkOperator().CH_UP);
                break;
            case R.id.tv_channel_reduce://频道减少
                getPresenter().resolveOnclick(tv_channel_reduce_tv,YKOperator.getYkOperator().CH_DOWN);
                break;
            case R.id.tv_no_vol_iv://静音
                getPresenter().resolveOnclick(tv_no_vol_tv,YKOperator.getYkOperator().MUTE);
                break;
            case R.id.tv_menu_iv://菜单
                getPresenter().resolveOnclick(tv_menu_tv,YKOperator.getYkOperator().MENU);
                break;
            case R.id.tv_download_iv:
                getPresenter().resolveOnclick(tv_download_tv,YKOperator.getYkOperator().SIGNAL);//切换信号源
                break;
            case R.id.tv_back_iv://返回
                // On this TV screen the back key sends RECALL.
                getPresenter().resolveOnclick(tv_back_tv,YKOperator.getYkOperator().RECALL);
                break;
            case R.id.tv_open_rl://开机
                getPresenter().resolveOnclick(tv_open_tv,YKOperator.getYkOperator().POWER);
                break;
            default:
                break;
        }
    }

    @Override
    public void setOnline() {
        // Swaps the indicator drawable and toasts that the remote centre is online; setOffline
        // below does the reverse.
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
        // Unregistering before super.onDestroy stops event callbacks from reaching this activity
        // while it is torn down.
        getPresenter().unregisterEventBus();
        super.onDestroy();
    }

}
