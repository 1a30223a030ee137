/*
 * Lists timers and lets the user add a device timer or a scene timer from a small menu dialog.
 * onCreate looks up the views, then asks TimerPresenter to set up the timers and register for
 * events, and onDestroy unregisters them. showEmpty and hideEmpty toggle the empty hint. A help
 * icon shows a fixed dialog explaining timers.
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
import com.BRIRARO.jishismart.contract.TimerContract;
import com.BRIRARO.jishismart.presenter.TimerPresenter;
import com.BRIRARO.jishismart.widget.MAlertDialog;

public class TimerActivity extends BaseActivity
        implements TimerContract.View,View.OnClickListener {

    /**
     * Public, so code outside this activity can reach the list; assigned in initUI.
     */
    public ListView lvTimer;
    private TextView tvEmpty;
    private ImageView ivLinkageDesc;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new TimerPresenter());
        setContentView(R.layout.activity_timer);
        // initUI runs before initTimer, so the views exist when the presenter begins setting up
        // timers.
        initUI();
        getPresenter().initTimer();
        getPresenter().registerEventBus();
    }

    @Override
    public TimerPresenter getPresenter() {
        return (TimerPresenter) super.getPresenter();
    }

    private void initUI(){
        lvTimer = (ListView) findViewById(R.id.lvTimer);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        ivLinkageDesc = (ImageView) findViewById(R.id.ivLinkageDesc);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            //返回
            case R.id.ivBack:
                finish();
                break;
            //定时说明
            case R.id.ivLinkageDesc:
                MAlertDialog.Builder builder1 = new MAlertDialog.Builder(this)
                        .setTitle(R.string.timer_add_tip_title)
                        .setMessage(R.string.timer_add_tip)
                        .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.btn_cancel, null);
                builder1.create().show();
                break;
            case R.id.ivPlusTimer:
                // Inflated with no parent because the dialog hosts it; both menu buttons are
                // looked up on this view, not on the activity.
                View view = LayoutInflater.from(this).inflate(R.layout.layout_add_timer_menu, null);
                MAlertDialog.Builder builder = new MAlertDialog.Builder(this)
                        .setContentView(view)
                        .setCanceledOnTouchOutside(true);
                // Final so the button listeners below can dismiss this same dialog; each listener
                // dismisses it before calling the presenter.
                final MAlertDialog alertDialog = builder.create();
                Button btnAddDeviceTimer = (Button) view.findViewById(R.id.btnAddDeviceTimer);
                btnAddDeviceTimer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        getPresenter().addDeviceTimer();
                    }
                });
                Button btnAddSceneTimer = (Button) view.findViewById(R.id.btnAddSceneTimer);
                btnAddSceneTimer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        getPresenter().addSceneTimer();
                    }
                });
                alertDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void showEmpty() {
        // The null check makes this a no-op if it is called before initUI has assigned tvEmpty;
        // hideEmpty does the same.
        if(tvEmpty != null) tvEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmpty() {
        if(tvEmpty != null) tvEmpty.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps event callbacks off the activity as it is
        // destroyed.
        getPresenter().unregisterEventBus();
        super.onDestroy();
    }


}
