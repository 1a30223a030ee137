/*
 * Displays a pullable list with an empty-state label and a back icon, leaving data loading,
 * refresh and item clicks to DoorPresenter. onCreate sets the presenter before the layout and runs
 * initUI before initData(true) and initRefreshLayout. The list, label and refresh layout must
 * exist before the presenter reaches them through setListAdapter, showEmpty, hideEmpty and
 * setOnRefreshListener.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.DoorContract;
import com.BRIRARO.jishismart.presenter.DoorPresenter;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;
import com.BRIRARO.jishismart.widget.PullableListView;

public class OpenDetailActivity extends BaseActivity implements DoorContract.View, View.OnClickListener{

    public PullableListView lvDoor;

    private PullToRefreshLayout layoutRefresh;

    private TextView tvEmpty;

    private ImageView Exit;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new DoorPresenter());
        setContentView(R.layout.layout_door_detail);
        initUI();
        // The true argument is passed to the presenter as is.
        getPresenter().initData(true);
        getPresenter().initRefreshLayout();


    }

    @Override
    public DoorPresenter getPresenter() {
        return (DoorPresenter) super.getPresenter();
    }

    private void initUI(){
        tvEmpty = (TextView) findViewById(R.id.doorEmpty);
        Exit = (ImageView)findViewById(R.id.ivDoorBack);
        layoutRefresh = (PullToRefreshLayout) findViewById(R.id.layoutRefresh);
        lvDoor = (PullableListView) findViewById(R.id.lvPullable);
        // Unlike the message list, both pull directions are enabled here, so the presenter's
        // refresh listener can receive pull-up as well as pull-down.
        lvDoor.setPullUp(true);
        lvDoor.setPullDown(true);

        // Only the back icon gets this activity as click listener, matching the single case in
        // onClick.
        Exit.setOnClickListener(this);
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
    public void setListAdapter(ListAdapter listAdapter){
        lvDoor.setAdapter(listAdapter);
    }

    @Override
    public void refreshDone() {
        // Ends the pull-refresh animation; the 0 is passed as is.
        layoutRefresh.refreshFinish(0);
    }

    @Override
    public void setOnRefreshListener(PullToRefreshLayout.OnRefreshListener onRefreshListener) {
        layoutRefresh.setOnRefreshListener(onRefreshListener);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        lvDoor.setOnItemClickListener(onItemClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the back icon is handled; it finishes the activity.
        switch (id){
            case R.id.ivDoorBack:
                finish();
                break;
            default:
                break;
        }
    }
}
