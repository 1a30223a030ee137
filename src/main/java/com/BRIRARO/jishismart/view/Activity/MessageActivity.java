/*
 * Shows a pull-to-refresh list of messages with an empty-state label, leaving data loading and
 * list behaviour to MessagePresenter. onCreate sets the presenter before the layout and calls
 * initView before the presenter's init calls. That order matters because the view methods that
 * apply listeners and the adapter use the fields that initView fills.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.MessageAdapter;
import com.BRIRARO.jishismart.contract.MessageContract;
import com.BRIRARO.jishismart.presenter.MessagePresenter;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;
import com.BRIRARO.jishismart.widget.PullableListView;

public class MessageActivity extends BaseActivity implements MessageContract.View, View.OnClickListener{

    private PullableListView messageList;

    private PullToRefreshLayout layoutRefresh;

    private TextView tvEmpty;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new MessagePresenter());
        setContentView(R.layout.activity_message);
        initView();
        getPresenter().initOnItemClickListener();
        getPresenter().initOnRefreshListener();
        getPresenter().initMessage();
    }



    @Override
    public MessagePresenter getPresenter() {
        return (MessagePresenter) super.getPresenter();
    }

    public void initView(){
        messageList = (PullableListView)findViewById(R.id.lvPullable);
        // Only pull-down refresh is enabled; pulling up to load more is turned off.
        messageList.setPullDown(true);
        messageList.setPullUp(false);
        layoutRefresh = (PullToRefreshLayout)findViewById(R.id.layoutRefresh);
        tvEmpty = (TextView)findViewById(R.id.tvEmpty);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        // Applies a presenter-supplied click listener to the list rows.
        messageList.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void setOnRefreshListener(PullToRefreshLayout.OnRefreshListener onRefreshListener) {
        layoutRefresh.setOnRefreshListener(onRefreshListener);
    }

    @Override
    public void refreshDone() {
        // Ends the pull-refresh animation; the 0 is passed as is.
        layoutRefresh.refreshFinish(0);
    }

    @Override
    public void showEmpty() {
        // Shown and hidden by the presenter depending on whether there are messages.
        tvEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmpty() {
        tvEmpty.setVisibility(View.GONE);
    }

    @Override
    public void setAdapter(MessageAdapter messageAdapter){
        messageList.setAdapter(messageAdapter);
    }

    @Override
    public void onClick(View v) {
        // Only the back icon id is handled; it closes the screen.
        switch (v.getId()){
            case R.id.ivBack:{
                finish();
                break;
            }
            default:break;
        }
    }
}
