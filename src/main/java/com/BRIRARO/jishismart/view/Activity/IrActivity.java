/*
 * Manages a pull-to-refresh list of remote controls and shows tvEmpty when the presenter reports
 * none. The presenter fills the list and wires the refresh and item listeners through the
 * IrContract.View setters; refreshDone closes the refresh layout. onCreate registers the presenter
 * on the event bus only after the views are bound and the list and refresh layout are set up.
 * onDestroy unregisters it before the activity is torn down.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.IrContract;
import com.BRIRARO.jishismart.presenter.IrPresenter;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;
import com.BRIRARO.jishismart.widget.PullableListView;

/**
 * 遥控器管理界面
 *
 */
public class IrActivity extends BaseActivity implements IrContract.View, View.OnClickListener {

    private TextView tvEmpty;

    private PullableListView lvIR;

    private PullToRefreshLayout layoutRefresh;

    public int  position ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPresenter(new IrPresenter());
        setContentView(R.layout.activity_manage_ir);
        initUI();
        getPresenter().initIR();
        getPresenter().initRefreshLayout();
        getPresenter().registerEventBus();
    }

    private void initUI() {
        this.tvEmpty = (TextView)findViewById(R.id.tvEmpty);
        this.lvIR = (PullableListView) findViewById(R.id.lvPullable);
        lvIR.setPullDown(true);
        this.layoutRefresh = (PullToRefreshLayout) findViewById(R.id.layoutRefresh);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                finish();
                break;
        }
    }

    @Override
    public IrPresenter getPresenter() {
        return (IrPresenter) super.getPresenter();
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
    public void setListAdapter(ListAdapter listAdapter) {
        lvIR.setAdapter(listAdapter);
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
        lvIR.setOnItemClickListener(onItemClickListener);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy pairs with registerEventBus in onCreate; without
        // it, the presenter would stay registered and keep receiving events for a destroyed view.
        getPresenter().unregisterEventBus();
        super.onDestroy();
    }
}
