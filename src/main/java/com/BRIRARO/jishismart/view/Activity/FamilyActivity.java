/*
 * Shows a pull-to-refresh list of families and acts as the view for FamilyPresenter. onCreate
 * installs the presenter, binds the widgets, then has the presenter fill the list, set up item
 * clicks and refresh, and register on the event bus; onDestroy unregisters it. The list and
 * refresh layout are public fields, and the View methods only toggle the empty label and end a
 * refresh.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.FamilyContract;
import com.BRIRARO.jishismart.presenter.FamilyPresenter;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;
import com.BRIRARO.jishismart.widget.PullableListView;

/**
 * 家庭管理界面
 */
public class FamilyActivity extends BaseActivity implements FamilyContract.View, View.OnClickListener {

    public PullableListView lvFamily;//所有家庭列表
    public PullToRefreshLayout layoutRefresh;//下拉刷新布局
    private TextView tvEmpty;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new FamilyPresenter());
        setContentView(R.layout.activity_family);
        // Runs before the presenter calls so the public fields and tvEmpty are already bound when
        // the presenter uses the view.
        initUI();
        getPresenter().initFamily();//初始化所有家庭列表
        getPresenter().initOnItemClickListener();//初始化item点击事件
        getPresenter().initRefreshListener();//初始化下拉刷新事件
        getPresenter().registerEventBus();//注册事件总线
    }

    @Override
    public FamilyPresenter getPresenter() {
        return (FamilyPresenter) super.getPresenter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack://返回按钮

                finish();
                break;
            default:
                break;
        }
    }

    private void initUI() {
        lvFamily = findViewById(R.id.lvPullable);
        // Turns on pull-down for the list, which lets the surrounding layout start a refresh.
        lvFamily.setPullDown(true);
        layoutRefresh = findViewById(R.id.layoutRefresh);
        tvEmpty = findViewById(R.id.tvEmpty);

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
    public void refreshDone() {
        layoutRefresh.refreshFinish(0);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, pairing with the registration in onCreate.
        getPresenter().unregisterEventBus();//解注册事件总线
        super.onDestroy();
    }
}
