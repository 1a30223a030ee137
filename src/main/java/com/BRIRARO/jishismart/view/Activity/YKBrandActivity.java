/*
 * Shows a remote control brand list with pull-to-refresh and a letter slide bar, while
 * YKBrandPresenter supplies the adapter and listeners through the view setters. The "tid" extra,
 * -1 when absent, is passed to the presenter's item click setup. Brand data is only requested when
 * a network is available, but the letter, refresh and click wiring is installed either way. The
 * header showing the current device's name and online state is refreshed in onResume, so it is
 * updated each time the screen returns to the foreground.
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
import com.BRIRARO.jishismart.contract.YKBrandContract;
import com.BRIRARO.jishismart.model.manager.YKManager;
import com.BRIRARO.jishismart.presenter.YKBrandPresenter;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;
import com.BRIRARO.jishismart.widget.PullableListView;
import com.BRIRARO.jishismart.widget.SlideBar;

public class YKBrandActivity extends BaseActivity implements YKBrandContract.View {

    public int tid;
    public TextView tvBrand;
    public PullableListView YKList;
    public TextView tvLetter;
    private SlideBar slideBar;
    private PullToRefreshLayout layoutRefresh;

    private ImageView ivOnline;
    private ImageView ivBack;

    private TextView tvEmpty;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new YKBrandPresenter() {
        });
        setContentView(R.layout.act_brand);
        // Read before the presenter setup below, which receives it.
        tid = this.getIntent().getIntExtra("tid", -1);
        initUI();
        // Offline, initYK is skipped and the list stays as the layout left it.
        if (NetManager.getNetManager().isNetworkAvailable(YKBrandActivity.this)) {
            getPresenter().initYK();
        }
        getPresenter().initOnTouchLetter();
        getPresenter().initRefreshLayout();
        getPresenter().initOnItemClickListener(tid);
    }

    @Override
    public YKBrandPresenter getPresenter() {
        return (YKBrandPresenter) super.getPresenter();
    }

    //主界面UI
    private void initUI() {
        ivOnline = (ImageView) findViewById(R.id.ivOnline);
        tvBrand = (TextView) findViewById(R.id.tvBrand);
        tvLetter = (TextView) findViewById(R.id.tvLetter);
        slideBar = (SlideBar) findViewById(R.id.slideBar);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        layoutRefresh = (PullToRefreshLayout) findViewById(R.id.layoutRefresh);
        YKList = (PullableListView) findViewById(R.id.lvPullable);
        // Only pulling down from the top triggers a refresh; pulling up at the bottom is disabled.
        YKList.setPullDown(true);
        YKList.setPullUp(false);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so a device that went offline or came back while another screen
        // was shown is reflected here.
        if (YKManager.getykManager().getCurrentDevice().getOnline()) {
            tvBrand.setText(YKManager.getykManager().getCurrentDevice().getName());
            ivOnline.setImageResource(R.drawable.shape_online);
        } else {
            // When offline, a fixed notice replaces the device name and the dot switches to the
            // offline shape.
            tvBrand.setText("遥控中心离线");
            ivOnline.setImageResource(R.drawable.shape_offline);
        }
    }

    //显示空View
    @Override
    public void showEmpty() {
        tvEmpty.setVisibility(View.VISIBLE);
    }

    //隐藏空View
    @Override
    public void hideEmpty() {
        tvEmpty.setVisibility(View.GONE);
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        YKList.setAdapter(adapter);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        YKList.setOnItemClickListener(l);
    }

    @Override
    public void setOnRefreshListener(PullToRefreshLayout.OnRefreshListener listener) {
        layoutRefresh.setOnRefreshListener(listener);
    }

    @Override
    public void setOnTouchLetterChangeListenner(SlideBar.OnTouchLetterChangeListenner listenner) {
        slideBar.setOnTouchLetterChangeListenner(listenner);
    }

    @Override
    public void refreshDone() {
        layoutRefresh.refreshFinish(0);
    }
}
