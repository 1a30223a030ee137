/*
 * Screen for one remote-control device: it reads room, id and name from the launching intent,
 * shows room and name in title views, and hands grid content, click handling and online state to a
 * YkCustomPresenter through the YkCustomContract.View callbacks. The presenter is set before any
 * presenter call, and its event bus is registered in onCreate and unregistered in onDestroy. Grid
 * content is requested only when a network is available and an id was passed, while online state
 * is refreshed on every resume.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.YKCustomGridAdapter;
import com.BRIRARO.jishismart.contract.YkCustomContract;
import com.BRIRARO.jishismart.presenter.YkCustomPresenter;
import com.BRIRARO.jishismart.util.Manager.NetManager;

public class YkCustomActivity extends BaseActivity implements YkCustomContract.View {
    private ImageView ivOnline;
    private TextView fan_name;
    private GridView custom_gridview;
    private TextView tvEmpty;
    private TextView yk_custom_name;
    private ImageView btnBack;

    /**
     * Filled from the intent extras "room", "id" and "name" in onCreate, and may be null when an
     * extra is absent.
     */
    public String room;
    public String id;
    public String name;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every getPresenter call, because getPresenter casts the base class's
        // presenter to YkCustomPresenter.
        setPresenter(new YkCustomPresenter());
        setContentView(R.layout.yk_custom);
        room = getIntent().getStringExtra("room");
        id = getIntent().getStringExtra("id");
        name = getIntent().getStringExtra("name");
        // Runs after the extras are read because initView writes room and name into the title
        // views.
        initView();
        getPresenter().registerEventBus();
        // The empty check cannot throw on null because "".equals(null) is false, and id must hold
        // a decimal integer for Integer.parseInt to succeed.
        if (NetManager.getNetManager().isNetworkAvailable(this) && !"".equals(id)&& id!=null){
            getPresenter().initYKCustom(Integer.parseInt(id));
        }
        //为gridview设置监听方法
        getPresenter().initOnItemClickListener();
        getPresenter().initOnItemLongClickListener();
    }

    @Override
    public YkCustomPresenter getPresenter() {
        return (YkCustomPresenter) super.getPresenter();
    }

    public void initView() {
        ivOnline = (ImageView) findViewById(R.id.ivOnline);
        fan_name = (TextView) findViewById(R.id.fan_name);
        fan_name.setText(room);
        custom_gridview = (GridView) findViewById(R.id.custom_gridview);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        yk_custom_name = (TextView) findViewById(R.id.yk_custom_name);
        yk_custom_name.setText(name);
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the indicator is
        // re-checked whenever the user returns to this screen.
        getPresenter().refreshYKOnline();
    }

    @Override
    public void setOnline() {
        ivOnline.setImageResource(R.drawable.shape_online);
        showToast("遥控中心上线");
    }

    @Override
    public void setOffline() {
        ivOnline.setImageResource(R.drawable.shape_offline);
        showToast("遥控中心离线");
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
    public void setGridAdapter(YKCustomGridAdapter adapter) {
        custom_gridview.setAdapter(adapter);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        custom_gridview.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void setOnItemLongClickListerer(AdapterView.OnItemLongClickListener onItemLongClickListerer) {
        custom_gridview.setOnItemLongClickListener(onItemLongClickListerer);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy to pair with registerEventBus in onCreate, so
        // presenter events stop driving this screen's views.
        getPresenter().unregisterEventBus();
        super.onDestroy();
    }
}
