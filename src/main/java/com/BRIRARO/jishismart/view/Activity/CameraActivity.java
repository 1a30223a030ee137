/*
 * Shows the managed-camera list. onCreate lays out the pull-to-refresh list, then the presenter
 * loads the cameras, wires up refresh and registers a broadcast receiver. The View methods below
 * are the contract hooks that set the adapter, listeners, empty label and refresh state. onDestroy
 * unregisters the receiver before the base teardown.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.CameraContract;
import com.BRIRARO.jishismart.presenter.CameraPresenter;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;
import com.BRIRARO.jishismart.widget.PullableListView;

/**
 * 设备管理页
 */
public class CameraActivity extends BaseActivity implements CameraContract.View, View.OnClickListener {
    public PullableListView lvCamera;
    private PullToRefreshLayout layoutRefresh;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is set first, and the views are found before any presenter call, so those
        // calls can reach the list and empty label.
        setPresenter(new CameraPresenter());
        setContentView(R.layout.activity_managecamera);
        initUI();
        getPresenter().initCamera();
        getPresenter().initRefreshLayout();
        // Paired with unregisterBroadcast in onDestroy.
        getPresenter().registerBroadcast();

    }


    private void initUI() {
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        lvCamera = (PullableListView) findViewById(R.id.lvPullable);
        lvCamera.setPullDown(true);
        layoutRefresh = (PullToRefreshLayout) findViewById(R.id.layoutRefresh);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public CameraPresenter getPresenter() {
        return (CameraPresenter) super.getPresenter();
    }

    @Override
    public void showEmpty() {
        // The empty label and the list are separate views, so showEmpty and hideEmpty only toggle
        // the label.
        tvEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmpty() {
        tvEmpty.setVisibility(View.GONE);
    }


    @Override
    public void setListAdapter(ListAdapter listAdapter) {
        lvCamera.setAdapter(listAdapter);
    }

    @Override
    public void refreshDone() {
        layoutRefresh.refreshFinish(0);
    }

    @Override
    public void setOnRefreshListener(PullToRefreshLayout.OnRefreshListener onRefreshListener) {
        layoutRefresh.setOnRefreshListener(onRefreshListener);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        lvCamera.setOnItemClickListener(onItemClickListener);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration made in onCreate.
        getPresenter().unregisterBroadcast();
        super.onDestroy();
    }
}
