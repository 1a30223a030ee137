/*
 * Media record screen for one doorbell: init binds the title bar, wires the back button to finish,
 * and reads the DoorBellBean from the intent extra "doorBell". loadData then builds a
 * MediaRecordAdapter with the support fragment manager and that bean, sets it on the ViewPager,
 * and links the tab bar to the pager. As a result, loadData relies on mDoorBellBean having been
 * set by init.
 */
package cn.garlefen.mysmartdemo.doorbell;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.activity.BaseActivity;
import cn.garlefen.mysmartdemo.adapter.MediaRecordAdapter;
import cn.garlefen.mysmartdemo.bean.DoorBellBean;

/**
 * 媒体文件记录
 */

public class MediaRecordActivity extends BaseActivity {

    TextView tv_title;

    RelativeLayout rl_back;
    TabLayout tb_title;
    ViewPager vp_content;
    private DoorBellBean mDoorBellBean;
    public boolean flag=true;
    @Override
    public int getLayoutId() {
        return R.layout.activity_media_record;
    }

    @Override
    protected void init() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        tb_title = (TabLayout) findViewById(R.id.tb_title);
        vp_content = (ViewPager) findViewById(R.id.vp_content);
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_title.setText(getString(R.string.media_msg));
        rl_back.setVisibility(View.VISIBLE);
        // Null when the starting intent lacks the "doorBell" extra; the adapter then receives
        // null.
        mDoorBellBean= (DoorBellBean) getIntent().getSerializableExtra("doorBell");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void loadData() {
        MediaRecordAdapter adapter=new MediaRecordAdapter(getSupportFragmentManager(),this,mDoorBellBean);
        vp_content.setAdapter(adapter);
        tb_title.setupWithViewPager(vp_content);
    }
}
