/*
 * Shows the user's gateways in a pull-to-refresh list with an empty-state label. GatewayActivity
 * only binds views and exposes setters; GatewayPresenter supplies the adapter, the item-click
 * listener and the refresh listener, and toggles the empty label. In onCreate the views are bound
 * first, because the presenter calls that follow can reach methods here that use those fields. The
 * presenter registers with the event bus in onCreate and unregisters in onDestroy, before the base
 * class tears down.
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
import com.BRIRARO.jishismart.contract.GatewayContract;
import com.BRIRARO.jishismart.presenter.GatewayPresenter;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;
import com.BRIRARO.jishismart.widget.PullableListView;

public class GatewayActivity extends BaseActivity implements
        GatewayContract.View,
        View.OnClickListener {

    private TextView tvEmpty;

    private PullToRefreshLayout layoutRefresh;

    /**
     * Public, unlike the other view fields, so code outside this class can reach the list
     * directly.
     */
    public PullableListView lvGateway;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new GatewayPresenter());
        setContentView(R.layout.activity_gateway);
        initUI();
        // Order matters here: the gateway data and refresh wiring are set up before the event bus
        // is registered and before the launching intent is checked.
        getPresenter().initGateway();
        getPresenter().initRefreshLayout();
        getPresenter().registerEventBus();
        getPresenter().checkIntent();
    }

    @Override
    public GatewayPresenter getPresenter() {
        return (GatewayPresenter) super.getPresenter();
    }

    private void initUI() {
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        layoutRefresh = (PullToRefreshLayout) findViewById(R.id.layoutRefresh);
        lvGateway = (PullableListView) findViewById(R.id.lvPullable);
        // Turns on pull-down on the list so the surrounding PullToRefreshLayout can start a
        // refresh from it.
        lvGateway.setPullDown(true);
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
    public void showEmpty() {
        // Shown when the presenter reports no gateways. hideEmpty reverses it with GONE, so the
        // label takes no space while the list has items.
        tvEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmpty() {
        tvEmpty.setVisibility(View.GONE);
    }

    @Override
    public void setListAdapter(ListAdapter listAdapter) {
        lvGateway.setAdapter(listAdapter);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        lvGateway.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void setOnRefreshListener(PullToRefreshLayout.OnRefreshListener onRefreshListener) {
        layoutRefresh.setOnRefreshListener(onRefreshListener);
    }

    @Override
    public void refreshDone() {
        // Ends the refresh that the layout started. The presenter calls it when loading finishes.
        layoutRefresh.refreshFinish(0);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so that no events are delivered to a destroyed
        // activity.
        getPresenter().unregisterEventBus();
        super.onDestroy();
    }
}
