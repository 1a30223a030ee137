/*
 * Remote-control screen for a projector driven through an infrared remote centre. onCreate
 * installs a ProjectorPrensenter before anything else, because every later step goes through
 * getPresenter. It then reads the device extras, builds the key views and registers the presenter
 * on the event bus. Each key tap hands the matching label and a YKOperator key constant to the
 * presenter, which sends or learns the code. A learn toggle switches the presenter between normal
 * and learning mode, and learning ends by asking it to save the codes. The presenter reports the
 * remote centre's state back through setOnline and setOffline, and it is refreshed on every
 * resume.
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
import com.BRIRARO.jishismart.contract.ProjectorContract;
import com.BRIRARO.jishismart.model.LearnModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.presenter.ProjectorPrensenter;
import com.BRIRARO.jishismart.util.YKOperator;
import com.BRIRARO.jishismart.widget.MAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class ProjectorActivity extends BaseActivity implements ProjectorContract.View, View.OnClickListener {

    private TextView projector_up_tv;
    private TextView projector_left_tv;
    private TextView projector_right_tv;
    private TextView projector_down_tv;
    private TextView projector_name;
    private TextView projector_learn;
    private LinearLayout projector_learn_ll;
    private LinearLayout learn_tip_ll;
    private TextView projector_vol_add_tv;
    private TextView projector_vol_reduce_tv;
    private TextView projector_frame_add_tv;
    private TextView projector_frame_reduce_tv;
    private TextView projector_no_vol_tv;
    private TextView projector_menu_tv;
    private TextView projector_download_tv;
    private TextView projector_open_tv;
    private ImageView ivOnline;
    private ImageView projector_open_rl;
    /**
     * Power state is tracked only locally, starting false. The first power tap therefore sends
     * POWER, the next POWEROFF, whatever the projector is actually doing.
     */
    private boolean on;
    private TextView tvMatch;
    /**
     * Public so the presenter can check whether the screen is in learning mode.
     */
    public boolean islearn = false;
    private List<TextView> textViews = new ArrayList<>();
    /**
     * One LearnModel per key label, filled in initView in the same order as textViews. It is
     * public so the presenter can reach each key's view and learn type.
     */
    public List<LearnModel> learnModels = new ArrayList<>();


    /**
     * Copied from the intent extras in onCreate. Each is null if the launcher did not supply that
     * extra.
     */
    public String code;
    public String name;
    public String room;
    public String id;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // The presenter must be set before setContentView and initView, because getPresenter casts
        // whatever the base class holds and is used from then on.
        setPresenter(new ProjectorPrensenter());
        setContentView(R.layout.act_projector);
        code = getIntent().getStringExtra("code");
        name = getIntent().getStringExtra("name");
        room = getIntent().getStringExtra("room");
        id = getIntent().getStringExtra("id");
        initView();
        // Registered here and unregistered in onDestroy, so presenter events are delivered only
        // while this activity exists.
        getPresenter().registerEventBus();
    }

    public void initView() {
        ivOnline = (ImageView) findViewById(R.id.ivOnline);

        projector_open_rl = (ImageView) findViewById(R.id.projector_open_rl);

        projector_name = (TextView) findViewById(R.id.projector_name);
        projector_name.setText(room);
        tvMatch = (TextView) findViewById(R.id.tvMatch);
        tvMatch.setText(name);

        projector_learn_ll = (LinearLayout) findViewById(R.id.projector_learn_ll);
        learn_tip_ll = (LinearLayout) findViewById(R.id.learn_tip_ll);
        // The learning entry is hidden unless the current family belongs to the user. Non-owners
        // can only send codes, never start learning.
        if (!FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily) {
            projector_learn_ll.setVisibility(View.GONE);
        }
        tvMatch = (TextView) findViewById(R.id.tvMatch);
        tvMatch.setText(name);
        projector_learn_ll.setOnClickListener(this);
        projector_up_tv = (TextView) findViewById(R.id.projector_up_tv);
        projector_left_tv = (TextView) findViewById(R.id.projector_left_tv);
        projector_right_tv = (TextView) findViewById(R.id.projector_right_tv);
        projector_down_tv = (TextView) findViewById(R.id.projector_down_tv);

        projector_vol_add_tv = (TextView) findViewById(R.id.projector_vol_add_tv);
        projector_vol_reduce_tv = (TextView) findViewById(R.id.projector_vol_reduce_tv);
        projector_frame_add_tv = (TextView) findViewById(R.id.projector_frame_add_tv);
        projector_frame_reduce_tv = (TextView) findViewById(R.id.projector_frame_reduce_tv);
        projector_no_vol_tv = (TextView) findViewById(R.id.projector_no_vol_tv);
        projector_menu_tv = (TextView) findViewById(R.id.projector_menu_tv);
        projector_download_tv = (TextView) findViewById(R.id.projector_download_tv);
        projector_open_tv = (TextView) findViewById(R.id.projector_open_tv);
        projector_learn = (TextView) findViewById(R.id.projector_learn);

        // The order of these twelve labels fixes the order of learnModels built just below.
        textViews.add(projector_up_tv);
        textViews.add(projector_left_tv);
        textViews.add(projector_right_tv);
        textViews.add(projector_down_tv);
        textViews.add(projector_vol_add_tv);
        textViews.add(projector_vol_reduce_tv);
        textViews.add(projector_frame_add_tv);
        textViews.add(projector_frame_reduce_tv);
        textViews.add(projector_no_vol_tv);
        textViews.add(projector_menu_tv);
        textViews.add(projector_download_tv);
        textViews.add(projector_open_tv);
        for (TextView tv : textViews) {
            LearnModel learnModel = new LearnModel();
            learnModel.setTextView(tv);
            // Every key starts with learn type 0; the presenter is the only code that can change
            // it.
            learnModel.setLearnType(0);
            learnModels.add(learnModel);
        }
    }

    @Override
    public ProjectorPrensenter getPresenter() {
        // The cast holds because onCreate always installs a ProjectorPrensenter before any caller
        // reaches this method.
        return (ProjectorPrensenter) super.getPresenter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the online indicator is re-checked after the user
        // comes back from elsewhere.
        getPresenter().refreshYKOnline();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                this.finish();
                break;
            case R.id.projector_up_iv:
                // Each key case pairs the tapped control's id with its label TextView and a
                // YKOperator constant. The presenter decides whether to send the code or record
                // it, depending on learning mode.
                getPresenter().resolveOnclick(projector_up_tv, YKOperator.getYkOperator().UP);
                break;
            case R.id.projector_left_iv:
                getPresenter().resolveOnclick(projector_left_tv, YKOperator.getYkOperator().LEFT);
                break;
            case R.id.projector_down_iv:
                getPresenter().resolveOnclick(projector_down_tv, YKOperator.getYkOperator().DOWN);
                break;
            case R.id.projector_right_iv:
                getPresenter().resolveOnclick(projector_right_tv, YKOperator.getYkOperator().RIGHT);
                break;
            case R.id.projector_learn_ll:
                // islearn turns true when the dialog is confirmed and learning starts; cancelling
                // leaves it false, so the next tap asks again.
                if (!islearn) {
                    MAlertDialog.Builder builder1 = new MAlertDialog.Builder(this).setTitle(R.string.remind_msg).setMessage("先选择要学习的功能键，当状态变为学习中，" +
                            "并且遥控中心指示灯快速闪动后，再用遥控器对着红外中心按同样的功能键，直至状态变为已学习，点击完成结束本次学习。")
                            .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    islearn = true;
                                    getPresenter().showLearn();
                                    projector_learn.setText("完成");
                                    learn_tip_ll.setVisibility(View.VISIBLE);
                                }
                            }).setNegativeButton(R.string.btn_cancel, null);
                    builder1.create().show();
                } else {
                    projector_learn.setText("学习");
                    learn_tip_ll.setVisibility(View.INVISIBLE);
                    islearn = false;
                    getPresenter().hideLearn();
                    getPresenter().EditeYKCode();
                }
                break;
            case R.id.projector_vol_add:
                getPresenter().resolveOnclick(projector_vol_add_tv, YKOperator.getYkOperator().VOL_UP);
                break;
            case R.id.projector_vol_reduce:
                getPresenter().resolveOnclick(projector_vol_reduce_tv, YKOperator.getYkOperator().VOL_DOWN);
                break;
            case R.id.projector_frame_add:
                getPresenter().resolveOnclick(projector_frame_add_tv, YKOperator.getYkOperator().PIC_UP);
                break;
            case R.id.projector_frame_reduce:
                getPresenter().resolveOnclick(projector_frame_reduce_tv, YKOperator.getYkOperator().PIC_DOWN);
                break;
            case R.id.projector_no_vol_iv:
                getPresenter().resolveOnclick(projector_no_vol_tv, YKOperator.getYkOperator().MUTE);
                break;
            case R.id.projector_menu_iv:
                getPresenter().resolveOnclick(projector_menu_tv, YKOperator.getYkOperator().MENU);
                break;
            case R.id.projector_download_iv:
                // The download key sends the SIGNAL constant, not a download-specific code.
                getPresenter().resolveOnclick(projector_download_tv, YKOperator.getYkOperator().SIGNAL);
                break;
            case R.id.projector_open_rl:
                if(!on) {
                    getPresenter().resolveOnclick(projector_open_tv, YKOperator.getYkOperator().POWER);
                    on = true;
                    // The background switches between the open and closed fan selectors to mirror
                    // the local on flag.
                    projector_open_rl.setBackgroundResource(R.drawable.selector_btn_fan_open);
                } else {
                    getPresenter().resolveOnclick(projector_open_tv, YKOperator.getYkOperator().POWEROFF);
                    on = false;
                    projector_open_rl.setBackgroundResource(R.drawable.selector_btn_fan_close);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setOnline() {
        // Called by the presenter. Swaps the indicator drawable and shows a toast that the remote
        // centre is online.
        ivOnline.setImageResource(R.drawable.shape_online);
        showToast("遥控中心上线");
    }

    @Override
    public void setOffline() {
        // The offline counterpart of setOnline, with the offline drawable and toast.
        ivOnline.setImageResource(R.drawable.shape_offline);
        showToast("遥控中心离线");
    }

    @Override
    protected void onDestroy() {
        getPresenter().unregisterEventBus();
        super.onDestroy();
    }
}
