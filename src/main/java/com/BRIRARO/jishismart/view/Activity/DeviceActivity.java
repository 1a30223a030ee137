/*
 * Shows a pull-to-refresh list of gateways and acts as the view for DevicePresenter. onCreate
 * installs the presenter, binds the widgets, then has the presenter fill the list, set up the
 * refresh layout, register on the event bus and check the launching intent. The View methods let
 * the presenter toggle the empty label, attach the adapter and listeners, and end a refresh. The
 * event bus registration made in onCreate is undone in onDestroy.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.DeviceContract;
import com.BRIRARO.jishismart.presenter.DevicePresenter;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;
import com.BRIRARO.jishismart.widget.PullableListView;

/**
 * 网关管理页面
 */
public class DeviceActivity extends BaseActivity implements DeviceContract.View, View.OnClickListener {

    private TextView tvEmpty;
    public PullableListView lvGateway;//所有网关列表
    private PullToRefreshLayout layoutRefresh;//下拉刷新布局

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new DevicePresenter());
        setContentView(R.layout.activity_device);
        // Must run before the presenter calls below, because the View methods dereference tvEmpty,
        // lvGateway and layoutRefresh, and these stay null until initUI binds them.
        initUI();
        getPresenter().initGateway();//初始化所有网关列表
        getPresenter().initRefreshLayout();//初始化下拉刷新布局
        getPresenter().registerEventBus();//注册事件总线
        getPresenter().checkIntent();//检查意图数据
    }

    @Override
    public DevicePresenter getPresenter() {
        return (DevicePresenter) super.getPresenter();
    }

    private void initUI() {
        tvEmpty = findViewById(R.id.tvEmpty);
        layoutRefresh = findViewById(R.id.layoutRefresh);
        lvGateway = findViewById(R.id.lvPullable);
        // Turns on pull-down for the list, which lets the surrounding layout start a refresh.
        lvGateway.setPullDown(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack://返回
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void showEmpty() {
        tvEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmpty() {
        tvEmpty.setVisibility(View.GONE);
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        lvGateway.setAdapter(adapter);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        lvGateway.setOnItemClickListener(listener);
    }

    @Override
    public void setOnRefreshListener(PullToRefreshLayout.OnRefreshListener listener) {
        layoutRefresh.setOnRefreshListener(listener);
    }

    @Override
    public void refreshDone() {
        layoutRefresh.refreshFinish(0);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, pairing with the registration in onCreate so the
        // presenter no longer gets bus events after the screen is gone.
        getPresenter().unregisterEventBus();//解注册事件总线
        super.onDestroy();
    }
}
