/*
 * Shows the device linkage list. onCreate installs a LinkagePresenter, binds the views, then has
 * the presenter load the list and register on the event bus; onDestroy unregisters it again. Taps
 * are routed by view id: one closes the screen, one opens a menu that passes the choice of a
 * device or scene linkage to the presenter, and one opens a help dialog. showEmpty and hideEmpty
 * toggle the empty-state text.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.LinkageContract;
import com.BRIRARO.jishismart.presenter.LinkagePresenter;
import com.BRIRARO.jishismart.widget.MAlertDialog;

/**
 * 设置设备的联动列表，编写 和执行联动
 * */
public class LinkageActivity extends BaseActivity implements LinkageContract.View,View.OnClickListener{

    /**
     * Public, unlike the other views, so it can be reached from outside the activity; nothing in
     * this class fills it.
     */
    public ListView lvTimer;//设备和情景的显示的ListView
    private TextView tvEmpty;//如果没有联动时，需要显示

    private TextView daily_timing;// 上方的标题

    private ImageView ivLinkageDesc;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must be set before any getPresenter call. Views are bound before
        // initTimer, so a showEmpty or hideEmpty call made from it finds tvEmpty already set.
        setPresenter(new LinkagePresenter());
        setContentView(R.layout.activity_timer);
        initUI();
        getPresenter().initTimer();
        // Paired with unregisterEventBus in onDestroy, so the subscription lasts exactly as long
        // as the activity.
        getPresenter().registerEventBus();
    }

    /**
     * The cast holds only because onCreate always installs a LinkagePresenter.
     */
    public LinkagePresenter getPresenter(){
        return (LinkagePresenter) super.getPresenter();
    }

    /**
     * 初始化UI
     * **/
    private void initUI(){
        lvTimer=(ListView) findViewById(R.id.lvTimer);
        tvEmpty=(TextView)findViewById(R.id.tvEmpty);
        daily_timing=(TextView) findViewById(R.id.daily_time);
        daily_timing.setText("设备联动");
        ivLinkageDesc = (ImageView) findViewById(R.id.ivLinkageDesc);
    }

    /**
     * Dispatches taps by view id; any id not listed falls through the switch and is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivBack:
                finish();
                break;
            case R.id.ivPlusTimer:
                //增加联动，需要先选择情景联动/设备联动
                View contentView = LayoutInflater.from(this)
                        .inflate(R.layout.layout_add_linkage_menu, null);
                MAlertDialog.Builder builder = new MAlertDialog.Builder(this)
                        .setContentView(contentView).setCanceledOnTouchOutside(true);
                // Kept final so both button listeners below can dismiss this same dialog before
                // handing off to the presenter.
                final MAlertDialog alertDialog = builder.create();
                //设备联动按钮
                Button btnAddDeviceTimer = (Button) contentView
                        .findViewById(R.id.btnAddDeviceTimer);
                btnAddDeviceTimer.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();

                        getPresenter().addDeviceLinkage();
                    }
                });
                //情景联动按钮
                Button btnAddSceneTimer = (Button) contentView
                        .findViewById(R.id.btnAddSceneTimer);
                btnAddSceneTimer.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        getPresenter().addSceneLinkage();
                    }
                });
                alertDialog.show();
                break;
            case R.id.ivLinkageDesc:
                // Help dialog. Its positive button dismisses it; the negative button has a null
                // listener and only closes the dialog.
                MAlertDialog.Builder linkageDescDialog = new MAlertDialog.Builder(this)
                        .setTitle(R.string.linkage_add_tip_title)
                        .setMessage(R.string.linkage_add_tip)
                        .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel,null);
                linkageDescDialog.create().show();
                break;
        }
    }

    /**
     * Shows the empty-state view and fills it with the linkage-specific empty message.
     */
    @Override
    public void showEmpty() {
        if(tvEmpty!=null){
            tvEmpty.setVisibility(View.VISIBLE);
        }
        tvEmpty.setText(getString(R.string.tv_linkage_empty));
    }

    @Override
    public void hideEmpty() {
        if(tvEmpty!=null){
            tvEmpty.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the bus no longer reaches this activity while it
        // is torn down.
        getPresenter().unregisterEventBus();
        super.onDestroy();
    }
}
