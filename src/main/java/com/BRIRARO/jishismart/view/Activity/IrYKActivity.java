/*
 * Manages a second pull-to-refresh list of remote controls, built on the activity_manage_ir_yk
 * layout and driven by an IrYKPresenter. The presenter fills the list, wires the refresh and item
 * listeners through the IrYKContract.View setters and toggles tvEmpty. onCreate binds the views,
 * then has the presenter load the list and set up refreshing, and registers it on the event bus
 * last; onDestroy unregisters it.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.IrYKContract;
import com.BRIRARO.jishismart.presenter.IrYKPresenter;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;
import com.BRIRARO.jishismart.widget.PullableListView;

/**
 * 遥控器管理界面
 *
 */
public class IrYKActivity extends BaseActivity implements IrYKContract.View, View.OnClickListener {

    private TextView tvEmpty;

    private PullableListView lvIR;

    private PullToRefreshLayout layoutRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPresenter(new IrYKPresenter());
        setContentView(R.layout.activity_manage_ir_yk);

        // initUI must come first, because the presenter calls that follow reach the list and
        // refresh layout through the view setters.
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
    public IrYKPresenter getPresenter() {
        // The cast holds only because onCreate installs an IrYKPresenter before the presenter is
        // first used.
        return (IrYKPresenter) super.getPresenter();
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
        // Pairs with registerEventBus in onCreate and runs before super.onDestroy, so the
        // presenter stops receiving events before the activity is destroyed.
        getPresenter().unregisterEventBus();
        super.onDestroy();
    }
}
