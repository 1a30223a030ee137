/*
 * Screen with a title bar and a tab strip above a ViewPager whose pages come from PullMsgAdapter.
 * init binds the views, sets the title and shows a back button that finishes the activity.
 * loadData then installs the adapter and links the tabs to the pager.
 */
package cn.garlefen.mysmartdemo.doorbell;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.activity.BaseActivity;
import cn.garlefen.mysmartdemo.adapter.PullMsgAdapter;

//接收消息界面
public class PullMsgActivity extends BaseActivity {

    TextView tv_title;
    RelativeLayout rl_back;
    TabLayout tb_title;
    ViewPager vp_content;
    public boolean flag = true;

    @Override
    public int getLayoutId() {
        return R.layout.activity_pull_msg;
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
        tv_title.setText(getString(R.string.pull_msg));
        rl_back.setVisibility(View.VISIBLE);
    }

    @Override
    protected void loadData() {
        // Needs vp_content and tb_title, which init assigns. setupWithViewPager builds the tabs
        // from the adapter's page titles and keeps the selected tab and page in step.
        PullMsgAdapter pullMsgAdapter = new PullMsgAdapter(getSupportFragmentManager(), this);
        vp_content.setAdapter(pullMsgAdapter);
        tb_title.setupWithViewPager(vp_content);
    }
}
